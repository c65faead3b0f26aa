package jp.privavio.tracking.sp.android.permission;

import android.app.Activity;

import jp.privavio.tracking.sp.android.BrowserInterceptor;

/**
 * データ送信の同意ダイアログです。
 */
public abstract class AbstractDialog {

	/** Shows the dialog when it is due; consent then tracks through the interceptor. */
	public abstract void show(Activity activity, BrowserInterceptor browserInterceptor);
}
