/*
 * Receives JSCommand's page commands; onComplete and onMessage get the text after the colon, which
 * can be null.
 */
package com.norratro.sns;

/**
 * ページのコマンド(JSCommand)の受け手です。
 */
public interface CompleteListener {
	void onComplete(String url);

	void onReady();

	void onStart();

	void onMessage(String msg);

	void onStop();

	void onClose();

	void onLoadTopPage();
}
