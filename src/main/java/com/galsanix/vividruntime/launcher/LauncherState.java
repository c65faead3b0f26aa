/*
 * Holds one shared window size that the game screen sets at start and others read as a copy.
 */
package com.galsanix.vividruntime.launcher;

/**
 * ゲーム画面の状態(ウィンドウサイズ)です。
 */
public final class LauncherState {
  private static final LauncherState instance = new LauncherState();
  private int[] windowSize = {0, 0};

  public static LauncherState getInstance() {
    return instance;
  }

  /** {width, height} of the game screen's window. */
  public int[] getWindowSize() {
    // A copy is returned, so callers can't change the stored size through the array they get.
    return windowSize.clone();
  }

  void setWindowSize(int width, int height) {
    windowSize = new int[] {width, height};
  }
}
