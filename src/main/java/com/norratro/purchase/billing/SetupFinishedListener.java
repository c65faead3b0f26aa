package com.norratro.purchase.billing;

/**
 * Told once when BillingService's setup ends, successful or not.
 */
interface SetupFinishedListener {
    void onSetupFinished(BillingResult result);
}
