package com.norratro.purchase;

import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.core.AppConfig;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.noProguardInterface;

/**
 * Exposed to the purchase page as vividruntime; calls arrive on a WebView background thread.
 */
class WebPurchaseActivity$JsObj implements noProguardInterface {
    final WebPurchaseActivity activity;
    
    WebPurchaseActivity$JsObj(final WebPurchaseActivity activity) {
        this.activity = activity;
    }
    
    @JavascriptInterface
    public void close() {
        Logger2.debug("JsObj:close()");
        // Ignored once result() has set purchaseSucceeded, which happens for "1" and for every
        // code except "2".
        if (!this.activity.purchaseSucceeded) {
            this.activity.finish();
        }
    }
    
    @JavascriptInterface
    public String getDeviceTokenForPayPal() {
        String string = "";
        Logger2.debug("JsObj:getDeviceTokenForPayPal()");
        String deviceTokenForPayPal = string;
        try {
            if (AppConfig.getInstance().isPayPalEnabled()) {
                final Handler handler = this.activity.handler;
                this.activity.getApplicationContext();
                this.activity.getString(StringIds.paypal_message);
            }
            deviceTokenForPayPal = string;
        }
        catch (Exception ex) {
            Logger2.debug("getDeviceTokenForPayPal error:" + ex.toString());
        }
        return deviceTokenForPayPal;
    }
    
    @JavascriptInterface
    public void result(final String resultCode) {
        Logger2.debug("JsObj:result()=" + resultCode);
        // A null resultCode falls through to the error branch.
        if ("1".equals(resultCode)) {
            this.activity.purchaseSucceeded = true;
            Logger2.debug("mIsPurchaseSucceeded=" + this.activity.purchaseSucceeded);
            PurchaseStorage.refresh(this.activity.getApplicationContext());
            // Coin-only purchases finish at once with an empty return URL. Item purchases continue
            // on a separate thread.
            if (this.activity.chargeCoinOnly) {
                this.activity.finishWithResult(new Intent(), "");
            }
            else {
                new Thread(new WebPurchaseActivity$JsObj$1(this)).start();
            }
        }
        else if ("2".equals(resultCode)) {
            this.activity.purchaseSucceeded = false;
            Logger2.debug("mIsPurchaseSucceeded=" + this.activity.purchaseSucceeded);
            this.activity.finish();
        }
        else {
            // Set true here too, so a later close() from the page is ignored while dialog 1206 is
            // shown.
            this.activity.purchaseSucceeded = true;
            Logger2.debug("JsObj:result other");
            PurchaseErrorReporter.report(PurchaseErrorReporter.fromPurchaseError(PurchaseErrorCode.FAILED));
            this.activity.showDialog(1206);
        }
    }
}
