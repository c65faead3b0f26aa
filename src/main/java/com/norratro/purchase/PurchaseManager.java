/*
 * Runs the purchase flow: it launches the purchase screens, waits for their outcome and calls the
 * purchase web API, keeping static state (item code, payment ID, result, error code, background
 * bitmap) that static setters expose. Each start method starts recovery, clears the previous run
 * with resetPurchaseParams, stores any arguments and posts a message number to startHandler, which
 * builds an Intent and launches the matching activity. All start methods but
 * purchaseStartSocialGame2 then block until onActivityResult turns the stored result and error
 * code into a return code and signals the waiting thread. The query methods call ApiClient
 * synchronously, convert the outcome with toReturnCode and keep the payload in webApiOutput for
 * the getter methods.
 */
package com.norratro.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.norratro.core.AppConfig;
import com.norratro.core.KeyValueStore;
import com.norratro.api.ApiClient;
import com.norratro.api.ApiOutputResponse;
import com.norratro.api.ApiResponse;
import com.norratro.api.ApiResult;
import com.norratro.api.ApiResultCode;
import com.norratro.api.CoinStatusResponse;
import com.norratro.api.ItemPurchaseResponse;
import com.norratro.api.PaymentIdResponse;
import com.norratro.api.PurchaseItem;
import com.norratro.api.PurchaseInfo;
import com.norratro.api.ResponseData;
import com.norratro.purchase.listener.PurchaseListener;
import com.norratro.purchase.billing.InAppBillingV3;
import com.norratro.purchase.billing.ResultCallback;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.android.PrefStorage;
import com.norratro.utils.android.Signal;
import com.norratro.utils.service.CookieStore;
import com.norratro.utils.service.TrackingManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * 購入画面の起動と購入APIサーバーとの通信を行う
 */
public final class PurchaseManager {

    /** 背景画像の有効な参照数。 */
    private static int backgroundRefCount = 0;

    /** 自身のインスタンス。シングルトン。 */
    private static PurchaseManager instance = null;

    /** 背景画像。 */
    private static BitmapDrawable backgroundDrawable = null;

    /** Context */
    Context context;

    /** コールバック */
    PurchaseCallback callback;

    /** アクセストークン */
    String accessToken;

    /** アイコンディレクトリ */
    String iconDir;

    /** アイテムリスト */
    String itemListJson;

    /** アイテムコード */
    static String itemCode = "";

    /** 購入CP連携ID */
    static String paymentId = "";

    /** 画面の向き */
    static String orientation;

    /** コールバックリクエストコード */
    int requestCode;

    /** Activityの結果を待機してアイドルするためのオブジェクト */
    Signal resultWaiter = null;

    /** コインの残高 */
    static String coinBalance = "";

    /** 購入プロセス結果 */
    private static PurchaseResult purchaseResult = PurchaseResult.RESULT_CANCELED;

    /** 購入プロセスで発生したエラーコード */
    private static int errorCode = 0;

    /** 直前の購入プロセスの結果を取得するための値 */
    private int lastResult = -1;

    /** コインチャージのみ */
    private boolean chargeCoinOnly;

    /** APIから取得した出力データ */
    private String output = "";

    /** 決済種別 */
    String settlementType;

    /** コインID */
    int coinId;

    /** Activity */
    Activity activity;

    /** View */
    private View view;

    /** アプリID */
    String appId;

    /** webAPIの出力データ */
    private WebApiOutput webApiOutput;

    /** Activityが表示されているかのフラグ */
    private boolean activityDisplayed = false;

    /** Viewの表示を待機するためのオブジェクト */
    Signal argViewSignal = null;

