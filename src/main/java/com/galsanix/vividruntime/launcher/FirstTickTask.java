package com.galsanix.vividruntime.launcher;

/**
 * A tick on the handler: at the limit the ticks stop and the listener is told.
 */
class FirstTickTask implements Runnable {
  final TimeLimitTimer owner;

  FirstTickTask(TimeLimitTimer owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    if (owner.count >= owner.limitTime) {
      owner.stopTicks();
      owner.listener.onTimeLimit();
    }
  }
}
