/*
 * Supplies one shared result callback, created when the class loads, that ignores every result.
 * toString returns a fixed label for logs.
 */
package com.norratro.purchase.billing;

final class NullRecoveryListener implements ResultCallback {

  private static final NullRecoveryListener instance = new NullRecoveryListener();

  private NullRecoveryListener() {
    // do nothing
  }

  public static ResultCallback getInstance() {
    return NullRecoveryListener.instance;
  }

  @Override
  public final void onResult(String result) {
  }

  @Override
  public final String toString() {
    return "InAppBillingV3NullRecoveryListener";
  }

}
