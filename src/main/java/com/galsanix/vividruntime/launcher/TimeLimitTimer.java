/*
 * Holds a time limit and a daemon java.util.Timer that runs TickTask every second after a
 * one-second delay. startWithPost also posts FirstTickTask to the handler. The count, limitTime
 * and listener fields are package-visible for those tasks.
 */
package com.galsanix.vividruntime.launcher;

import android.app.Activity;
import android.os.Handler;

import java.util.Timer;

public final class TimeLimitTimer {
	
  private Timer timer;
  private int limitCount = 0;
  int limitTime = 0;
  int count = 0;
  TimerListener listener = null;
  Activity activity;
  Handler handler;

  TimeLimitTimer(Activity activity, Handler handler, int aTime, int cycle) {
    this.activity = activity;
    this.handler = handler;
    this.limitTime = aTime;
    this.limitCount = 0;
    
    new StringBuilder("mLimitTime:").append(this.limitTime);
    new StringBuilder("mLimitCount:").append(this.limitCount);
  }
  
  // Ticks once per second on a daemon timer.
  private void scheduleTicks() {
    // A daemon timer thread does not keep the process alive.
    timer = new Timer(true);
    timer.schedule(new TickTask(this), 1000L, 1000L);
  }
  
  /**
   * Calling this before any schedule throws NullPointerException on the null timer, and the
   * exception is swallowed.
   */
  public final void stopTicks() {
    try {
      timer.cancel();
    } catch (Exception e) {
    }
  }
  
  public final void setListener(TimerListener listener) {
    this.listener = listener;
  }
  
  /**
   * A cancelled Timer cannot be scheduled again, so restarting always builds a new one.
   */
  public final void restartTicks() {
    stopTicks();
    scheduleTicks();
  }
  
  public final void startWithPost() {
    handler.post(new FirstTickTask(this));
    scheduleTicks();
  }
  
}
