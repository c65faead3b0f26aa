package com.norratro.utils.service;

/**
 * HttpConnection の受信通知です。
 */
public interface ConnectionListener {
	/**
	 * @param status HTTP status, or an error code below 0
	 * @param size bytes read into the connection's buffer (0 at the end)
	 */
	void onReceive(int status, int size, int subType, int tag, int type);
}
