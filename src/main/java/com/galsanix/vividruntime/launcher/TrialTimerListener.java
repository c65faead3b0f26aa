package com.galsanix.vividruntime.launcher;

/**
 * At the trial's limit the game screen ends as expired; the ticket screen then shows the login.
 */
final class TrialTimerListener implements TimerListener {
  final TrialTimeManager manager;

  TrialTimerListener(TrialTimeManager manager) {
    this.manager = manager;
  }

  @Override
  public final void onTimeLimit() {
    manager.unregisterTimeReceiver();
    manager.activity.setResult(RuntimeActivity.RESULT_TRIAL_EXPIRED);
    manager.activity.finish();
  }
}
