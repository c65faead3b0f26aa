package com.galsanix.vividruntime.launcher;

import java.util.TimerTask;

/**
 * Counts one second on the timer's thread and checks the limit on the handler.
 */
final class TickTask extends TimerTask {
  final TimeLimitTimer owner;

  TickTask(TimeLimitTimer owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.count++;
    owner.handler.post(new FirstTickTask(owner));
  }
}
