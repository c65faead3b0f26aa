package com.norratro.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norratro.core.AppConfig;
import com.norratro.core.KeyValueStore;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.service.CookieStore;
import com.norratro.utils.service.DeviceIds;

import org.apache.http.util.EncodingUtils;

public class SocialWebPurchaseActivity extends PurchaseActivityBase
{
    /**
     * Both URLs are fixed when the class loads, so a later server URL change in KeyValueStore is
     * not picked up.
     */
    private static final String paymentInfoUrl;
    private static final String purchaseCompleteUrl;
    PurchaseManager paymentHelper;
    String paymentId;
    String appId;
    private String price;
    private SocialPurchaseWebView webView;
    int coinId;
    private boolean backKeyEnabled;
    private Handler handler;
    
    static {
        paymentInfoUrl = KeyValueStore.getInstance().getServerUrl(2) + "game/1.0.0/view/coin/social/paymentInfoInput.html";
        purchaseCompleteUrl = KeyValueStore.getInstance().getServerUrl(2) + "game/1.0.0/view/coin/social/coinPurchaseComplete.html";
    }
    
    public SocialWebPurchaseActivity() {
        super();
        this.backKeyEnabled = true;
        // The handler binds to the thread that constructs the activity, which Android does on the
        // main thread.
        this.handler = new SocialWebPurchaseActivity$1(this);
    }
    
    /**
     * Builds the body shared by both posts. Locale "en_US" gives lang "en". hni keeps the first
     * six characters of the network code, which must be at least six long or substring throws. A
     * missing extra is written as the text null.
     */
    private String buildPostData() {
        final String lang = this.getResources().getConfiguration().locale.toString().substring(0, 2);
        final String hni = DeviceIds.getNetworkCode((TelephonyManager)this.getSystemService("phone")).substring(0, 6);
        return "lang=" + lang + "&hni=" + hni + "&appId=" + this.appId + "&paymentId=" + this.paymentId + "&price=" + this.price;
    }
    
