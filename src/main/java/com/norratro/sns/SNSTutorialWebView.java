/*
 * Adds to the menu web view a page bridge that turns the page's close call into a message on
 * tutorialHandler. initTutorial sets the view up as a menu view and then adds TutorialJI under the
 * name vividruntime. TutorialJI posts code 458755 to that handler, with the page's URL as the
 * message object when one is given.
 */
package com.norratro.sns;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;

import com.norratro.utils.android.Logger2;

/**
 * SNSメニューの上に重ねるチュートリアルのビューです。閉じる指示は tutorialHandler に送ります。
 */
public class SNSTutorialWebView extends GameMenuWebView {
	final Handler tutorialHandler;

	public SNSTutorialWebView(Context context, Handler tutorialHandler) {
		super(context);
		this.tutorialHandler = tutorialHandler;
	}

	/** As init, with the tutorial's own page bridge. */
	public final void initTutorial(Handler handler, String appId, String orientation, String cookieUrl,
			ProgressBar progress, String title) {
		init(handler, appId, orientation, cookieUrl, progress, title);
		// The bridge reaches only pages loaded after this call, so the tutorial page must be
		// loaded afterwards, as SnsActivity does.
		addJavascriptInterface(new TutorialJI(this), "vividruntime");
	}

	public static class TutorialJI extends GameMenuWebView.GameMenuJI {

		final SNSTutorialWebView webView;

		public TutorialJI(
				SNSTutorialWebView webView) {
			// GameMenuJI needs an enclosing GameMenuWebView, and the qualified webView.super call
			// supplies it.
			webView.super(webView);
			this.webView = webView;
		}

		@JavascriptInterface
		public void closeTransparentView(){
			Logger2.log("closeTransparentView()");
			// Bridge methods run off the main thread, so closing is handed to the handler's thread
			// rather than done here.
			webView.tutorialHandler.sendMessage(webView.tutorialHandler.obtainMessage(458755));
		}

		@JavascriptInterface
		public void closeTransparentView(String url){
			Logger2.log("closeTransparentView() url:"+url);
			webView.tutorialHandler.sendMessage(webView.tutorialHandler.obtainMessage(458755, url));
		}

	}
}
