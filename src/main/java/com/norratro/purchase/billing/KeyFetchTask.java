/*
 * Queued by startInAppKeyFetch, it posts KeyFetchCallback only after getInAppKey has stored the
 * key on mGgeePurchase, so the launch sees it.
 */
package com.norratro.purchase.billing;

import android.os.Handler;
import android.os.Looper;

import com.norratro.api.ApiClient;
import com.norratro.api.ApiResponse;
import com.norratro.api.ApiResultCode;
import com.norratro.api.KeyResponse;

/**
 * Worker-thread step before a purchase: take the gate, run runPurchase, fetch the app key, then
 * post the launch to the main thread. If either step fails, nothing is posted.
 */
final class KeyFetchTask implements Runnable
{


    final InAppBillingV3 mThis;

    /**
     * Both fields hold the same instance when built by startInAppKeyFetch; run uses mIgb and
     * KeyFetchCallback reads mThis.
     */
    final InAppBillingV3 mIgb;

    KeyFetchTask(InAppBillingV3 lm, InAppBillingV3 igb)
    {
        mThis = lm;
        mIgb = igb;
    }

    private boolean getInAppKey(InAppBillingV3 igb)
    {
        // Picks the session key for social purchases and the access token otherwise, then returns
        // true only when the key was stored; a null response logs and shows the other-error
        // dialog, a non-OK one goes to handleApiError.
        boolean isSucces = false;
        ApiResponse ares;


        PurchaseInfo gpInfo = igb.getGgeePurchase();

        String accessToken;

        if (gpInfo.isSocialGame())
        {
            accessToken = gpInfo.getSessionKey();
            Object[] tokenArgs = {accessToken};

        }
        else
        {
            accessToken = gpInfo.getAccessToken();
            Object[] tokenArgs = {accessToken};


        }

        ares = ApiClient.fetchInAppKey(igb.getContext(), accessToken, gpInfo.getAppId(),gpInfo.isSocialGame());




        if (ares == null)
        {
            BillingLog.reportNoResponse();
            igb.getListener().showDialog(ErrorDialogId.DIALOG_ID_OTHER_ERROR);
        }
        else
        {
            if (ApiResultCode.RESULT_OK == ares.getResultCode())
            {
                KeyResponse apiResult =
                        (KeyResponse) ares.getPayload();
                gpInfo.setAppKey(apiResult.getAppKey());
                isSucces = true;
            }
            else
            {
                PaymentProcessor.handleApiError(igb, ares, "getInAppKey");
            }

        }

        return isSucces;
    }

    @Override
    public final void run()
    {

        // Waits for setup or the previous purchase to open the gate, then closes it; it stays
        // closed until handleActivityResult or SetupListener opens it.
        InAppBillingV3.sCondJobs.block();
        InAppBillingV3.sCondJobs.close();

        if (PaymentProcessor.runPurchase(mIgb))
        {
            if (getInAppKey(this.mIgb))
            {

                // The Handler is bound to the main looper so the billing flow launches on the main
                // thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new KeyFetchCallback(this));
            }
        }

    }

}
