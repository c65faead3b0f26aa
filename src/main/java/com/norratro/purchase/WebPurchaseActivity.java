/*
 * Runs a coin purchase in a web view and, when coins were bought for an item, follows it with the
 * item purchase. onCreate checks the network and the intent extras (access token and service id
 * only when started directly, not from ChargeCoinActivity), then posts them as a form to the
 * purchase top page. The page reports back through JsObj: result "1" finishes for a coin-only
 * charge or starts a PurchaseTask for the item, "2" finishes, and anything else reports a failure
 * and shows dialog 1206. The back key is always consumed here and at most opens a confirmation
 * dialog whose OK finishes the activity.
 */
package com.norratro.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.galsanix.vividruntime.launcher.LayoutIds;
import com.galsanix.vividruntime.launcher.StringIds;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.core.AppConfig;
import com.norratro.core.KeyValueStore;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.DeviceIds;
import com.norratro.utils.service.ServiceHelper;

/**
 * Posts purchase parameters to the purchase top page and relays the page's result through
 * WebPurchaseActivity.JsObj.
 */
public class WebPurchaseActivity extends PurchaseActivityBase
{
    /**
     * Fixed once at class load from server URL slot 2 of KeyValueStore.
     */
    private static final String purchaseTopUrl;
    Handler handler;
    int itemId;
    String itemCode;
    String itemCoinQuantity;
    String coinQuantity;
    private String settlementType;
    WebView webView;
    boolean pendingPurchase;
    /**
     * Set by JsObj.result; while true, close() from the page is ignored.
     */
    boolean purchaseSucceeded;
    /**
     * Null until result "1" for an item purchase; dispatchKeyEvent reads its status.
     */
    PurchaseTask purchaseTask;
    /**
     * Marks a back-key down seen by this activity, so only the matching up is acted on.
     */
    private boolean backKeyPressed;
    /**
     * Read from the extra named "isChaegeCoinOnly"; when true no item code is needed and success
     * finishes right away.
     */
    boolean chargeCoinOnly;
    /**
     * -1 when the extra is missing, which fails validation.
     */
    private int coinId;
    
    static {
        purchaseTopUrl = KeyValueStore.getInstance().getServerUrl(2) + "game/1.0.0/view/coin/purchaseTop.html";
    }
    
    public WebPurchaseActivity() {
        super();
        this.handler = new Handler();
        this.pendingPurchase = false;
        this.purchaseSucceeded = false;
        this.backKeyPressed = false;
        this.chargeCoinOnly = false;
    }
    
