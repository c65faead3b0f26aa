package com.norratro.sns;

import android.app.Activity;
import android.os.Handler;

/**
 * ページが _command で送るコマンドです。形式は "名前" または "名前:引数" で、
 * complete:url, ready, start, message:text, stop, close, loadTopPage を CompleteListener の同名のメンバに渡します。
 * An unknown name is ignored.
 */
public class JSCommand {
	private CompleteListener listener;

	public void setCompleteListener(CompleteListener listener) {
		this.listener = listener;
	}

	/** Runs on the handler's thread. */
	public void execute(String command, String appId, JacketView view, Handler handler, Activity activity) {
		int colon = command.indexOf(':');
		final String name = colon < 0 ? command : command.substring(0, colon);
		final String argument = colon < 0 ? null : command.substring(colon + 1);
		handler.post(new Runnable() {
			public void run() {
				if (name.equals("complete")) {
					listener.onComplete(argument);
				} else if (name.equals("ready")) {
					listener.onReady();
				} else if (name.equals("start")) {
					listener.onStart();
				} else if (name.equals("message")) {
					listener.onMessage(argument);
				} else if (name.equals("stop")) {
					listener.onStop();
				} else if (name.equals("close")) {
					listener.onClose();
				} else if (name.equals("loadTopPage")) {
					listener.onLoadTopPage();
				}
			}
		});
	}
}
