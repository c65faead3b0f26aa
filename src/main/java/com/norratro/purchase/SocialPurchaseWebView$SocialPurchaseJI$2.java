package com.norratro.purchase;

final class SocialPurchaseWebView$SocialPurchaseJI$2 implements Runnable {
    final SocialPurchaseWebView$SocialPurchaseJI outer;

    SocialPurchaseWebView$SocialPurchaseJI$2(final SocialPurchaseWebView$SocialPurchaseJI outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Release the purchase lock after a short delay
        this.outer.view.handler.postDelayed(new SocialPurchaseWebView$SocialPurchaseJI$2$1(this), 2000L);
    }
}
