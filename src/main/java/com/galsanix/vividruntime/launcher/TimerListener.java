package com.galsanix.vividruntime.launcher;

/**
 * The time limit of a TimeLimitTimer is reached; called on its handler.
 */
interface TimerListener {
  void onTimeLimit();
}
