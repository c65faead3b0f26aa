/*
 * Loads the bundled jacket error page for the current locale when the web view fails to load,
 * passing it ErrorPageData's data after setting the view's received-error flag. Subclasses can
 * override handleError to keep certain error codes off that page.
 */
package com.norratro.sns;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratro.core.ErrorPageData;
import com.norratro.utils.WebViewClientBase;
import com.norratro.utils.service.ServiceHelper;

/**
 * ジャケット(SNS)画面の WebViewClient です。読み込みエラーでは同梱のエラーページを表示します。
 */
public class BaseWebViewClient extends WebViewClientBase {
	final JacketView jacketView;
	final Context context;

	public BaseWebViewClient(JacketView jacketView, Context context) {
		this.jacketView = jacketView;
		this.context = context;
	}

	/**
	 * Errors that need no page of their own: a link the web view can't open. True when handled.
	 */
	public boolean handleError(WebView view, int errorCode) {
		// Only an unsupported URL scheme counts as handled; every other code goes on to the error
		// page.
		return errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if (!handleError(view, errorCode)) {
			jacketView.setReceivedError(true);
			jacketView.loadAssetsErrorPage(
					ServiceHelper.replaceLocale(context, "file:///android_asset/ggee/jacket/%locale%/view/error.html"),
					ErrorPageData.get());
		}
	}
}
