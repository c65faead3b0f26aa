package com.norratro.purchase.billing;

/**
 * Told when a purchase flow that BillingService launched ends; the purchase is null on failure.
 */
interface PurchaseFinishedListener {
    void onPurchaseFinished(BillingResult result, PurchaseInfo2 purchase);
}
