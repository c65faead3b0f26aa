package com.norratro.purchase;

import android.content.Context;
import android.os.Handler;
import android.widget.ProgressBar;

import com.norratro.sns.JacketView;

/**
 * ソーシャルゲームのコイン購入ページのビューです。ページからの指示(SocialPurchaseJI)は handler に送ります。
 */
public class SocialPurchaseWebView extends JacketView {
	Handler handler;

	public SocialPurchaseWebView(Context context) {
		super(context);
		addJavascriptInterface(new SocialPurchaseWebView$SocialPurchaseJI(this), "vividruntime");
	}

	@Override
	public void set(Handler h, String appid, String ori, String cookieurl, ProgressBar progressBar) {
		handler = h;
		super.set(h, appid, ori, cookieurl, progressBar);
	}
}
