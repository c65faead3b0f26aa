/*
 * A jacket view for web games that installs its own client and uses checkLoadingUrl to hand
 * non-web links to other apps.
 */
package com.norratro.sns;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * アプリ内Webゲームのビューです。Web ページでないリンクは外のアプリで開きます。
 */
public class SocialGameWebView extends JacketView {

	public SocialGameWebView(Context context) {
		super(context);
		setWebViewClient(new SocialGameWebViewClient(this, context));
	}

	/** True when the URL was handled here instead of being loaded. */
	boolean checkLoadingUrl(String url) {
		if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:")) {
			return false;
		}
		try {
			// NEW_TASK lets the start work from a context that is not an activity. If no app takes
			// the link, the error is dropped and true is still returned, so the view does not load
			// it.
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
		}
		return true;
	}
}
