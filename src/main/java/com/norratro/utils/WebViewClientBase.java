package com.norratro.utils;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 戻る操作を受け取れる WebViewClient です。
 */
public class WebViewClientBase extends WebViewClient {

	/** Called when the view goes back in its history. */
	public void onGoBack(WebView view) {
	}
}
