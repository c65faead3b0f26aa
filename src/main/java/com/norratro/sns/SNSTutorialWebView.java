package com.norratro.sns;

import android.content.Context;
import android.os.Handler;
import android.widget.ProgressBar;

/**
 * SNSメニューの上に重ねるチュートリアルのビューです。閉じる指示は tutorialHandler に送ります。
 */
public class SNSTutorialWebView extends GameMenuWebView {
	final Handler tutorialHandler;

	public SNSTutorialWebView(Context context, Handler tutorialHandler) {
		super(context);
		this.tutorialHandler = tutorialHandler;
	}

	/** As init2, with the tutorial's own page bridge. */
	public final void initTutorial(Handler handler, String appId, String orientation, String cookieUrl,
			ProgressBar progress, String title) {
		init2(handler, appId, orientation, cookieUrl, progress, title);
		addJavascriptInterface(new SNSTutorialWebView$TutorialJI(this), "vividruntime");
	}
}
