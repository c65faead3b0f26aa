// Stand-in for the native VIVID engine (JNI), which can't be had here. The game screen starts it
// with the game data; it keeps what it received, and what the Java side calls back, so it can be
// read. A test plays the engine by calling the game screen's objects itself.
package com.galsanix.vividruntime.launcher;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class Runtime {
	/** The game data the engine was started with; null before a start. */
	public static String rpkPath;
	public static Bundle gameData;
	/** The results of the camera preview starts, oldest first. */
	public static final List<Integer> previewResults = new ArrayList<Integer>();
	public static int shots;

	public static synchronized void start(Activity gameScreen, String path, Bundle data) {
		rpkPath = path;
		gameData = data;
		previewResults.clear();
		shots = 0;
	}

	public static synchronized void CameraStartPreviewCompletionCallback(int result) {
		previewResults.add(result);
	}

	public static synchronized void CameraShotCompletionCallback() {
		shots++;
	}
}
