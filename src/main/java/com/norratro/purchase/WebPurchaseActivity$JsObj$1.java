package com.norratro.purchase;

/**
 * After coins were charged for an item: buys the item with them (PurchaseTask), which then ends
 * the screen with the result.
 */
final class WebPurchaseActivity$JsObj$1 implements Runnable {
    final WebPurchaseActivity$JsObj owner;

    WebPurchaseActivity$JsObj$1(final WebPurchaseActivity$JsObj owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        final WebPurchaseActivity activity = this.owner.activity;
        activity.purchaseTask = new PurchaseTask(activity, activity.itemCode);
        activity.purchaseTask.execute();
    }
}
