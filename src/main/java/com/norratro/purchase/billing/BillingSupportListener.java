/*
 * Serves as the purchase view for a billing session where only the final screen does anything; the
 * dialog, message and progress callbacks are empty. On success it loads stored purchases into gg's
 * purchase object. Then, on the shared executor, it waits for the job condition, has the recovery
 * object replay saved purchases and query current ones, and may fetch the user's coin balance for
 * the recovery callback. The condition is reopened and the recovery object disposed whether that
 * job finishes or throws.
 */
package com.norratro.purchase.billing;

import com.norratro.api.ApiClient;
import com.norratro.api.ApiResponse;
import com.norratro.api.ApiResultCode;
import com.norratro.api.ResponseData;
import com.norratro.purchase.PurchaseStorage;

final class BillingSupportListener implements PurchaseView {

  final InAppBillingV3 gg;
  InAppBillingV3 recovery;

  public BillingSupportListener(InAppBillingV3 gg, InAppBillingV3 recovery) {
    this.gg = gg;
    this.recovery = recovery;
  }

  @Override
  public final void showDialog(ErrorDialogId errorDialogId) {
  }

  @Override
  public final void showMessage(String msg, String errorMsg) {
  }

  @Override
  public final void showProgress() {
  }

  @Override
  public final void hideProgress() {
  }

  @Override
  public final void showScreen(final BillingResult2 result) {
    if (result.isSuccess()) {
      gg.mGgeePurchase.setPurchases(PurchaseStorage.loadPurchases(gg.mContext));
      InAppBillingV3.sExecutorService.execute(new Runnable() {

          @Override
          public final void run() {
            try {
              // Waits until no other job holds the condition, then closes it so later jobs wait
              // until the finally block reopens it.
              InAppBillingV3.sCondJobs.block();
              InAppBillingV3.sCondJobs.close();
              recovery.processSavedPurchases();
              recovery.queryPurchases();

              if (!recovery.mGgeePurchase.isInitialized() && recovery.isUpdateRecovery) {
                InAppBillingV3 inappBillingV3 = recovery;
                ResultCallback resultCallback = recovery.mRecoveryListener;
                PurchaseInfo purchaseInfo = inappBillingV3.getGgeePurchase();
                String accessToken = purchaseInfo.getAccessToken();
                String coinblanance = null;
                // Skips the balance call when the token is missing, empty or the literal string
                // "null". The callback gets a value only when the API reports RESULT_OK.
                if ((accessToken != null && !accessToken.equals("null") && !accessToken.equals(""))) {
                  ApiResponse apiResponse = ApiClient.getUserCoinBalance(inappBillingV3.getContext(), accessToken);
                  if (ApiResultCode.RESULT_OK == apiResponse.getResultCode()) {
                      coinblanance = ((ResponseData) apiResponse.getPayload()).getCoinBalance();
                  }
                }

                if (coinblanance != null) {
                  resultCallback.onResult(coinblanance);
                }
              }
            } catch (RuntimeException runtimeException) {
              // ignored; the lock is released in finally
              return;
            } finally {
              PurchaseStorage.saveStartTime(recovery.mContext, InAppBillingV3.sStartTimeSec);
              InAppBillingV3.sCondJobs.open();
              recovery.dispose();
            }
          }
      });
    } else {
      // On failure no job is queued, so the recovery object is disposed here, and an
      // IllegalStateException from disposing is swallowed.
      try {recovery.dispose();} catch (IllegalStateException e) {;}
    }
  }
}
