/*
 * Provides one shared purchase view, created when the class loads, whose callbacks all ignore
 * their input. toString returns a fixed label for logs.
 */
package com.norratro.purchase.billing;

final class NullBillingListener implements PurchaseView {

  private static NullBillingListener instance = new NullBillingListener();

  private NullBillingListener() {
  }

  public static PurchaseView getInstance() {
    return NullBillingListener.instance;
  }

  @Override
  public final void showProgress() {
  }

  @Override
  public final void showDialog(ErrorDialogId errorDialogId) {
  }

  @Override
  public final void showScreen(BillingResult2 billingResult) {
  }

  @Override
  public final void showMessage(String titleCode, String messageCode) {
  }

  @Override
  public final void hideProgress() {
  }

  @Override
  public final String toString() {
    return "InAppBillingV3NullListener";
  }

}