    /**
     * コンストラクタ
     * @param context Context
     * @param activity Activity
     * @param view View
     * @param rootDir ルートディレクトリ
     */
    public PurchaseManager(Context context, Activity activity, View view, String rootDir) {
        // Stores what later launches depend on: context for API calls and intents, activity for
        // startActivityForResult, view for the display check in waitForActivityResult, and rootDir
        // for building the icon path.
        this.context = context;
        this.activity = activity;
        this.view = view;
        this.rootDir = rootDir;
        // getInstance returns whichever manager was constructed last, since every construction
        // overwrites this static field.
        instance = this;
        // Results of the recovery started in checkRecovery are passed on to the callback set by
        // setCallback; a result that arrives while no callback is set is dropped.
        recoveryListener = new ResultCallback() {
            @Override
            public final void onResult(String result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };
        recoveryCallback = new PurchaseListener() {
        };
        Logger2.debug("view:" + view + " rootDir:" + rootDir);
    }

    /**
     * API応答を戻り値に変換します。
     * @param result API応答データ
     * @return 戻り値
     */
    private static int toReturnCode(ApiResult result) {
        // Maps an API result onto the codes the query methods return: 0 success, -5 parameter
        // error, -6 network or server trouble, -7 rejected token, -100 to -120 and -199 for server
        // error codes, and -1 for anything else.
        int ret;
        switch (result.getResultCode()) {
        case RESULT_OK:
            ret = 0;
            break;
        case HTTP_CLIENT_ERROR:
            // An HTTP 401 is treated like an access-token error (-7); any other client error
            // counts as a communication failure (-6).
            if (401 == result.getHttpCode()) {
                ret = -7;
            } else {
                ret = -6;
            }
            break;
        case HTTP_SERVER_ERROR:
        case HTTP_OTHER_RESPONSE_CODE:
        case NETWORK_NOT_CONNECTED:
            ret = -6;
            break;
        case PARAMETER_ERROR:
            ret = -5;
            break;
        case ACCESS_TOKEN_ERROR:
            ret = -7;
            break;
        case JSON_RESULT_ERROR:
            try {
                // Only this branch casts the result to ApiResponse to read the server's error code
                // from the payload; a payload that fails to parse raises JSONException and gives
                // -1.
                String errorCode = ((ApiResponse) result).getPayload().getErrorCode();
                // Codes P63 through P83 map in order to -100 through -120, so the code is -100
                // minus (n - 63); for example "P70" gives -100 - 7 = -107.
                if ("P63".equals(errorCode)) {
                    ret = -100;
                } else if ("P64".equals(errorCode)) {
                    ret = -101;
                } else if ("P65".equals(errorCode)) {
                    ret = -102;
                } else if ("P66".equals(errorCode)) {
                    ret = -103;
                } else if ("P67".equals(errorCode)) {
                    ret = -104;
                } else if ("P68".equals(errorCode)) {
                    ret = -105;
                } else if ("P69".equals(errorCode)) {
                    ret = -106;
                } else if ("P70".equals(errorCode)) {
                    ret = -107;
                } else if ("P71".equals(errorCode)) {
                    ret = -108;
                } else if ("P72".equals(errorCode)) {
                    ret = -109;
                } else if ("P73".equals(errorCode)) {
                    ret = -110;
                } else if ("P74".equals(errorCode)) {
                    ret = -111;
                } else if ("P75".equals(errorCode)) {
                    ret = -112;
                } else if ("P76".equals(errorCode)) {
                    ret = -113;
                } else if ("P77".equals(errorCode)) {
                    ret = -114;
                } else if ("P78".equals(errorCode)) {
                    ret = -115;
                } else if ("P79".equals(errorCode)) {
                    ret = -116;
                } else if ("P80".equals(errorCode)) {
                    ret = -117;
                } else if ("P81".equals(errorCode)) {
                    ret = -118;
                } else if ("P82".equals(errorCode)) {
                    ret = -119;
                } else if ("P83".equals(errorCode)) {
                    ret = -120;
                } else {
                    // Any other server error code, including a null one, falls back to -199.
                    ret = -199;
                }
            } catch (JSONException e) {
                ret = -1;
            }
            break;
        // Any result code not listed above yields -1, the same value as an unreadable error
        // payload.
        default:
            ret = -1;
            break;
        }
        Logger2.debug("purchaseAPIReturnCodeHandling() ret:" + ret);
        return ret;
    }

    /**
     * リカバリー要否の情報。
     */
    private RecoveryInfo recoveryInfo;

    /**
     * リカバリー要否レスポンスをまとめたポケット。
     */
    private class RecoveryInfo {

        /**
         * リカバリーの要否。
         */
        public boolean pending;

        /**
         * サーバーとの通信に用いるアクセス・トークン。
         */
        public String accessToken;

        /**
         * 購入ID。
         */
        public String purchaseId;
    }

    /**
     * 事故リカバリーの結果を受け取るためのリスナー。
     */
    private ResultCallback recoveryListener;

    private PurchaseListener recoveryCallback;

    /**
     * シングルトンのインスタンスを取得します。
     * @return シングルトンのインスタンス
     */
    public static PurchaseManager getInstance() {
        return instance;
    }

    /**
     * エラー発生時に「補足情報」となるコードをセットする
     * @param code 補足情報コード
     */
    public static void setErrorCode(int code) {
        // Read by onActivityResult, where zero means no error was reported; resetPurchaseParams
        // returns it to zero at the start of each run.
        errorCode = code;
    }

    /**
     * 購入CP連携時のID
     * @return 購入CP連携時のID
     */
    public static String getPaymentId() {
        return paymentId;
    }

    /**
     * 購入CP連携時のID を設定する
     * @param context Context
     * @param paymentId 購入CP連携時のID
     */
    public static void setPaymentId(Context context, String paymentId) {
        // A null ID is ignored and leaves both the static field and the stored copy unchanged; an
        // empty string is accepted.
        if (paymentId != null) {
            PurchaseManager.paymentId = paymentId;
            // Also handed to PrefStorage under a fixed key; markResultOk and resetPurchaseParams
            // change only the static field and never call PrefStorage.
            PrefStorage.putString(context, "ZeuIEjwLQFlOorw9ACYrohOzEKI=", paymentId, "XLCqJA01E9hFL3U2");
        }
    }

    /**
     * アイテムコードを取得する
     * @return アイテムコード
     */
    public static String getItemCode() {
        return itemCode;
    }

    /**
     * アイテムコードをセットする
     * @param itemCode アイテムコード
     */
    public static void setItemCode(String itemCode) {
        // Null is ignored; the value is read by startHandler for the item and coin screens and by
        // onActivityResult, where an empty code turns an OK result into -9 unless the run is
        // coin-only.
        if (itemCode != null) {
            PurchaseManager.itemCode = itemCode;
        }
    }

    /**
     * 画面の向きをセットする
     * "portrait" の場合は縦向き
     * @param orientation 画面の向き
     */
    public static void setOrientation(String orientation) {
        // Compared with "portrait" whenever an intent is built; null or any other value launches
        // the screen with isOrientationPortrait false.
        PurchaseManager.orientation = orientation;
    }

    /**
     * 画面の向きの初期値
     */
    private final String defaultOrientation = "portrait";

    /**
     * Marks the current run as successful and replaces the in-memory payment ID with the given
     * cookie; onActivityResult reads the flag when the screen returns.
     */
    public static void markResultOk(String inAppCookie) {
        purchaseResult = PurchaseResult.RESULT_OK;
        paymentId = inAppCookie;
    }

    /**
     * Returns 0 unconditionally, as getDefaultCount below does.
     */
    public static int getDefaultFlags() {
        return 0;
    }

    public static int getDefaultCount() {
        int cnt = 0;
        return cnt;
    }

    /**
     * Starts an asynchronous recovery with the configured app ID, whose result arrives through
     * recoveryListener. Any Throwable is swallowed, so a recovery problem never stops the caller
     * from going on to resetPurchaseParams and the launch.
     */
    private void checkRecovery(String accessToken, boolean isApi2Cookie) {
        Logger2.debug("checkRecovery");
        try {
            InAppBillingV3.recoverAsync(context, AppConfig.getInstance()
                    .getAppId(), recoveryListener);
            AppConfig.getInstance().getAppId();
        } catch (Throwable e) {
        }
    }

    /**
     * With errorCode still zero, onActivityResult maps this result to -32768.
     */
    public static void setResultUnknown() {
        purchaseResult = PurchaseResult.UNKNOWN;
    }

    /**
     * Restores the default result; with errorCode zero, onActivityResult then reports -9.
     */
    public static void setResultCanceled() {
        purchaseResult = PurchaseResult.RESULT_CANCELED;
    }

    /**
     * 購入の結果コード。
     */
    private enum PurchaseResult {
        /**
         * RESULT_CANCELED is the value after every reset; markResultOk and setResultUnknown move
         * it to the other two values.
         */
        RESULT_CANCELED, RESULT_OK, UNKNOWN,
    }

    /**
     * activity遷移をするためのhandler
     */
    private Handler startHandler = new Handler() {
        // Built with the no-argument Handler constructor, so it runs on the looper of the thread
        // that constructed the manager. The start methods block after posting, so they have to be
        // called from another thread, or the posted message could not run while they wait.
        @Override
        public final void handleMessage(Message msg) {
            Logger2.debug("mStartActivityHandler handleMessage()");
            // msg.what picks the screen: 0 and 1 the item list, 2 item details, 4 coin selection,
            // 5 coin charge by settlement type, 6 the terms, and 3, 7 and 8 the social-game
            // screens that purchaseStartSocialGame2 chooses by settlement type.
            int type = msg.what;
            Logger2.debug("startPurchaseActivity() type:" + type);
            Intent intent = new Intent();
            intent.putExtra("accessToken", accessToken);
            intent.putExtra("serviceId", AppConfig.getInstance().getServiceId());
            // The icon path defaults to iconDir as given; with a rootDir it becomes
            // rootDir/appId/iconDir/, adding slashes only where missing. Example: rootDir "/r",
            // app ID "a" and iconDir "img" give "/r/a/img/", and iconDir "/img/" gives the same.
            // resetPurchaseParams sets the field to "", so startsWith and endsWith never see null
            // after a reset.
            String iconDir = PurchaseManager.this.iconDir;
            if (rootDir != null) {
                iconDir = PurchaseManager.this.rootDir + "/" + AppConfig.getInstance().getAppId();
                if (PurchaseManager.this.iconDir.startsWith("/")) {
                    iconDir += PurchaseManager.this.iconDir;
                } else {
                    iconDir += "/" + PurchaseManager.this.iconDir;
                }
                if (!PurchaseManager.this.iconDir.endsWith("/")) {
                    iconDir += "/";
                }
            }
            intent.putExtra("iconDir", iconDir);
            intent.putExtra("appId", AppConfig.getInstance().getAppId());
            // Any orientation other than exactly "portrait", including null, sends false.
            if ("portrait".equals(orientation)) {
                intent.putExtra("isOrientationPortrait", true);
            } else {
                intent.putExtra("isOrientationPortrait", false);
            }
            try {
                switch (type) {
                case 6:
                    Logger2.debug("HANDLER_MSG_GGEE_PURCHASE_SHOW_TERMS");
                    intent.setClassName(context, "com.norratro.purchase.TermsActivity");
                    break;
                case 0:
                    Logger2.debug("HANDLER_MSG_GGEE_PURCHASE_START");
                    intent.setClassName(context, "com.norratro.purchase.ItemListActivity");
                    break;
                case 1:
                    Logger2.debug("HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_LIST");
                    intent.setClassName(context, "com.norratro.purchase.ItemListActivity");
                    intent.putExtra("itemListJson", itemListJson);
                    break;
                case 2:
                    Logger2.debug("HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_CODE");
                    intent.setClassName(context, "com.norratro.purchase.ItemInfoActivity");
                    intent.putExtra("itemCode", itemCode);
                    break;
                case 4:
                    Logger2.debug("HANDLER_MSG_GGEE_PURCHASE_START_COIN_SELECT");
                    intent.setClassName(context, "com.norratro.purchase.ChargeCoinActivity");
                    intent.putExtra("itemCode", itemCode);
                    intent.putExtra("coinBalance", coinBalance);
                    intent.putExtra("isChaegeCoinOnly", true);
                    break;
                case 5:
                    Logger2.debug("HANDLER_MSG_GGEE_PURCHASE_START_COIN_CHARGE mSettlementType:" + settlementType);
                    // Code "8" opens InAppBillingV3Activity, "D" its own screen and every other
                    // value the web purchase screen; settlementType must not be null here because
                    // equals is called on it.
                    if (settlementType.equals("8")) {
                        intent.setClassName(context, "com.norratro.purchase.InAppBillingV3Activity");
                    } else if (settlementType.equals("D")) {
                        intent.setClassName(context, "com.norratro.purchase.AmazonIAPV2Activity");
                    } else {
                        intent.setClassName(context, "com.norratro.purchase.WebPurchaseActivity");
                    }
                    intent.putExtra("coinId", coinId);
                    intent.putExtra("settlementType", settlementType);
                    intent.putExtra("isChaegeCoinOnly", true);
                    break;
                case 7:
                    Logger2.debug("HANDLER_MSG_GGEE_PURCHASE_START_SOCIAL_GAME_AMAZON");
                    intent.setClassName(context, "com.norratro.purchase.AmazonIAPV2Activity");
                    intent.putExtra("paymentId", paymentId);
                    intent.putExtra("coinId", coinId);
                    intent.putExtra("settlementType", settlementType);
                    intent.putExtra("appId", appId);
                    intent.putExtra("isSocial", true);
                    break;
                case 3:
                    Logger2.debug("HANDLER_MSG_GGEE_PURCHASE_START_SOCIAL_GAME");
                    intent.setClassName(context, "com.norratro.purchase.InAppBillingV3Activity");
                    intent.putExtra("paymentId", paymentId);
                    intent.putExtra("coinId", coinId);
                    intent.putExtra("settlementType", settlementType);
                    intent.putExtra("appId", appId);
                    intent.putExtra("isSocial", true);
                    break;
                case 8:
                    Logger2.debug("HANDLER_MSG_GGEE_PURCHASE_START_SOCIAL_GAME_ASIA_NON_MARKET_MYCARD");
                    intent.setClassName(context, "com.norratro.purchase.MyCardPurchaseActivity");
                    intent.putExtra("coinId", coinId);
                    intent.putExtra("appId", appId);
                    intent.putExtra("isSocial", true);
                    intent.putExtra("paymentId", paymentId);
                    intent.putExtra("settlementType", settlementType);
                    break;
                // Other message numbers leave the intent without a target class, yet it is still
                // passed to startActivityForResult below.
                default:
                    break;
                }
                // Every launch uses requestCode, which stays 0 until setRequestCode runs.
                activity.startActivityForResult(intent, requestCode);
                Logger2.info("startActivityForResult");
            } catch (Exception e) {
                Logger2.error("startPurchaseActivity e:" + e.toString());
                // The waiting start method is released with signal(false); lastResult then keeps
                // the -1 set by resetPurchaseParams, which becomes that method's return value.
                if (resultWaiter != null) {
                    resultWaiter.signal(false);
                }
            }
        }
    };

    /**
     * 背景画像を取得し、参照数を増やします。
     * 不要になったらreleaseBackground()を呼んでください。
     * @return 背景画像
     */
    public static BitmapDrawable acquireBackground() {
        // Hands out the shared background only while its bitmap is not recycled; otherwise null is
        // returned and the count is unchanged.
        BitmapDrawable bg = null;
        if ((backgroundDrawable != null) && (!backgroundDrawable.getBitmap().isRecycled())) {
            bg = backgroundDrawable;
            backgroundRefCount++;
            // Keeps the count at least 1 after a successful acquire, even if the increment
            // overflowed past Integer.MAX_VALUE.
            if (backgroundRefCount <= 0) {
                backgroundRefCount = 1;
            }
            Logger2.info("getPurchaseActivityBg() mPurchaseBgRefCnt:" + backgroundRefCount);
        }
        return bg;
    }

    /**
     * 取得した背景画像の破棄を行います。
     */
    public static void releaseBackground() {
        Logger2.info("recyclePurchaseActivityBg()");
        // Does nothing while no background is held.
        if (backgroundDrawable != null) {
            Bitmap bg = backgroundDrawable.getBitmap();
            // The bitmap is recycled and the shared reference dropped only when this is the last
            // or only holder. Example: two acquires leave the count at 2; the first release only
            // lowers it to 1, the second recycles the bitmap and lowers it to 0.
            if (1 >= backgroundRefCount) {
                if (!bg.isRecycled()) {
                    bg.recycle();
                    backgroundDrawable = null;
                    Logger2.info("recyclePurchaseActivityBg() RECYCLE DONE.");
                }
            }
            // The decrement is clamped at 0, so an extra release, or one after resetPurchaseParams
            // zeroed the count, cannot make it negative.
            backgroundRefCount--;
            if (backgroundRefCount < 0) {
                backgroundRefCount = 0;
            }
            Logger2.info("recyclePurchaseActivityBg() mPurchaseBgRefCnt:" + backgroundRefCount);
        }
    }

    /**
     * 購入プロセスに関連するパラメータのクリア
     */
    private void resetPurchaseParams() {
        // Called by every start and query method after checkRecovery, so each run begins from
        // blank fields; callers assign their arguments only after this call because it also clears
        // the static itemCode and paymentId.
        Logger2.debug("clearPurchaseParams()");
        accessToken = "";
        iconDir = "";
        itemListJson = "";
        itemCode = "";
        paymentId = "";
        purchaseResult = PurchaseResult.RESULT_CANCELED;
        errorCode = 0;
        lastResult = -1;
        coinId = -1;
        settlementType = "";
        appId = "";
        webApiOutput = null;
        chargeCoinOnly = false;
        // Made before a start method posts its screen, so a result that comes first is kept.
        resultWaiter = new Signal();
        // The shared background count is zeroed too, so an acquire after a reset starts again from
        // 1.
        backgroundRefCount = 0;
    }

    /**
     * Activityの復帰を待機する
     */
    private void waitForActivityResult() {
        Logger2.debug("waitActivityResult()");
        // Blocks the calling thread until onActivityResult signals true, or startHandler signals
        // false after a failed launch.
        Logger2.info("ret:" + resultWaiter.await());
        // Cleared right after waking, so an onActivityResult that arrives while no start method
        // waits finds null and signals nothing.
        resultWaiter = null;
        try {
            Logger2.info("mView.isShown:" + view.isShown());
            // When the view is not shown, the caller waits on a second signal that a daemon Timer
            // fires about 500 ms later, so control returns no sooner than that; exceptions here,
            // such as from a null view, are swallowed and the method simply returns.
            if (!activityDisplayed && !view.isShown()) {
                Logger2.info("Activicy is displayed wait");
                new Timer(true).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Logger2.info("Timer start");
                        if (argViewSignal != null) {
                            Logger2.info("timer mArgView.signal");
                            argViewSignal.signal(false);
                        }
                    }
                }, 500);
                Logger2.info("mArgView argument");
                // Created after the timer is scheduled; the timer checks for null before
                // signalling.
                argViewSignal = new Signal();
                argViewSignal.await();
                Logger2.info("mArgView wait end");
                argViewSignal = null;
            }
        } catch (Exception e) {
        }
    }

    /** ルートディレクトリのパス */
    String rootDir;

    /**
     * アイテムコードをセットし、アイテムの詳細画面を表示します。
     * @param accessToken アクセストークン
     * @param itemCode アイテムコード
     * @param iconDir アイコンディレクトリ
     * @return 購入結果のお知らせ結果
     */
    public final int purchaseStartSetItemCode2(String accessToken, String itemCode, String iconDir) {
        // Returns -5 when any argument is null or empty; otherwise the code onActivityResult
        // stored, or -1 if the launch failed.
        int ret = -5;
        Logger2.info("purchaseStartSetItemCode()");
        if (accessToken != null && 0 != accessToken.length()) {
            if (itemCode != null && 0 != itemCode.length()) {
                if (iconDir != null && 0 != iconDir.length()) {
                    // Recovery starts before the reset, and the arguments are stored only after
                    // it, because the reset clears accessToken, iconDir and the static itemCode.
                    checkRecovery(accessToken, false);
                    resetPurchaseParams();
                    this.accessToken = accessToken;
                    PurchaseManager.itemCode = itemCode;
                    this.iconDir = iconDir;
                    // Message 2 opens the item detail screen with the static itemCode; the call
                    // then blocks until that screen returns.
                    startHandler.sendEmptyMessage(2);
                    waitForActivityResult();
                    ret = lastResult;
                } else {
                    Logger2.debug("iconDir is empty.");
                }
            } else {
                Logger2.debug("itemList is empty.");
            }
        } else {
            Logger2.debug("accessToken is empty.");
        }
        return ret;
    }

    /**
     * 決済種別を指定してコインチャージ画面を表示します。
     * @param accessToken アクセストークン
     * @param purchaseOption 決済種別
     * @param coinId コインID
     * @return 購入結果のお知らせ結果
     */
    public final int purchaseStartCoinSelectOption(String accessToken, String purchaseOption, int coinId) {
        Logger2.debug("purchaseStartCoinSelect() purchaseOption:" + purchaseOption + " coinId:" + coinId);
        int ret = -5;
        // coinId is only checked to be non-negative; the settlement type is passed on unchanged
        // and picks the screen in startHandler case 5.
        if (accessToken != null && 0 != accessToken.length()
            && purchaseOption != null && 0 != purchaseOption.length() && 0 <= coinId) {
            checkRecovery(accessToken, false);
            resetPurchaseParams();
            // In a coin-only run an OK result returns 0 although no item code is set; see
            // onActivityResult.
            chargeCoinOnly = true;
            Logger2.debug("purchaseStartCoinSelect() mIsChargeCoinOnly:"+ chargeCoinOnly);
            this.accessToken = accessToken;
            settlementType = purchaseOption;
            this.coinId = coinId;
            startHandler.sendEmptyMessage(5);
            waitForActivityResult();
            ret = lastResult;
        } else {
            Logger2.debug("purchaseStartCoinSelect ret:"+ ret);
        }
        return ret;
    }

    /**
     * ユーザーのコイン残高を取得し、コイン選択画面を表示します。
     * @param accessToken アクセストークン
     * @param itemCode アイテムコード
     * @return 購入結果のお知らせ結果
     */
    public final int purchaseStartCoinSelect2(String accessToken, String itemCode) {
        Logger2.debug("purchaseStartCoinSelect() itemCode:" + itemCode);
        int ret = -5;
        if (accessToken != null && 0 != accessToken.length()
            && itemCode != null && 0 != itemCode.length()) {
            // The balance is fetched first and copied to a local because
            // purchaseGetUserCoinBalance2 runs its own reset and the reset below discards
            // webApiOutput; if that call fails the balance is empty and the screen still opens.
            String balance = purchaseGetUserCoinBalance2(accessToken) == 0 ? webApiOutput.coinBalance : "";
            checkRecovery(accessToken, false);
            resetPurchaseParams();
            chargeCoinOnly = true;
            Logger2.debug("purchaseStartCoinSelect() mIsChargeCoinOnly:"+ chargeCoinOnly);
            this.accessToken = accessToken;
            PurchaseManager.itemCode = itemCode;
            coinBalance = balance;
            startHandler.sendEmptyMessage(4);
            waitForActivityResult();
            ret = lastResult;
        } else {
            Logger2.debug("purchaseStartCoinSelect ret:"+ ret);
        }
        return ret;
    }

    /**
     * Holds the payload of the last successful query. Each query creates a fresh instance with
     * only its own field set, so getters return "" or 0 for the fields another query would fill.
     */
    private static class WebApiOutput {

        /**
         * webAPIの出力データ
         */
        public String output;

        /**
         * 購入ユーザーのコイン数。
         */
        public String coinBalance;

        /**
         * コインのステータス。
         */
        public int coinStatus;

        /**
         * 購入ID。
         */
        public String paymentId;
    }

    /**
     * アイテム購入の完了を通知します。
     * @param accessToken アクセストークン
     * @param itemCode アイテムコード
     * @param paymentId 購入ID
     * @return 購入結果
     */
    public final int purchaseCompleteItemPurchase(String accessToken, String itemCode, String paymentId) {
        int ret = -5;
        // Unlike the start methods, recovery and the reset run before the arguments are checked,
        // so even an invalid call clears the previous run's state and webApiOutput.
        checkRecovery(accessToken, false);
        resetPurchaseParams();
        if (accessToken != null && 0 != accessToken.length() && itemCode != null && 0 != itemCode.length() && paymentId != null && 0 != paymentId.length()) {
            ApiResponse apiRes = ApiClient.completeItemPurchase(context, accessToken, itemCode ,paymentId);
            // The return code comes from the API result alone; a failure while reading the payload
            // or tracking below is only logged and does not change it.
            ret = toReturnCode(apiRes);
            try {
                if (ApiResultCode.RESULT_OK == apiRes.getResultCode()) {
                    PurchaseItem item = ((ItemPurchaseResponse) apiRes.getPayload()).getPurchaseItem();
                    // Only a non-zero quantity is reported to TrackingManager, with the returned
                    // item code, the requested code, the settlement code looked up from the item's
                    // key, the quantity and the payment ID.
                    if (0 != item.getQuantity()) {
                        TrackingManager.trackPurchaseItem(item.getItemCode(),
                                itemCode,
                                PurchaseStorage.getSettlementCode(item.getSettlementKey()),
                                item.getQuantity(), paymentId);
                    }
                }
            } catch (Exception e) {
                Logger2.error("purchaseCompleteItemPurchase error", e);
            }
        }
        return ret;
    }

    /**
     * アイテムリストの取得
     * @param accessToken アクセストークン
     * @return 購入結果
     */
    public final int purchaseGetItemList2(String accessToken) {
        // Same pattern as the other query methods: -5 for a missing token, else the toReturnCode
        // value; on 0 the raw output is kept for getPurchaseWebAPIOutputBody2, and on failure
        // webApiOutput stays null after the reset.
        int ret = -5;
        checkRecovery(accessToken, false);
        resetPurchaseParams();
        if (accessToken != null && 0 != accessToken.length()) {
            ApiResponse apiRes = ApiClient.getItemList(context, accessToken);

            ret = toReturnCode(apiRes);
            if (ret == 0) {
                webApiOutput = new WebApiOutput();
                webApiOutput.output = apiRes.getOutput();
            }
        }
        Logger2.debug("purchaseGetItemList() ret:" + ret);
        return ret;
    }

    /**
     * アイテムinfoの取得
     * @param accessToken アクセストークン
     * @param itemCode アイテムコード
     * @return 購入結果
     */
    public final int purchaseGetItemInfo2(String accessToken, String itemCode) {
        int ret = -5;
        checkRecovery(accessToken, false);
        resetPurchaseParams();
        if (accessToken != null && 0 != accessToken.length() && itemCode != null && 0 != itemCode.length()) {
            ApiResponse apiRes = ApiClient.getItemInfo(context, accessToken, itemCode);

            ret = toReturnCode(apiRes);
            if (ret == 0) {
                webApiOutput = new WebApiOutput();
                webApiOutput.output = apiRes.getOutput();
                Logger2.debug("purchaseGetItemInfo() mWebAPIOutput.output:" + webApiOutput.output);
            }
        }
        Logger2.debug("purchaseGetItemInfo ret:" + ret);
        return ret;
    }

    /**
     * coinListの取得
     * @param accessToken アクセストークン
     * @param itemCode アイテムコード
     * @param amount 数量
     * @return 購入結果
     */
    public final int purchaseGetCoinList2(String accessToken, String itemCode, String amount) {
        int ret = -5;
        checkRecovery(accessToken, false);
        resetPurchaseParams();
        if (accessToken != null && 0 != accessToken.length() && itemCode != null && 0 != itemCode.length() && amount != null
            && 0 != amount.length()) {
            ApiResponse apiRes = ApiClient.getCoinList(context, accessToken, itemCode, amount);

            ret = toReturnCode(apiRes);
            if (ret == 0) {
                webApiOutput = new WebApiOutput();
                webApiOutput.output = apiRes.getOutput();
                Logger2.debug("purchaseGetCoinList() mWebAPIOutput.output:" + webApiOutput.output);
            }
        }
        Logger2.debug("purchaseGetCoinList() ret:" + ret);
        return ret;
    }

    /**
     * APIから取得した出力データを返す
     * @return 出力データ
     */
    public final String getOutput() {
        // Null and empty both come back as "".
        return output != null && output.length() != 0 ? output : "";
    }

    /**
     * webapiでユーザーのコイン値を取得
     * @param accessToken アクセストークン
     * @return 購入結果
     */
    public final int purchaseGetUserCoinBalance2(String accessToken) {
        int ret = -5;
        checkRecovery(accessToken, false);
        resetPurchaseParams();
        if (accessToken != null && 0 != accessToken.length()) {

            ApiResponse apiRes = ApiClient.getUserCoinBalance(context, accessToken);

            ret = toReturnCode(apiRes);
            if (ret == 0) {
                webApiOutput = new WebApiOutput();
                // Only coinBalance is set, so getPurchaseWebAPIOutputBody2 returns "" after this
                // call even when it succeeds.
                webApiOutput.coinBalance = ((ResponseData) apiRes.getPayload()).getCoinBalance();
                Logger2.debug("purchaseGetUserCoinBalance() mWebAPIOutput.coinBalance:"
                              + webApiOutput.coinBalance);
            }
        }
        Logger2.debug("purchaseGetUserCoinBalance() ret:" + ret);
        return ret;
    }

    /**
     * webapiの購入開始
     * @param accessToken アクセストークン
     * @param itemCode アイテムコード
     * @return 購入結果
     */
    public final int purchaseStartItemPurchase2(String accessToken, String itemCode) {
        int ret = -5;
        checkRecovery(accessToken, false);
        resetPurchaseParams();
        if (accessToken != null && 0 != accessToken.length() && itemCode != null
            && 0 != itemCode.length()) {
            ApiResponse apiRes = ApiClient.startItemPurchase(context, accessToken, itemCode);
            ret = toReturnCode(apiRes);
            if (ret == 0) {
                webApiOutput = new WebApiOutput();
                // After success getPurchaseWebAPIOutputCoinStatus2 returns this value; after a
                // failure it returns -1 because webApiOutput stays null.
                webApiOutput.coinStatus = ((CoinStatusResponse) apiRes.getPayload()).getCoinStatus();
                Logger2.debug("purchaseStartItemPurchase() mWebAPIOutput.coinStatus:"
                              + webApiOutput.coinStatus);
            }
        }
        Logger2.debug("purchaseStartItemPurchase() ret:" + ret);
        return ret;
    }

    /**
     * 決済種別の取得
     * @param accessToken アクセストークン
     * @return 購入結果
     */
    public final int purchaseGetPurchaseOption2(String accessToken) {
        int ret = -5;
        checkRecovery(accessToken, false);
        resetPurchaseParams();
        if (accessToken != null && 0 != accessToken.length()) {
            ApiResponse apiRes = ApiClient.getPurchaseOption(context, accessToken);

            ret = toReturnCode(apiRes);
            if (ret == 0) {
                webApiOutput = new WebApiOutput();
                webApiOutput.output = apiRes.getOutput();
                Logger2.debug("purchaseGetPurchaseOption() mWebAPIOutput.output:" + webApiOutput.output);
            }
        }
        Logger2.debug("purchaseGetPurchaseOption() ret:" + ret);
        return ret;
    }

    /**
     * paymentIdの取得
     * @param accessToken アクセストークン
     * @param itemCode アイテムコード
     * @return 購入結果
     */
    public final int purchaseGetPaymentId2(String accessToken, String itemCode) {
        int ret = -5;
        checkRecovery(accessToken, false);
        resetPurchaseParams();
        if (accessToken != null && 0 != accessToken.length() && itemCode != null
            && 0 != itemCode.length()) {
            ApiResponse apiRes = ApiClient.getPaymentId(context, accessToken, itemCode);

            ret = toReturnCode(apiRes);
            if (ret == 0) {
                webApiOutput = new WebApiOutput();
                // The reset above leaves the static paymentId empty; the fetched ID lives only
                // here and is read through getPurchaseWebAPIOutputPaymentId2.
                webApiOutput.paymentId = ((PaymentIdResponse) apiRes.getPayload()).getPaymentId();
                Logger2.debug("purchaseGetPaymentId() mWebAPIOutput.paymentId:" + webApiOutput.paymentId);
            }
        }
        Logger2.debug("purchaseGetPaymentId() ret:" + ret);
        return ret;
    }

    /**
     * リカバリーが必要な場合の購入IDが取得できるメソッド。
     * @return リカバリーが必要な場合の購入ID
     */
    public final String getRecoveryPurchaseId() {
        // recoveryInfo is set only by a successful fetchPurchaseInfo; before that the recovery
        // getters return "" and isRecoveryPending returns false.
        if (null != recoveryInfo) {
            return recoveryInfo.purchaseId;
        } else {
            return "";
        }
    }

    /**
     * リカバリーが必要な場合のaccessTokenが取得できるメソッド。
     * @return リカバリーが必要な場合のaccessToken
     */
    public final String getRecoveryAccessToken() {
        if (null != recoveryInfo) {
            return recoveryInfo.accessToken;
        } else {
            return "";
        }
    }

    /**
     * アプリIDをセットする
     * @param appId アプリID
     */
    public final void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * 購入CPにおいて、リカバリーが必要か否かを判断する。
     * @return リカバリー要否. trueはリカバリー要、falseはリカバリー不要
     */
    public final boolean isRecoveryPending() {
        if (null != recoveryInfo) {
            return recoveryInfo.pending;
        }
        return false;
    }

    /**
     * リカバリー要否の情報を取得します。
     * @param accessToken アクセストークン
     * @param purchaseCookie 購入クッキー
     * @return 結果コード
     */
    public final int fetchPurchaseInfo(String accessToken, String purchaseCookie) {
        // Calls neither checkRecovery nor resetPurchaseParams, so the current run's state and
        // webApiOutput are left untouched.
        int ret = 0;
        if (accessToken == null || 0 == accessToken.length() || purchaseCookie == null
            || 0 == purchaseCookie.length()) {
            ret = -5;
        } else {
            // The mapping below matches toReturnCode except that server error payloads are not
            // inspected and fall through to -1.
            ApiOutputResponse apiRes = ApiClient.getPurchaseInfo(context, accessToken,
                    purchaseCookie);
            switch (apiRes.getResultCode()) {
            case RESULT_OK:
                PurchaseInfo purchaseInfo = (PurchaseInfo) apiRes.getPayload();

                // The previous recovery info is replaced only on success; a failed call keeps it.
                recoveryInfo = new RecoveryInfo();
                recoveryInfo.pending = purchaseInfo.isRecoveryPending();
                recoveryInfo.accessToken = purchaseInfo.getAccessToken();
                recoveryInfo.purchaseId = purchaseInfo.getPurchaseId();

                ret = 0;
                break;
            case HTTP_CLIENT_ERROR:
                if (401 == apiRes.getHttpCode()) {
                    ret = -7;
                } else {
                    ret = -6;
                }
                break;
            case HTTP_SERVER_ERROR:
            case HTTP_OTHER_RESPONSE_CODE:
            case NETWORK_NOT_CONNECTED:
                ret = -6;
                break;
            case PARAMETER_ERROR:
                ret = -5;
                break;
            case ACCESS_TOKEN_ERROR:
                ret = -7;
                break;
            default:
                ret = -1;
                break;
            }
        }
        return ret;
    }

    /**
     * APIから出力データを取得し、getOutput()で返せるよう保持します。
     * @param accessToken アクセストークン
     * @param target 取得対象
     * @param extra 付加情報
     * @param type 0 または 1
     * @return 結果コード
     */
    public final int requestOutput(String accessToken, String target, String extra, int type) {
        int ret = 0;
        if (accessToken != null && 0 != accessToken.length() && target != null && 0 != target.length()
            && (type == 0 || 1 == type)) {
            // Cleared before the request, so a failed call leaves getOutput returning "".
            output = "";
            // type 1 passes true and type 0 false; any other type was already rejected with -5.
            ApiOutputResponse apiRes = ApiClient.requestOutput(context, accessToken, target, extra, 1 == type);
            switch (apiRes.getResultCode()) {
            case RESULT_OK:
                output = apiRes.getOutput();
                ret = 0;
                break;
            case HTTP_CLIENT_ERROR:
                if (401 == apiRes.getHttpCode()) {
                    ret = -7;
                } else {
                    ret = -6;
                }
                break;
            case HTTP_SERVER_ERROR:
            case HTTP_OTHER_RESPONSE_CODE:
            case NETWORK_NOT_CONNECTED:
                ret = -6;
                break;
            case PARAMETER_ERROR:
                ret = -5;
                break;
            case ACCESS_TOKEN_ERROR:
                ret = -7;
                break;
            default:
                ret = -1;
                break;
            }
        } else {
            ret = -5;
        }
        return ret;
    }

    /**
     * コールバックをセットする
     * @param callback コールバック
     */
    public final void setCallback(PurchaseCallback callback) {
        // This callback also receives recovery results through recoveryListener.
        this.callback = callback;
    }

    /**
     * Activity起動時のリクエストコードをセットする
     * @param requestCode リクエストコード
     */
    public final void setRequestCode(int requestCode) {
        // 引数に関わらず固定のリクエストコードを使用する
        this.requestCode = 65542;
    }

    /**
     * 利用規約の表示を行います。
     */
    public final void purchaseShowTerms2() {
        Logger2.debug("purchaseShowTerms()");
        // Recovery is started with an empty token; message 6 opens the terms screen and the call
        // blocks until it returns, with no result code given back.
        checkRecovery("", false);
        resetPurchaseParams();
        startHandler.sendEmptyMessage(6);
        waitForActivityResult();
    }

    /**
     * アクセストークンをキーにサーバーからショップ一覧を取得し、アイテム一覧を表示します。
     * @param accessToken アクセストークン
     * @param iconDir アイコンディレクトリ
     * @return 購入結果のお知らせ結果
     */
    public final int purchaseStart2(String accessToken, String iconDir) {
        int ret = -5;
        Logger2.info("purchaseStart()");
        // The token is checked before iconDir; only the first missing argument is logged, and
        // either case returns -5.
        if (accessToken != null && 0 != accessToken.length()) {
            if (iconDir != null && 0 != iconDir.length()) {
                checkRecovery(accessToken, false);
                resetPurchaseParams();
                this.accessToken = accessToken;
                this.iconDir = iconDir;
                Logger2.info("mIconDir=" + this.iconDir);
                // Message 0 opens the item list. itemCode stays empty after the reset, so unless
                // setItemCode is called before the screen reports success, onActivityResult
                // returns -9 instead of 0.
                startHandler.sendEmptyMessage(0);
                waitForActivityResult();
                ret = lastResult;
            } else {
                Logger2.info("iconDir is empty.");
            }
        } else {
            Logger2.info("accessToken is empty.");
        }
        return ret;
    }

    /**
     * 指定されたアイテムリストでアイテム一覧を表示します。
     * @param accessToken アクセストークン
     * @param itemListJson ショッピング画面で表示するアイテムのID
     * @param iconDir アイコンディレクトリ
     * @return 購入結果のお知らせ結果
     */
    public final int purchaseStartSetItemList2(String accessToken, String itemListJson, String iconDir) {
        int ret = -5;
        Logger2.info("purchaseStartSetItemList()");
        if (accessToken != null && 0 != accessToken.length()) {
            if (itemListJson != null && 0 != itemListJson.length()) {
                if (iconDir != null && 0 != iconDir.length()) {
                    checkRecovery(accessToken, false);
                    resetPurchaseParams();
                    this.accessToken = accessToken;
                    this.itemListJson = itemListJson;
                    this.iconDir = iconDir;
                    // Message 1 opens the same list screen as purchaseStart2 but passes
                    // itemListJson to it.
                    startHandler.sendEmptyMessage(1);
                    waitForActivityResult();
                    ret = lastResult;
                } else {
                    Logger2.debug("iconDir is empty.");
                }
            } else {
                Logger2.debug("itemList is empty.");
            }
        } else {
            Logger2.debug("accessToken is empty.");
        }
        return ret;
    }

    /**
     * ソーシャルゲーム向けの購入画面を起動します。
     * @param paymentId 購入CP連携時のID
     * @param coinId コインID
     * @param settlementType 決済種別
     * @param appId アプリID
     * @return 購入結果のお知らせ結果
     */
    public final int purchaseStartSocialGame2(String paymentId, int coinId, String settlementType, String appId) {
        Logger2.info("purchaseStartSocialGame()");
        // Cookies are cleared before the login cookie is read, and that cookie rather than an
        // access token is given to checkRecovery.
        CookieStore.clearCookies(context);
        String loginCookie = CookieStore.getCookie(context, KeyValueStore
                .getInstance().getServerUrl(2)
                + "game/", true, true);
        checkRecovery(loginCookie, true);

        // The reset runs after recovery starts and before the arguments are stored; settlementType
        // must not be null because equals is called on it below.
        resetPurchaseParams();
        PurchaseManager.paymentId = paymentId;
        this.coinId = coinId;
        this.settlementType = settlementType;
        this.appId = appId;
        // "D" posts message 7, "M" message 8, and every other type message 3.
        if (this.settlementType.equals("D")) {
            startHandler.sendEmptyMessage(7);
        } else if (this.settlementType.equals("M")) {
            startHandler.sendEmptyMessage(8);
        } else {
            startHandler.sendEmptyMessage(3);
        }
        // Returns without waiting on resultWaiter, so the value is normally the -1 set by the
        // reset; the outcome is computed later in onActivityResult.
        return lastResult;
    }

    /**
     * 購入Activityの終了時に結果を反映し、待機を解除します。
     * @param requestCode リクエストコード
     * @param data データ
     */
    public final void onActivityResult(int requestCode, Intent data) {
        Logger2.debug("mPurchaseResult=" + purchaseResult);
        Logger2.debug(String.format("mPurchaseErrorCode=0x%1$x", errorCode));
        // The outcome is taken from the static result and error code, not from requestCode or
        // data.
        if (purchaseResult == PurchaseResult.RESULT_OK) {
            // A successful item run needs an item code, and coin-only runs skip that check; an OK
            // result with chargeCoinOnly false and itemCode "" gives -9.
            if (!chargeCoinOnly && itemCode.length() == 0) {
                lastResult = -9;
            } else {
                lastResult = 0;
            }
        } else if (purchaseResult == PurchaseResult.UNKNOWN
            && errorCode == 0) {
            // UNKNOWN with no error code reports -32768.
            lastResult = -32768;
        } else if (errorCode == 0) {
            Logger2.debug("mError=GGEE_ERROR_CANCEL");
            lastResult = -9;
        } else if ((errorCode & ~0xffff) == 0x7FB00000) {
            Logger2.info("mError=GGEE_ERROR_BAD_ARGUMENT");
            lastResult = -5;
        } else if ((errorCode & ~0xffff) == 0x7FF00000) {
            Logger2.info("mError=GGEE_ERROR_NETWORK");
            lastResult = -6;
        } else if (errorCode == 0x7FE00006) {
            lastResult = -9;
        } else if (errorCode == 0x7FA00005) {
            lastResult = -9;
        } else {
            Logger2.info("mError=GGEE_ERROR_UNKWON");
            lastResult = -32768;
        }
        // Wakes the start method blocked in waitForActivityResult; when none is waiting the field
        // is null and the value stays in lastResult until the next reset.
        if (resultWaiter != null) {
            resultWaiter.signal(true);
        }
    }

    /**
     * webAPIの出力データを取得
     * @return 出力データ
     */
    public final String getPurchaseWebAPIOutputBody2() {
        String out = "";
        // Returns "" when no query has succeeded since the last reset, or when the last successful
        // one stored no output.
        if (null != webApiOutput && null != webApiOutput.output && 0 != webApiOutput.output.length()) {
            out = webApiOutput.output;
        }
        Logger2.debug("getPurchaseWebAPIOutputBody() ret:" + out);
        return out;
    }

    /**
     * webAPIから取得したユーザーのコイン残高を取得
     * @return String coinBalance
     */
    public final String getPurchaseWebAPIOutputCoinBalance2() {
        String out = "";
        if (null != webApiOutput && null != webApiOutput.coinBalance && 0 != webApiOutput.coinBalance.length()) {
            out = webApiOutput.coinBalance;
        }
        Logger2.debug("getPurchaseWebAPIOutputCoinBalance() ret:" + out);
        return out;
    }

    /**
     * webAPIから取得したコインのステータスを取得
     * @return webAPIから取得したコインのステータス
     */
    public final int getPurchaseWebAPIOutputCoinStatus2() {
        // -1 means no query has succeeded since the last reset; a success from a query other than
        // purchaseStartItemPurchase2 gives 0.
        int out = -1;
        if (null != webApiOutput) {
            out = webApiOutput.coinStatus;
        }
        Logger2.debug("getPurchaseWebAPIOutputCoinStatus() ret:" + out);
        return out;
    }

    /**
     * webAPIから取得したpaymentIdを取得
     * @return paymentId
     */
    public final String getPurchaseWebAPIOutputPaymentId2() {
        String out = "";
        if (null != webApiOutput && null != webApiOutput.paymentId && 0 != webApiOutput.paymentId.length()) {
            out = webApiOutput.paymentId;
        }
        Logger2.debug("getPurchaseWebAPIOutputPaymentId() ret:" + out);
        return out;
    }
}
