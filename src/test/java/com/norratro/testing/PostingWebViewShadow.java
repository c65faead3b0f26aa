package com.norratro.testing;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView shadow, which also records postUrl as a load with its post data. */
@Implements(WebView.class)
public class PostingWebViewShadow extends ShadowWebView {
	public String lastPostData;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		lastPostData = new String(postData);
		loadUrl(url);
	}
}
