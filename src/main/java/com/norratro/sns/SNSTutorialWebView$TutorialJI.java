package com.norratro.sns;

import android.webkit.JavascriptInterface;

import com.norratro.utils.android.Logger2;

public class SNSTutorialWebView$TutorialJI extends GameMenuWebView.GameMenuJI {

	final SNSTutorialWebView webView;

	public SNSTutorialWebView$TutorialJI(
			SNSTutorialWebView webView) {
		webView.super(webView);
		this.webView = webView;
	}

	@JavascriptInterface
	public void closeTransparentView(){
		Logger2.log("closeTransparentView()");
		webView.tutorialHandler.sendMessage(webView.tutorialHandler.obtainMessage(458755));
	}
	
	@JavascriptInterface
	public void closeTransparentView(String url){
		Logger2.log("closeTransparentView() url:"+url);
		webView.tutorialHandler.sendMessage(webView.tutorialHandler.obtainMessage(458755, url));
	}
	
}
