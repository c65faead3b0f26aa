/*
 * Menu variant of the jacket client: errors that handleError does not take set the menu view's
 * received-error flag and load the menu's own error page, and close posts message 6 to the view's
 * handler.
 */
package com.norratro.sns;

import android.content.Context;
import android.webkit.WebView;

import com.norratro.utils.CloseableClient;

/**
 * SNSメニューの WebViewClient です。読み込みエラーはメニュー用のエラーページ、close は画面を閉じます。
 */
final class GameMenuWebViewClient extends BaseWebViewClient implements CloseableClient {
	final GameMenuWebView menuView;

	GameMenuWebViewClient(GameMenuWebView menuView, Context context) {
		super(menuView, context);
		this.menuView = menuView;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if (!handleError(view, errorCode)) {
			menuView.setReceivedError(true);
			// Loads the menu's own error page instead of the jacket asset page, since super is not
			// called.
			menuView.loadErrorPage();
		}
	}

	public void close() {
		menuView.handler.sendMessage(menuView.handler.obtainMessage(6));
	}
}
