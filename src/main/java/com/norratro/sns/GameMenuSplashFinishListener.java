package com.norratro.sns;

/**
 * 起動スプラッシュの終了の通知です。
 */
public interface GameMenuSplashFinishListener {
	/** The splash starts to end early (a touch, or a direct start). */
	void onSplashFinishStart();

	/** The splash is over and may be removed. */
	void onSplashFinished();
}
