/*
 * Runs registerPurchase for a purchase just returned by billing, taking coin-only and social flags
 * from mGgeePurchase and false for retry, so failures are logged.
 */
package com.norratro.purchase.billing;

final class RetryPurchaseTask implements Runnable
{

    final InAppBillingV3 mThis;

    final PurchaseInfo2 mInfo;

    RetryPurchaseTask(InAppBillingV3 lm, PurchaseInfo2 infoIn)
    {
        mThis = lm;
        mInfo = infoIn;
    }

    @Override
    public final void run()
    {
        // Holding sLockRetry keeps this registration from overlapping queryPurchases or
        // processSavedPurchases; a RuntimeException is logged and shows the other-error dialog.
        InAppBillingV3.sLockRetry.lock();
        try
        {
            mThis.registerPurchase(mInfo, mThis.mGgeePurchase.isChargeCoinOnly(),
                                                    mThis.mGgeePurchase.isSocialGame(), false);

        }
        catch (RuntimeException re)
        {
            BillingLog.reportUnexpectedError();
            mThis.mListener.showDialog(ErrorDialogId.DIALOG_ID_OTHER_ERROR);

        }
        finally
        {
            InAppBillingV3.sLockRetry.unlock();
        }


    }

}
