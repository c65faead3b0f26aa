/*
 * Builds the game screen: an absolute-layout root holding the camera preview, then the settings
 * dialogs and the purchase manager. It then records the display size and starts the trial timer
 * when a positive length is given. Last, it hands the rpk path and game data to Runtime. A static
 * flag tells others whether this screen is alive. onDestroy clears that flag and stops the preview
 * and the trial timer.
 */
package com.galsanix.vividruntime.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.AbsoluteLayout;

import com.norratro.purchase.PurchaseManager;

/**
 * ゲーム画面です。VIVID ランタイムでゲームデータ(.rpk)を動かし、ランタイムが使うカメラと設定ダイアログを持ちます。
 * Extras: "rpk_path", "game_data" (Bundle), "trial_seconds" (a trial's length, 0 when not a trial).
 */
public class RuntimeActivity extends Activity {
  /** The result when a trial's time ran out. */
  public static final int RESULT_TRIAL_EXPIRED = RESULT_FIRST_USER + 1;
  /**
   * Static, so it speaks for whichever game screen was created last, until one is destroyed.
   */
  private static boolean running;
  final Handler handler = new Handler();
  CameraPreview cameraPreview;
  SettingsDialogs settingsDialogs;
  /** The purchase API the engine calls; its screens' results come back here. */
  PurchaseManager purchaseManager;

  public static boolean isRunning() {
    return running;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AbsoluteLayout root = new AbsoluteLayout(this);
    cameraPreview = new CameraPreview(this, handler);
    // Zero size at the origin; the preview gets its real size later, when its layout params are
    // applied.
    root.addView(cameraPreview, new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
    setContentView(root);
    settingsDialogs = new SettingsDialogs(this);
    // The root is shared with the purchase manager, which can add its own views to it.
    purchaseManager = new PurchaseManager(getApplicationContext(), this, root, getFilesDir().getAbsolutePath());

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // Set before Runtime.start, so the size is already in place while the engine starts.
    LauncherState.getInstance().setWindowSize(metrics.widthPixels, metrics.heightPixels);
    TrialTimeManager.getInstance().setActivityAndHandler(this, handler);
    // A missing extra reads as 0, and 0 or a negative count means no trial; only a positive count
    // starts the timer.
    int trialSeconds = getIntent().getIntExtra("trial_seconds", 0);
    if (trialSeconds > 0) {
      TrialTimeManager.getInstance().startTrial(trialSeconds);
    }
    // Set before Runtime.start, so isRunning already answers true while it runs.
    running = true;
    Runtime.start(this, getIntent().getStringExtra("rpk_path"), getIntent().getBundleExtra("game_data"));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // resultCode isn't passed on; the purchase manager sees only the request code and the data.
    purchaseManager.onActivityResult(requestCode, data);
  }

  @Override
  protected void onDestroy() {
    running = false;
    cameraPreview.stopPreview();
    TrialTimeManager.getInstance().stopTrialTimer();
    TrialTimeManager.getInstance().unregisterTimeReceiver();
    // Cleared after stopping and unregistering, so the manager keeps no timer from this screen.
    TrialTimeManager.getInstance().limitTimer = null;
    super.onDestroy();
  }
}
