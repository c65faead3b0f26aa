package com.galsanix.vividruntime.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A clock or time zone change restarts the trial's ticks.
 */
final class TimeChangeReceiver extends BroadcastReceiver {
  final TrialTimeManager manager;

  TimeChangeReceiver(TrialTimeManager manager, byte b) {
    this.manager = manager;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    manager.limitTimer.restartTicks();
  }
}
