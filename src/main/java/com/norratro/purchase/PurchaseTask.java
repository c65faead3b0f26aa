package com.norratro.purchase;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.norratro.api.ApiClient;
import com.norratro.api.ApiResponse;
import com.norratro.api.ApiResultCode;
import com.norratro.api.CoinStatusResponse;
import com.norratro.api.PaymentIdResponse;

/**
 * Buys an item with the user's coins through the purchase API: checks the coins, gets a payment
 * id and completes the purchase. Then the screen ends with the payment id, or learns that the
 * coins are too few, or shows the error that ends the purchase screens.
 */
final class PurchaseTask extends AsyncTask<Void, Void, Integer> {
    private static final int DONE = 0;
    private static final int COINS_SHORT = 1;
    private static final int FAILED = -1;
    private final PurchaseActivityBase activity;
    private final String itemCode;
    private String paymentId;

    PurchaseTask(final PurchaseActivityBase activity, final String itemCode) {
        this.activity = activity;
        this.itemCode = itemCode;
    }

    @Override
    protected Integer doInBackground(final Void... none) {
        final Context context = this.activity.getApplicationContext();
        final String accessToken = PurchaseActivityBase.getAccessToken();
        final ApiResponse start = ApiClient.startItemPurchase(context, accessToken, this.itemCode);
        if (start.getResultCode() != ApiResultCode.RESULT_OK) {
            return FAILED;
        }
        if (((CoinStatusResponse) start.getPayload()).getCoinStatus() != 0) {
            return COINS_SHORT;
        }
        final ApiResponse id = ApiClient.getPaymentId(context, accessToken, this.itemCode);
        if (id.getResultCode() != ApiResultCode.RESULT_OK) {
            return FAILED;
        }
        this.paymentId = ((PaymentIdResponse) id.getPayload()).getPaymentId();
        final ApiResponse done = ApiClient.completeItemPurchase(context, accessToken, this.itemCode, this.paymentId);
        return done.getResultCode() == ApiResultCode.RESULT_OK ? DONE : FAILED;
    }

    @Override
    protected void onPostExecute(final Integer result) {
        if (result == DONE) {
            this.activity.finishWithResult(new Intent(), this.paymentId);
        } else {
            this.activity.onPurchaseFailed(result == COINS_SHORT);
        }
    }
}