    @Override
    public boolean dispatchKeyEvent(final KeyEvent keyEvent) {
        if (KeyEvent.KEYCODE_BACK == keyEvent.getKeyCode()) {
            // A first down (no repeat) only marks the press. Repeats are swallowed.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0) {
                this.backKeyPressed = true;
                return true;
            }
            // An up counts only after a marked down, so an up whose down went elsewhere is
            // ignored.
            if (KeyEvent.ACTION_UP == keyEvent.getAction() && this.backKeyPressed) {
                this.backKeyPressed = false;
                // The dialog opens only when pendingPurchase is set or a task exists that is not
                // running (pending or finished); before any task starts, or while it runs, back
                // does nothing.
                if (this.pendingPurchase || (this.purchaseTask != null && AsyncTask.Status.RUNNING != this.purchaseTask.getStatus())) {
                    this.showDialog(0);
                    return true;
                }
                return true;
            }
            else {
                // Other back events, such as repeated downs or an up with no marked down, are
                // consumed with no effect.
                return true;
            }
        }
        else {
            return super.dispatchKeyEvent(keyEvent);
        }
    }
    
    @Override
    public String getPageName() {
        return "purchase/web";
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        if (!this.initialize(bundle)) {
            Logger2.debug("onCreate() FATAL ERROR OCCURRED! -> finish()");
            this.finish();
        }
        else {
            // getCallingActivity is null when the activity was not started for a result;
            // isDirectStarted then keeps its earlier value.
            final ComponentName callingActivity = this.getCallingActivity();
            if (callingActivity != null) {
                // Counts as started directly unless launched from ChargeCoinActivity
                this.setDirectStarted(!ChargeCoinActivity.class.getName().equals(callingActivity.getClassName()));
            }
            Logger2.debug("onCreate() isDirectStarted():" + this.isDirectStarted());
            final boolean directStarted = this.isDirectStarted();
            if (directStarted) {
                PurchaseErrorReporter.clear();
            }
            this.setContentView(LayoutIds.webViewLayout);
            // Without a network the web view is never loaded and only dialog 1001 is shown.
            if (!ServiceHelper.isNetworkConnected((ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE))) {
                PurchaseErrorReporter.report(PurchaseErrorReporter.fromPurchaseError(PurchaseErrorCode.NETWORK_CONNECTION));
                this.showDialog(1001);
            }
            else {
                final Intent intent = this.getIntent();
                boolean dataValid;
                // The labeled block lets a missing token or service id skip reading the other
                // extras and go straight to the invalid path.
                extractData: {
                    if (this.isDirectStarted()) {
                        this.setAccessToken(intent.getStringExtra("accessToken"));
                        this.setServiceId(intent.getIntExtra("serviceId", -1));
                        // A null or empty token, or a service id left at its -1 default, marks the
                        // extras invalid.
                        if (this.getAccessToken() == null || this.getAccessToken().length() == 0 || -1 == this.getServiceId()) {
                            Logger2.warn("extractData() Some extracted data is empty.");
                            dataValid = false;
                            break extractData;
                        }
                    }
                    this.coinId = intent.getIntExtra("coinId", -1);
                    this.settlementType = intent.getStringExtra("settlementType");
                    this.itemCode = intent.getStringExtra("itemCode");
                    this.chargeCoinOnly = intent.getBooleanExtra("isChaegeCoinOnly", false);
                    this.itemCoinQuantity = intent.getStringExtra("itemCoinQuantity");
                    this.coinQuantity = intent.getStringExtra("coinQuantity");
                    this.itemId = intent.getIntExtra("itemId", -1);
                    Logger2.debug("extractData() mCoinId:" + this.coinId + " mSettlementType:" + this.settlementType + " mItemCode:" + this.itemCode + " mIsChargeCoinOnly:" + this.chargeCoinOnly + " mItemCoinQuantity:" + this.itemCoinQuantity + " mCoinQuantity:" + this.coinQuantity + " mItemId:" + this.itemId);
                    // An item code is only required when not charging coins alone
                    dataValid = -1 != this.coinId && this.settlementType != null && this.settlementType.length() != 0
                            && (this.chargeCoinOnly || (this.itemCode != null && this.itemCode.length() != 0));
                }
                // E.g. coinId 5 and settlementType "4" with chargeCoinOnly false and itemCode null
                // fail the check, so the error is reported and the activity ends with code 2.
                if (!dataValid) {
                    PurchaseErrorReporter.report(PurchaseErrorReporter.fromTermsError(TermsErrorCode.EXTRA_INVALD));
                    this.finishWithCode(2);
                }
                else {
                    final String lang = this.getResources().getConfiguration().locale.toString().substring(0, 2);
                    final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
                    final String hni = DeviceIds.getNetworkCode(telephonyManager).substring(0, 6);
                    String line1Number;
                    // A device with no line number gets an empty string, so the ctn parameter is
                    // still sent, just empty.
                    if ((line1Number = telephonyManager.getLine1Number()) == null) {
                        line1Number = "";
                    }
                    // Only the access token and ctn are URL-encoded; for service 12, coin 5 and
                    // settlement 4 the form reads
                    // "accessToken=...&lang=en&hni=...&serviceId=12&coinProductId=5&payment=4&ctn=...".
                    String postData = "accessToken=" + Uri.encode(this.getAccessToken()) + "&lang=" + lang + "&hni=" + hni + "&serviceId=" + this.getServiceId() + "&coinProductId=" + this.coinId + "&payment=" + this.settlementType;
                    // The phone number is added only for settlement type "4".
                    if ("4".equals(this.settlementType)) {
                        postData = postData + "&ctn=" + Uri.encode(line1Number);
                    }
                    (this.webView = (WebView)this.findViewById(ViewIds.webView)).getSettings().setJavaScriptEnabled(true);
                    // The interface and client are attached before the post so the first page can
                    // already call back.
                    this.webView.addJavascriptInterface(new JsObj(this), "vividruntime");
                    this.webView.setWebViewClient(new PurchaseWebViewClient(this));
                    this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    Logger2.debug("REQUEST_URL=" + WebPurchaseActivity.purchaseTopUrl);
                    Logger2.debug("postData prepared");
                    // The form is encoded with the platform's default charset.
                    this.webView.postUrl(WebPurchaseActivity.purchaseTopUrl, postData.getBytes());
                }
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        // When dialogs are disabled every id yields null, the base class's dialogs included.
        if (this.isDialogDisabled()) {
            return null;
        }
        // The base class's dialog is built first and returned for every id except 0.
        final Dialog dialog = super.onCreateDialog(id);
        switch (id) {
            default: {
                return dialog;
            }
            case 0: {
                // Asks before leaving the purchase page with the back key
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(StringIds.back_confirm_message);
                // Not cancelable, so only the buttons or BackKeyListener can close it.
                builder.setCancelable(false);
                builder.setOnKeyListener(new BackKeyListener(this));
                builder.setPositiveButton(this.getString(StringIds.ok), new LeaveListener(this));
                // A null listener lets Cancel just dismiss the dialog and stay on the page.
                builder.setNegativeButton(this.getString(StringIds.cancel), null);
                return builder.create();
            }
        }
    }

    /**
     * Key listener of the close confirmation: the back key closes the dialog as its Cancel does.
     */
    static final class BackKeyListener implements DialogInterface.OnKeyListener {
        final WebPurchaseActivity activity;

        BackKeyListener(final WebPurchaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
            // Other keys return false so the dialog handles them normally; the back down is
            // consumed and only its up dismisses.
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dialog.dismiss();
            }
            return true;
        }
    }

    /**
     * OK of the close confirmation: leaves the purchase page.
     */
    static final class LeaveListener implements DialogInterface.OnClickListener {
        final WebPurchaseActivity activity;

        LeaveListener(final WebPurchaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(final DialogInterface dialog, final int which) {
            this.activity.finish();
        }
    }

    /**
     * Exposed to the page as "vividruntime"; its methods run on the WebView's JavaScript thread,
     * not the main thread.
     */
    static class JsObj implements noProguardInterface {
        final WebPurchaseActivity activity;

        JsObj(final WebPurchaseActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void close() {
            Logger2.debug("JsObj:close()");
            // After result "1" or an unrecognised result sets purchaseSucceeded, a close from the
            // page is ignored so the item purchase or error dialog can proceed.
            if (!this.activity.purchaseSucceeded) {
                this.activity.finish();
            }
        }

        @JavascriptInterface
        public String getDeviceTokenForPayPal() {
            Logger2.debug("JsObj:getDeviceTokenForPayPal()");
            try {
                if (AppConfig.getInstance().isPayPalEnabled()) {
                    this.activity.getApplicationContext();
                    this.activity.getString(StringIds.paypal_message);
                }
            }
            catch (Exception ex) {
                Logger2.debug("getDeviceTokenForPayPal error:" + ex.toString());
            }
            return "";
        }

        @JavascriptInterface
        public void result(final String resultCode) {
            Logger2.debug("JsObj:result()=" + resultCode);
            // "1" means coins were charged: stored purchase data is refreshed before either
            // finishing or starting the item purchase.
            if ("1".equals(resultCode)) {
                this.activity.purchaseSucceeded = true;
                Logger2.debug("mIsPurchaseSucceeded=" + this.activity.purchaseSucceeded);
                PurchaseStorage.refresh(this.activity.getApplicationContext());
                if (this.activity.chargeCoinOnly) {
                    this.activity.finishWithResult(new Intent(), "");
                }
                else {
                    // The item purchase is started from a new thread through ItemPurchaseStarter,
                    // which builds and runs the PurchaseTask.
                    new Thread(new ItemPurchaseStarter(this)).start();
                }
            }
            else if ("2".equals(resultCode)) {
                // "2" ends the screen without a success result.
                this.activity.purchaseSucceeded = false;
                Logger2.debug("mIsPurchaseSucceeded=" + this.activity.purchaseSucceeded);
                this.activity.finish();
            }
            else {
                // Any other code, including null, counts as failed but still sets
                // purchaseSucceeded, so a later close() cannot dismiss dialog 1206.
                this.activity.purchaseSucceeded = true;
                Logger2.debug("JsObj:result other");
                PurchaseErrorReporter.report(PurchaseErrorReporter.fromPurchaseError(PurchaseErrorCode.FAILED));
                this.activity.showDialog(1206);
            }
        }

        /**
         * After coins were charged for an item: buys the item with them (PurchaseTask), which then ends
         * the screen with the result.
         */
        static final class ItemPurchaseStarter implements Runnable {
            final JsObj owner;

            ItemPurchaseStarter(final JsObj owner) {
                this.owner = owner;
            }

            @Override
            public final void run() {
                final WebPurchaseActivity activity = this.owner.activity;
                // The task is stored before execute so dispatchKeyEvent can check its status.
                activity.purchaseTask = new PurchaseTask(activity, activity.itemCode);
                activity.purchaseTask.execute();
            }
        }
    }
}
