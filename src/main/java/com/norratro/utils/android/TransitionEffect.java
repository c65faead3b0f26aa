/*
 * Tracks whether a transition effect has started and is visible; visibility can be turned on only
 * after start().
 */
package com.norratro.utils.android;

/**
 * 画面遷移の演出の状態です(開始と表示)。
 */
public final class TransitionEffect {
	private boolean started;
	private boolean visible;

	public void start() {
		started = true;
		visible = true;
	}

	public void setVisible(boolean visible) {
		this.visible = started && visible;
	}
}
