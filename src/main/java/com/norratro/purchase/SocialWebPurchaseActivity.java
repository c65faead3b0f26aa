/*
 * Hosts a social-game coin purchase in a SocialPurchaseWebView. onCreate reads paymentId, appId
 * and price from the intent, copies the login session cookie under the purchase pages' cookie name
 * and posts the payment-info form. The page signals back through PageHandler, which either starts
 * a settlement via startPurchase or finishes the activity with a result carrying a returnUrl. When
 * an activity result comes back RESULT_OK, onActivityResult posts the completion form with the
 * stored coinId. paymentId, appId and coinId are shared between onCreate, the handler and
 * onActivityResult, so startPurchase relies on onCreate having already filled them.
 */
package com.norratro.purchase;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
    private static final String paymentInfoUrl;
    private static final String purchaseCompleteUrl;
    /**
     * Replaced by a new PurchaseManager on each startPurchase call.
     */
    PurchaseManager paymentHelper;
    String paymentId;
    String appId;
    private String price;
    private SocialPurchaseWebView webView;
    /**
     * Written by startPurchase and read back by onActivityResult, which appends it to the
     * completion post.
     */
    int coinId;
    private boolean backKeyEnabled;
    /**
     * Handed to the web view in onCreate; the page's messages reach the activity only through it.
     */
    private Handler handler;
    
    static {
        // Both URLs are fixed once, when the class is first loaded, from server URL slot 2 of
        // KeyValueStore; a later change to that URL is not seen here.
        paymentInfoUrl = KeyValueStore.getInstance().getServerUrl(2) + "game/1.0.0/view/coin/social/paymentInfoInput.html";
        purchaseCompleteUrl = KeyValueStore.getInstance().getServerUrl(2) + "game/1.0.0/view/coin/social/coinPurchaseComplete.html";
    }
    
    public SocialWebPurchaseActivity() {
        super();
        this.backKeyEnabled = true;
        this.handler = new PageHandler(this);
    }
    
    /**
     * The language is the first two characters of the locale, so "en_US" gives "en", and hni is
     * the first six characters of the network code; a shorter network code or locale makes
     * substring throw StringIndexOutOfBoundsException.
     */
    private String buildPostData() {
        final String lang = this.getResources().getConfiguration().locale.toString().substring(0, 2);
        final String hni = DeviceIds.getNetworkCode((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).substring(0, 6);
        return "lang=" + lang + "&hni=" + hni + "&appId=" + this.appId + "&paymentId=" + this.paymentId + "&price=" + this.price;
    }
    
    // type -1 chooses the settlement by service id, type 1 comes from purchaseStartMyCard
    static void startPurchase(final SocialWebPurchaseActivity activity, final String paymentId, final int coinId, final int type) {
        // Stored before the purchase starts so a later RESULT_OK can append it to the completion
        // post.
        activity.coinId = coinId;
        // Each call builds a fresh PurchaseManager, dropping any earlier one.
        activity.paymentHelper = new PurchaseManager(activity.getApplicationContext(), activity, null, null);
        // Every orientation but portrait, including unspecified, is sent as landscape.
        if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == activity.getRequestedOrientation()) {
            PurchaseManager.setOrientation("portrait");
        }
        else {
            PurchaseManager.setOrientation("landscape");
        }
        // A type other than -1 or 1, for example 2, falls through both checks and starts no
        // purchase.
        if (type != -1) {
            if (type == 1) {
                activity.paymentHelper.purchaseStartSocialGame2(paymentId, coinId, "M", activity.appId);
            }
        }
        else if (AppConfig.getInstance().getServiceId() == 12) {
            // With type -1, service id 12 selects settlement "D", 18 selects "M" (the same code
            // type 1 uses), and any other id selects "8".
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
            // The back key is swallowed on both down and up while backKeyEnabled is false, which
            // lasts from a successful result until finish or destroy.
            case KeyEvent.KEYCODE_BACK: {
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
        // Re-enabling after super.finish() keeps a finishing activity from still swallowing the
        // back key.
        super.finish();
        Logger2.info("finish()");
        this.backKeyEnabled = true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only resultCode is consulted; requestCode and the returned intent are not read, so every
        // child result is handled alike.
        switch (resultCode) {
            case RESULT_OK: {
                Logger2.debug("onActivityResult() resultCode:RESULT_OK");
                this.backKeyEnabled = false;
                // Same base fields as the payment-info form but ending in coinId instead of
                // serviceId, e.g. "...&paymentId=p1&price=100&coinId=5".
                final String postData = this.buildPostData() + "&coinId=" + this.coinId;
                Logger2.debug("loadCoinPurchaseComplete() postData:" + postData);
                this.webView.postUrl(SocialWebPurchaseActivity.purchaseCompleteUrl, EncodingUtils.getBytes(postData, "BASE64"));
                break;
            }
            case RESULT_CANCELED: {
                Logger2.debug("onActivityResult() resultCode:RESULT_CANCELED");
                break;
            }
            // Finish-all only logs, and the activity stays open.
            case RESULT_FINISH_ALL: {
                Logger2.debug("onActivityResult() resultCode:CommonActivityResultCode.FINISH_ALL");
                break;
            }
            // Any result code other than OK, canceled or finish-all shows dialog 1206.
            default: {
                Logger2.debug("onActivityResult() resultCode:default");
                this.showDialog(1206);
                break;
            }
        }
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        Logger2.debug("onCreate()");
        // When initialize fails the activity finishes before any extra is read or any view is
        // built.
        if (!this.initialize(bundle)) {
            Logger2.debug("onCreate() FATAL ERROR OCCURRED! -> finish()");
            this.finish();
            return;
        }
        final Intent intent = this.getIntent();
        // A missing extra stays null and is concatenated as the text "null" into both post forms.
        this.paymentId = intent.getStringExtra("paymentId");
        this.appId = intent.getStringExtra("appId");
        this.price = intent.getStringExtra("price");
        this.setAppId(this.appId);
        Logger2.debug("mPaymentId:" + this.paymentId + " mAppId:" + this.appId + " mPrice:" + this.price);
        this.backKeyEnabled = true;
        final RelativeLayout contentView = new RelativeLayout(this);
        this.webView = new SocialPurchaseWebView(this);
        contentView.addView(this.webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLargeInverse);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The spinner sits centred over the web view.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentView.addView(progressBar, layoutParams);
        this.setContentView(contentView);
        // Wiring the handler into the web view is what lets the page's messages reach PageHandler;
        // the orientation passed here is "portrait" whatever the requested orientation is.
        this.webView.set(this.handler, this.appId, "portrait", AppConfig.getInstance().getLoginUrl(), progressBar);
        final String cookieUrl = KeyValueStore.getInstance().getServerUrl(2) + "game/";
        // The cookie must contain "=", and split keeps only the text between the first and second
        // "=", so "sid=abc" gives "abc" and "sid=a=b" gives "a"; a null cookie or one without "="
        // throws.
        final String loginSessionKey = CookieStore.getCookie(this.getApplicationContext(), AppConfig.getInstance().getLoginUrl(), true, true);
        Logger2.debug("getSessionKey() loginSessionKey received");
        // The purchase pages expect the login session under their own cookie name
        final String purchaseSessionKey = "ryoma_app_store_session_key=" + loginSessionKey.split("=")[1];
        Logger2.debug("getSessionKey() purchaseSessionKey set");
        // Set before the post below so the payment-info request under game/ already carries the
        // session.
        CookieStore.setCookie(cookieUrl, purchaseSessionKey);
        // The payment-info form carries serviceId, where the completion form carries coinId.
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

    // Handles the messages sent by SocialPurchaseJI
    static final class PageHandler extends Handler {
        final SocialWebPurchaseActivity activity;

        PageHandler(final SocialWebPurchaseActivity activity) {
            // super() binds the handler to the looper of the thread that constructs the activity,
            // so handleMessage runs on that thread.
            super();
            this.activity = activity;
        }

        @Override
        public final void handleMessage(final Message message) {
            // PURCHASE_START passes arg1 as coin id and arg2 as the startPurchase type;
            // PURCHASE_CLOSE and RETURN read obj as the return URL; CLOSE finishes with no result
            // set; any other code is ignored.
            switch (message.what) {
                case 458754: {
                    Logger2.debug("mHandler() HANDLER_TYPE_PURCHASE_START coinid:" + message.arg1);
                    SocialWebPurchaseActivity.startPurchase(this.activity, this.activity.paymentId, message.arg1, message.arg2);
                    break;
                }
                case 458755: {
                    Logger2.debug("mHandler() HANDLER_TYPE_PURCHASE_CLOSE url:" + message.obj);
                    final Intent intent = new Intent();
                    // obj must be a String or null, otherwise the cast throws ClassCastException.
                    intent.putExtra("returnUrl", (String)message.obj);
                    this.activity.setResult(RESULT_OK, intent);
                    this.activity.finish();
                    break;
                }
                case 458756: {
                    Logger2.debug("mHandler() HANDLER_TYPE_CLOSE");
                    this.activity.finish();
                    break;
                }
                case 458757: {
                    Logger2.debug("mHandler() HANDLER_TYPE_RETURN");
                    final Intent intent = new Intent();
                    intent.putExtra("returnUrl", (String)message.obj);
                    this.activity.setResult(RESULT_CANCELED, intent);
                    this.activity.finish();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
}
