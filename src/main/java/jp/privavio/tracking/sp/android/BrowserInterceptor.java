/*
 * A single method that the host implements to start the browser with a given Context.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;

/**
 * ブラウザを開く処理を置き換えます。ホストアプリが渡します。
 */
public interface BrowserInterceptor {
	void startActivity(Context context);
}
