package com.norratro.purchase;

import android.webkit.WebView;

import com.norratro.utils.BaseWebViewClient;
import com.norratro.utils.service.ServiceHelper;

/**
 * Client of the purchase screens' pages: a load error shows the bundled error page for the
 * locale, whose link closes the screen; an error of that page too shows a plain notice.
 */
class TermsWebViewClient extends BaseWebViewClient {
    private boolean errorShown;

    TermsWebViewClient(final PurchaseActivityBase activity) {
        super();
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        if (!this.errorShown) {
            view.loadUrl(ServiceHelper.replaceLocale(view.getContext(), "file:///android_asset/ggee/billing/%locale%/view/error.html"));
        } else {
            view.loadData("ERROR: Please back key", "text/plain", "utf8");
        }
        this.errorShown = true;
    }
}
