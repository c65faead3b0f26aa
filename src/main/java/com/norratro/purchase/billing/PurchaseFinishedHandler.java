/*
 * Maps the billing flow result to the view and, for a matching purchase, starts registration. An
 * already-owned item is logged and shows the other-error dialog; a user cancel only shows
 * progress; billing unavailable shows the communication-error dialog; any other failure shows the
 * all-finish dialog. A success whose payload differs from the one rebuilt from mGgeePurchase is
 * logged and stops with the all-finish dialog, without any server call.
 */
package com.norratro.purchase.billing;

final class PurchaseFinishedHandler implements PurchaseFinishedListener
{

    final InAppBillingV3 mThis;


    PurchaseFinishedHandler(InAppBillingV3 a)
    {
        mThis = a;
    }

    @Override
    public final void onPurchaseFinished(BillingResult inresult, PurchaseInfo2 infoIn)
    {
        Object[] logArgs = {inresult, ", purchase: ", infoIn};

        if (inresult.isFailure())
        {
            if (inresult.getResponse() == BillingResult2.RESULT_ITEM_ALREADY_OWNED)
            {
                BillingLog.reportError(inresult.getMessage());
                mThis.mListener.showDialog(ErrorDialogId.DIALOG_ID_OTHER_ERROR);
            }
            else
            {
                Object[] resultArgs = {inresult};

                Object[] responseArgs = {inresult.getResponse()};

                if (inresult.getResponse() == BillingResult2.RESULT_USER_CANCELED)
                {

                    mThis.mListener.showProgress();

                }
                else
                {
                    BillingLog.reportError(inresult.getMessage());
                    if (inresult.getResponse() == BillingResult2.RESULT_BILLING_UNAVAILABLE)
                    {
                        mThis.mListener
                                        .showDialog(ErrorDialogId.DIALOG_ID_COMMNICATION_ERROR);
                    }
                    else
                    {
                        mThis.mListener
                                        .showDialog(ErrorDialogId.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
                    }
                }
            }
        }
        else
        {
            // Comparison is against the payload rebuilt now, so mGgeePurchase must match what
            // KeyFetchCallback used at launch.
            if (!mThis.getDeveloperPayload().equals(infoIn.developerPayload))
            {
                BillingLog.reportError(inresult.getMessage());
                mThis.mListener
                                .showDialog(ErrorDialogId.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
            }
            else
            {
                Object[] purchaseArgs = {infoIn};
                // Registration runs on the purchase thread, keeping network calls off the thread
                // that delivered the result.
                InAppBillingV3.sExecutorService.execute(new RetryPurchaseTask(mThis, infoIn));
            }

        }

    }
}
