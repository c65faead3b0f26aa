/*
 * A base activity that reports each screen to TrackingManager under getPageName while it is in the
 * foreground.
 */
package com.norratro.utils;

import android.app.Activity;

import com.norratro.core.AppConfig;
import com.norratro.utils.service.TrackingManager;

/**
 * 画面の基底クラスです。表示中の画面をアクセス解析に伝えます。
 */
public abstract class ActivityBase extends Activity {

	/** The name the screen is tracked under. */
	public abstract String getPageName();

	@Override
	protected void onResume() {
		super.onResume();
		// The page name is locked before tracking starts. onPause undoes the steps in reverse
		// order, pausing and then unlocking, before super.onPause.
		TrackingManager.lock(getPageName());
		TrackingManager.setContext(getApplicationContext());
		TrackingManager.setRootTag(AppConfig.getInstance().getAppId());
		TrackingManager.trackPageView(getPageName());
	}

	@Override
	protected void onPause() {
		TrackingManager.pausePageView(getPageName());
		TrackingManager.unlock(getPageName());
		super.onPause();
	}
}
