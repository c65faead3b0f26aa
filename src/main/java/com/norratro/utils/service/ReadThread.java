package com.norratro.utils.service;

/**
 * HttpConnection の通信を別スレッドで行います。
 */
final class ReadThread extends Thread {
	private final HttpConnection connection;
	private final int type;

	/** @param type 0 runs the whole request, 1 reads the next piece of the body */
	ReadThread(HttpConnection connection, int type) {
		this.connection = connection;
		this.type = type;
	}

	@Override
	public void run() {
		if (type == 0) {
			connection.execute();
		} else {
			connection.readNextBody();
		}
	}
}
