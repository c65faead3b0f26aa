/*
 * Receives the setup result: success sets onInitDone and shows the screen with RESULT_OK; a remote
 * exception or any other failure is logged and shows the screen with a matching code.
 */
package com.norratro.purchase.billing;

final class SetupListener implements SetupFinishedListener
{

    final InAppBillingV3 mThis;

    SetupListener(InAppBillingV3 igb)
    {
        mThis = igb;
    }


    /*******************************************************************************************************************
     * Check the IabResult when initialize is finished.
     * 
     * @param result
     *        : check result code
     */
    @Override
    public final void onSetupFinished(BillingResult result)
    {

        if (result.isSuccess())
        {
            // The only place onInitDone becomes true, which the extract methods require.
            mThis.onInitDone = true;

            mThis.mListener.showScreen(BillingResult2.RESULT_OK);
            InAppBillingV3.sCondJobs.open();
        }
        else
        {
            if (result.getResponse() == BillingResult2.REMOTE_EXCEPTION)
            {
                Object[] errorArgs = {result};
                BillingLog.reportRemoteException();
                mThis.mListener.showScreen(BillingResult2.REMOTE_EXCEPTION);
            }

            else
            {
                Object[] errorArgs = {result};

                BillingLog.reportError(result.getMessage());
                mThis.mListener.showScreen(BillingResult2.RESULT_BILLING_UNAVAILABLE);
            }
            // Opened on failure too, because initialize closed the gate and the next queued job
            // would otherwise wait forever.
            InAppBillingV3.sCondJobs.open();


        }
    }
}