    // type -1 chooses the settlement by service id, type 1 comes from purchaseStartMyCard
    static void startPurchase(final SocialWebPurchaseActivity activity, final String paymentId, final int coinId, final int type) {
        activity.coinId = coinId;
        activity.paymentHelper = new PurchaseManager(activity.getApplicationContext(), activity, null, null);
        // Requested orientation 1 is portrait. Every other value, including unspecified, is sent
        // as landscape.
        if (1 == activity.getRequestedOrientation()) {
            PurchaseManager.setOrientation("portrait");
        }
        else {
            PurchaseManager.setOrientation("landscape");
        }
        // A type other than -1 or 1 starts no purchase.
        if (type != -1) {
            if (type == 1) {
                activity.paymentHelper.purchaseStartSocialGame2(paymentId, coinId, "M", activity.appId);
            }
        }
        else if (AppConfig.getInstance().getServiceId() == 12) {
            activity.paymentHelper.purchaseStartSocialGame2(paymentId, coinId, "D", activity.appId);
        }
        else if (AppConfig.getInstance().getServiceId() == 18) {
            activity.paymentHelper.purchaseStartSocialGame2(paymentId, coinId, "M", activity.appId);
        }
        else {
            activity.paymentHelper.purchaseStartSocialGame2(paymentId, coinId, "8", activity.appId);
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(final KeyEvent keyEvent) {
        switch (keyEvent.getKeyCode()) {
            default: {
                return super.dispatchKeyEvent(keyEvent);
            }
            // This is the back key. It is swallowed on both down and up while backKeyEnabled is
            // false, which lasts from a successful result until finish or destroy.
            case 4: {
                if (this.backKeyEnabled) {
                    return super.dispatchKeyEvent(keyEvent);
                }
                Logger2.debug("KeyEvent.KEYCODE_BACK Neglect");
                return true;
            }
        }
    }
    
    @Override
    public void finish() {
        super.finish();
        Logger2.info("finish()");
        this.backKeyEnabled = true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // requestCode is ignored; only the result code decides.
        switch (resultCode) {
            case -1: {
                Logger2.debug("onActivityResult() resultCode:RESULT_OK");
                this.backKeyEnabled = false;
                // The completion post adds coinId, while the first post adds serviceId.
                final String postData = this.buildPostData() + "&coinId=" + this.coinId;
                Logger2.debug("loadCoinPurchaseComplete() postData:" + postData);
                this.webView.postUrl(SocialWebPurchaseActivity.purchaseCompleteUrl, EncodingUtils.getBytes(postData, "BASE64"));
                break;
            }
            case 0: {
                Logger2.debug("onActivityResult() resultCode:RESULT_CANCELED");
                break;
            }
            // Result 1 only logs, and the activity stays open.
            case 1: {
                Logger2.debug("onActivityResult() resultCode:CommonActivityResultCode.FINISH_ALL");
                break;
            }
            default: {
                Logger2.debug("onActivityResult() resultCode:default");
                // Any other result code shows dialog 1206.
                this.showDialog(1206);
                break;
            }
        }
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        Logger2.debug("onCreate()");
        // If initialize fails, no extras are read and no page is loaded.
        if (!this.initialize(bundle)) {
            Logger2.debug("onCreate() FATAL ERROR OCCURRED! -> finish()");
            this.finish();
            return;
        }
        final Intent intent = this.getIntent();
        this.paymentId = intent.getStringExtra("paymentId");
        this.appId = intent.getStringExtra("appId");
        this.price = intent.getStringExtra("price");
        this.setAppId(this.appId);
        Logger2.debug("mPaymentId:" + this.paymentId + " mAppId:" + this.appId + " mPrice:" + this.price);
        this.backKeyEnabled = true;
        final RelativeLayout contentView = new RelativeLayout(this);
        this.webView = new SocialPurchaseWebView(this);
        // -1 is MATCH_PARENT, so the web view fills the layout.
        contentView.addView(this.webView, new RelativeLayout.LayoutParams(-1, -1));
        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLargeInverse);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        // 13 is CENTER_IN_PARENT, so the spinner sits centred over the web view.
        layoutParams.addRule(13);
        contentView.addView(progressBar, layoutParams);
        this.setContentView(contentView);
        this.webView.set(this.handler, this.appId, "portrait", AppConfig.getInstance().getLoginUrl(), progressBar);
        // The game/ path covers both purchase pages, so the session cookie goes with each post.
        final String cookieUrl = KeyValueStore.getInstance().getServerUrl(2) + "game/";
        // The login cookie must contain '='. Only the text between the first and second '=' is
        // kept, so "k=abc" becomes "abc". A null cookie, or one without '=', throws.
        final String loginSessionKey = CookieStore.getCookie(this.getApplicationContext(), AppConfig.getInstance().getLoginUrl(), true, true);
        Logger2.debug("getSessionKey() loginSessionKey received");
        // The purchase pages expect the login session under their own cookie name
        final String purchaseSessionKey = "ryoma_app_store_session_key=" + loginSessionKey.split("=")[1];
        Logger2.debug("getSessionKey() purchaseSessionKey set");
        // Set before postUrl so the first request already carries the session.
        CookieStore.setCookie(cookieUrl, purchaseSessionKey);
        // serviceId is appended here only; the completion post uses coinId instead.
        final String postData = this.buildPostData() + "&serviceId=" + AppConfig.getInstance().getServiceId();
        Logger2.debug("loadPaymentInfoInput() postData:" + postData);
        this.webView.postUrl(SocialWebPurchaseActivity.paymentInfoUrl, EncodingUtils.getBytes(postData, "BASE64"));
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.info("onDestroy()");
        this.backKeyEnabled = true;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Logger2.debug("onStart()");
    }
}
