package com.norratro.purchase.billing;

/**
 * 結果を受け取るコールバック
 *
 */
public interface ResultCallback {

	/**
	 * 結果を通知する.
	 *
	 * @param errorId エラーID
	 */
	void onResult(String errorId);
}
