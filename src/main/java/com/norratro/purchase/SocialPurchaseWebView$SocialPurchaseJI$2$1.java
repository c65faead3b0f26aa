package com.norratro.purchase;

/**
 * Clears the purchase lock once the delay expires; it runs on the view handler's thread.
 */
final class SocialPurchaseWebView$SocialPurchaseJI$2$1 implements Runnable {
    final SocialPurchaseWebView$SocialPurchaseJI$2 outer;

    SocialPurchaseWebView$SocialPurchaseJI$2$1(final SocialPurchaseWebView$SocialPurchaseJI$2 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.outer.lockPurchaseStart = false;
    }
}
