/*
 * A singleton that runs a trial time limit. setActivityAndHandler must be called before
 * startTrial, which uses the activity for the timer and for registering the receiver. startTrial
 * creates and starts a TimeLimitTimer with a TrialTimerListener, and registers a
 * TimeChangeReceiver for clock and time zone changes. stopTrialTimer and unregisterTimeReceiver
 * undo those two steps separately.
 */
package com.galsanix.vividruntime.launcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Handler;

public final class TrialTimeManager {
  private Handler handler = null;
  private static TrialTimeManager instance = new TrialTimeManager();
  TimeLimitTimer limitTimer = null;
  Activity activity = null;
  private BroadcastReceiver timeSetReceiver;

  private TrialTimeManager() {
  }

  public static TrialTimeManager getInstance() {
    return instance;
  }

  public final void setActivityAndHandler(Activity aActivity, Handler aHandler) {
    activity = aActivity;
    handler = aHandler;
  }
  
  public final void startTrial(int aTime) {
    new StringBuilder("trialSetTime sec:").append(aTime);

    // Starts only once: stopTrialTimer keeps limitTimer non-null, so a later startTrial call does
    // nothing.
    if (limitTimer == null) {
      limitTimer = new TimeLimitTimer(this.activity, this.handler, aTime, 0);
      limitTimer.setListener(new TrialTimerListener(this));
      limitTimer.startWithPost();

      // Watch for clock and time zone changes while the trial runs.
      this.timeSetReceiver = new TimeChangeReceiver(this, (byte) 0);
      IntentFilter localIntentFilter = new IntentFilter("android.intent.action.TIME_SET");
      localIntentFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
      this.activity.registerReceiver(this.timeSetReceiver, localIntentFilter);
    }
  }

  public final void stopTrialTimer() {
    try {
      if (limitTimer != null) {
        limitTimer.stopTicks();
      }
    } catch (Exception localException) {
    }
  }

  /**
   * The receiver is set to null after unregistering, so a second call does nothing; any exception
   * from unregistering is swallowed.
   */
  public final void unregisterTimeReceiver() {
    try {
      if (this.timeSetReceiver != null) {
        this.activity.unregisterReceiver(this.timeSetReceiver);
        this.timeSetReceiver = null;
      }
    } catch (Exception localException) {
    }
  }
}
