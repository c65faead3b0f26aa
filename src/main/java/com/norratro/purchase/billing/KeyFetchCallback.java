/*
 * Runs on the main thread after KeyFetchTask has stored the app key: builds the payload, hides
 * progress and launches the billing flow whose result goes to mPurchaseFinishedListener; a
 * RuntimeException is logged and shows the other-error dialog.
 */
package com.norratro.purchase.billing;

final class KeyFetchCallback implements Runnable
{

    final KeyFetchTask mThis;

    KeyFetchCallback(KeyFetchTask lm)
    {
        mThis = lm;
    }

    @Override
    public final void run()
    {
        try
        {
            String developerPayload = mThis.mThis.getDeveloperPayload();

            String itemCode = mThis.mThis.mGgeePurchase.getCoinCode();

            mThis.mThis.mListener.hideProgress();

            // Product id comes from the coin code, and the type passed is "inapp".
            mThis.mThis.mHelper.launchPurchaseFlow(mThis.mThis.mAct, itemCode,
                                                   "inapp",
                                                   93761,
                                                   mThis.mThis.mPurchaseFinishedListener,
                                                   developerPayload);


        }
        catch (RuntimeException re)
        {
            BillingLog.reportUnexpectedError();
            mThis.mThis.mListener.showDialog(ErrorDialogId.DIALOG_ID_OTHER_ERROR);
        }

    }

}
