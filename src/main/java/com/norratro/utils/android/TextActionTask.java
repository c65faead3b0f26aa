/*
 * Posts one job to the given Handler that hands the text to the listener's onComplete; an
 * exception thrown by onComplete is passed to onError on the same thread.
 */
package com.norratro.utils.android;

import android.os.Handler;

/**
 * 文字列を使う処理を Handler のスレッドで行い、結果をリスナに伝えます。
 */
public final class TextActionTask {
	/** The outcome, on the handler's thread. */
	public interface OnResultListener {
		void onComplete(String message);

		void onError(Exception e);
	}

	private final Handler handler;
	private final String text;
	private OnResultListener listener;

	public TextActionTask(Handler handler, String text) {
		this.handler = handler;
		this.text = text;
	}

	public void setListener(OnResultListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener is read when the post runs, not when execute is called, so a listener set after
	 * execute but before the handler runs is the one used.
	 */
	public void execute() {
		handler.post(new Runnable() {
			public void run() {
				try {
					listener.onComplete(text);
				} catch (Exception e) {
					listener.onError(e);
				}
			}
		});
	}
}
