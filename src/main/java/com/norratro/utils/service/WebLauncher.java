package com.norratro.utils.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * URL をブラウザで開きます。
 */
public final class WebLauncher {
	private final Context context;
	private final int flags;

	/** @param flags Intent flags added to the browser's intent */
	public WebLauncher(Context context, int flags) {
		this.context = context;
		this.flags = flags;
	}

	public void open(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flags);
		context.startActivity(intent);
	}
}
