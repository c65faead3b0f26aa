package com.norratro.purchase;

import android.webkit.WebView;

/**
 * Client of the web purchase page: as the terms page's, and once the page shows, a purchase is
 * pending, so the back key asks before leaving.
 */
final class PurchaseWebViewClient extends TermsWebViewClient {
    private final WebPurchaseActivity activity;

    PurchaseWebViewClient(final WebPurchaseActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        this.activity.pendingPurchase = true;
    }
}
