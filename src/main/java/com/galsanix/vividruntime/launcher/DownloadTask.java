/*
 * Lets each download subclass set its task type once and tag every debug line with it, e.g. "[2]
 * msg" for type 2.
 */
package com.galsanix.vividruntime.launcher;

import com.norratro.utils.android.Logger2;

/**
 * ダウンロード処理の基底クラスです。
 */
public abstract class DownloadTask {
	/** 2 game data (RO and body). */
	private int taskType;

	protected final void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	protected final void LOGD(String msg) {
		Logger2.debug("[" + taskType + "] " + msg);
	}
}
