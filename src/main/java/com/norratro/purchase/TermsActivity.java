/*
 * Shows the terms page in the layout's web view. After initialize succeeds and the network is up,
 * it loads the terms URL with service id, language and network code as query parameters and lets
 * the page close the activity through the "vividruntime" JavaScript object. Without a network it
 * reports an error and shows dialog 1001 instead. When the intent carries isLimit=true, the result
 * is preset to RESULT_CANCELED with isLimit set.
 */
package com.norratro.purchase;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.galsanix.vividruntime.launcher.LayoutIds;
import com.galsanix.vividruntime.launcher.StyleIds;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.core.KeyValueStore;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.DeviceIds;
import com.norratro.utils.service.ServiceHelper;

public class TermsActivity extends PurchaseActivityBase
{
    private static final String termsUrl;
    
    static {
        termsUrl = KeyValueStore.getInstance().getServerUrl(2) + "game/1.0.0/view/coin/redirectToTos.html";
    }
    
    @Override
    public String getPageName() {
        return "purchase/terms";
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // setTheme is called before setContentView, which it must precede to style the inflated
        // layout.
        if (ItemListActivity.useTheme) {
            this.setTheme(StyleIds.purchaseTheme);
        }
        if (!this.initialize(bundle)) {
            Logger2.debug("onCreate() FATAL ERROR OCCURRED! -> finish()");
            this.finish();
            return;
        }
        this.setContentView(LayoutIds.webViewLayout);
        if (ServiceHelper.isNetworkConnected((ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE))) {
            final Intent intent = this.getIntent();
            // The service id is only overwritten when the extra is present; otherwise the value
            // already held is used in the query.
            if (intent.hasExtra("serviceId")) {
                this.setServiceId(intent.getIntExtra("serviceId", -1));
            }
            final WebView webView = (WebView)this.findViewById(ViewIds.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new JsObj(this), "vividruntime");
            webView.setWebViewClient(new TermsWebViewClient(this));
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            final String lang = this.getResources().getConfiguration().locale.toString().substring(0, 2);
            final String hni = DeviceIds.getNetworkCode((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).substring(0, 6);
            // For service id 12, locale "en_US" and network code "310260" this gives
            // "serviceId=12&lang=en&hni=310260"; a network code shorter than six characters makes
            // substring throw.
            final String query = "serviceId=" + this.getServiceId() + "&lang=" + lang + "&hni=" + hni;
            final String url = TermsActivity.termsUrl + "?" + query;
            Logger2.debug("url=" + url);
            webView.loadUrl(url);
        }
        else {
            PurchaseErrorReporter.report(PurchaseErrorReporter.fromTermsError(TermsErrorCode.NETWORK_CONNECTION));
            this.showDialog(1001);
        }
        // Runs after both the loaded and the no-network branches, but not after a failed
        // initialize, which returned earlier.
        if (this.getIntent().getBooleanExtra("isLimit", false)) {
            final Intent limitResult = new Intent();
            limitResult.putExtra("isLimit", true);
            this.setResult(RESULT_CANCELED, limitResult);
        }
    }

    static class JsObj implements noProguardInterface {
        final TermsActivity activity;

        JsObj(final TermsActivity activity) {
            this.activity = activity;
        }

        /**
         * Called by page script on the WebView's JavaScript thread rather than the main thread; it
         * only finishes, leaving any preset result as it is.
         */
        @JavascriptInterface
        public void close() {
            this.activity.finish();
        }
    }
}
