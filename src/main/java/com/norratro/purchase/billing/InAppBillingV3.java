/*
 * Runs one in-app purchase against a billing service and a backend API, and resends purchases
 * whose server confirmation did not finish. create or recoverPurchases builds an instance and
 * calls initialize, and setup then finishes asynchronously in SetupListener, which sets onInitDone
 * and reopens the static sCondJobs gate. A caller must then fill mGgeePurchase with
 * extractPurchaseData or extractSocialData before startInAppKeyFetch, which queues KeyFetchTask on
 * the single-thread executor; the billing result comes back through PurchaseFinishedHandler, which
 * queues RetryPurchaseTask to run registerPurchase. Between consumption and server confirmation,
 * each purchase is kept in an encrypted JSON map keyed by orderId in preferences, so
 * queryPurchases and processSavedPurchases can resend it under sLockRetry.
 */
package com.norratro.purchase.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.util.Base64;

import com.norratro.api.ApiClient;
import com.norratro.api.ApiResponse;
import com.norratro.api.ApiResultCode;
import com.norratro.api.ResponseData;
import com.norratro.purchase.PurchaseStorage;
import com.norratro.utils.CryptoUtil;
import com.norratro.utils.android.PrefStorage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppBillingV3
{
    /**
     * Static gate shared by every instance: initialize and KeyFetchTask.run wait on it and then
     * close it, while SetupListener and handleActivityResult open it again, so setup and purchase
     * jobs pass one at a time.
     */
    static final ConditionVariable         sCondJobs               = new ConditionVariable();

    /**
     * Static lock held by queryPurchases, processSavedPurchases and RetryPurchaseTask, so resends
     * and a live registration do not interleave over the stored records and the shared
     * mGgeePurchase.
     */
    static final ReentrantLock             sLockRetry              = new ReentrantLock();

    /**
     * Taken once at class load and passed with the current time to
     * PurchaseStorage.recordRecoveryTime by both recovery loops.
     */
    static final int                       sStartTimeSec           = (int) (System
                                                                            .currentTimeMillis());


    /**
     * One worker thread named by PurchaseThreadFactory; RecoverTask, KeyFetchTask and
     * RetryPurchaseTask run on it in the order they were submitted, so a task waits behind any
     * earlier one still running.
     */
    static final ExecutorService           sExecutorService        = Executors
                                                                           .newSingleThreadExecutor(new PurchaseThreadFactory());



    /**
     * Preference name, key and IV handed to PrefStorage for reading and writing the records map.
     */
    static final String                    REMOTE_STORAGE_NAME     = "VFvJhSPm20lRI";
    private static final String            REMOTE_STORAGE_KEY      = "V7f81xO9kmFHQXxuowi3ujlsadf43fjB";
    private static final String            REMOTE_STORAGE_IV       = "iBfYdbxDstm7FVmmUgL4EU";


    /**
     * Key given to CryptoUtil to encrypt and decrypt each record's originalJson.
     */
    private static final String            RECOVERY_KEY            = "YSWNUaBNW27wIBEaKIgqYDIyd6Z6YftY";
    private static final String            RECOVERY_JSON_TAG_ORIGIN    = "origin";
    private static final String            RECOVERY_JSON_TAG_TYPE = "type";
    private static final String            RECOVERY_JSON_TAG_SIGNATURE = "signature";
    /**
     * Holds the stored response code, which readSavedPurchases turns back into the purchase's
     * BillingResult2.
     */
    private static final String            RECOVERY_JSON_TAG_CONSUME = "consumme";
    /**
     * Holds a random filler value built in persistPurchase; readSavedPurchases does not read it.
     */
    private static final String            RECOVERY_JSON_TAG_UUID = "h2K84PKwuE9fM";

    /**
     * Public key passed to the BillingService constructor in initialize.
     */
    private static final String            GGEE_PUBLIC_KEY =
                                                             "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxDLoYV1Pzbr5sQ+Q+QvDA00t/Mox0qveWKTt8iWpA"
                                                                 + "fIJ32BdMorbNDD0NujJyTn97VzDQBX6aiAQV3IQ+HPTocKKoUWGMqjpK/VDWt4JIM/jkvKjwXeiFyxesw5UiXkzP"
                                                                 + "BwoyYvyOUG8dH1IIBn7338dwG/Mh3Ba6KAqnE8GR8NShvFaAiqMxGwT9hiRQvAnkrS7I/FMifasfGa1WP4tyId9pg"
                                                                 + "p2uX4UI2n4cDxRk4yaEh5Cs6fEdN0Tm9b8MWLRqJf5wErJ12ZTtVlOTkmv3gQNvRGbGa3xeiNHIgakhPu1YQNqQXs"
                                                                 + "6JLds5p21F7Vu64A/yP2ksVo34gRgWv167QIDAQAB";

    /**
     * Created by initialize and set to null by dispose.
     */
    BillingService                         mHelper;

    /**
     * Set true by SetupListener only when setup succeeds and cleared by dispose; the extract
     * methods return false while it is false.
     */
    boolean                                onInitDone              = false;

    /**
     * Set by an extract method when the coin id is positive; startInAppKeyFetch throws until it is
     * set.
     */
    private boolean                        onExtractDone           = false;

    /**
     * Set by startInAppKeyFetch; once set, a second start throws and both extract methods return
     * false, so each instance launches one purchase flow.
     */
    private boolean                        mIsFinishedPurchase     = false;


    Context                mContext;

    /**
     * Mutable purchase context: extract methods fill it, buildPayload and the recovery loops
     * overwrite it per purchase, and every API call reads its fields from it.
     */
    PurchaseInfo                           mGgeePurchase;

    /**
     * A null listener argument is replaced in initialize with NullBillingListener.getInstance().
     */
    PurchaseView                     mListener;

    ResultCallback                  mRecoveryListener;

    /**
     * Reset in initialize and set true whenever the server confirms a purchase or a recovery.
     */
    boolean                                isUpdateRecovery        = false;

    /**
     * Activity from startInAppKeyFetch, used by KeyFetchCallback to launch the purchase flow.
     */
    Activity                               mAct;

    /**
     * Receives the billing flow result and hands successful purchases to RetryPurchaseTask.
     */
    PurchaseFinishedListener        mPurchaseFinishedListener     = new PurchaseFinishedHandler(this);


    private InAppBillingV3()
    {
        // Opening the gate here means the wait in initialize on a new instance returns at once.
        sCondJobs.open();
    }


    /*******************************************************************************************************************
     * billing initialize
     * 
     * @param context
     *        Context
     * @param key
     *        Application id
     */
    private void initialize(Context context, String key, PurchaseView listener,
                            ResultCallback recoveryListener)
    {

        // Context and key are required; a null either way throws before any state changes.
        if (context == null || key == null)
        {
            throw new NullPointerException();
        }
        // Once setup has succeeded, calling initialize again on the same instance throws.
        if (onInitDone)
        {
            throw new IllegalStateException("already set up");
        }

        final ConditionVariable condJobs = sCondJobs;
        // Waits for the gate, then closes it; SetupListener opens it again whether setup succeeds
        // or fails.
        condJobs.block();
        condJobs.close();

        isUpdateRecovery = false;
        onExtractDone = false;

        // A new helper is created per initialize, bound to the given context.
        mHelper = new BillingService(context, GGEE_PUBLIC_KEY);
        mContext = context;


        mGgeePurchase = new PurchaseInfo();
        // The app id from initialize is set before any extract call, so the extract methods read
        // appId from the intent only if this value is null.
        mGgeePurchase.setAppId(key);

        // get purchase view
        if (listener != null)
        {
            mListener = listener;
        }
        else
        {
            mListener = NullBillingListener.getInstance();
        }

        // get result callback
        if (recoveryListener != null)
        {
            mRecoveryListener = recoveryListener;
        }
        else
        {
            mRecoveryListener = NullRecoveryListener.getInstance();
        }

        // Setup result arrives later in SetupListener.onSetupFinished; onInitDone stays false
        // until then.
        mHelper.startSetup(new SetupListener(this));
    }

    /**
     * 購入リフレッシュ サービス起動
     * 
     * @param context
     *        Context
     */

    public static void recoverAsync(Context context, String key, ResultCallback recoveryListener)
    {
        // Runs recoverPurchases on the purchase thread after any earlier queued task finishes.
        Runnable runleak = new RecoverTask(context, key, recoveryListener);
        sExecutorService.execute(runleak);
    }


    /**
     * Fallback when the payload parse with true throws NullPointerException: parses it again with
     * false and copies token, coin id, social flag, settlement type, item code and payment id into
     * mGgeePurchase.
     */
    private DeveloperPayload buildPayload(PurchaseInfo2 purchase)
    {
        DeveloperPayload payload = new DeveloperPayload(purchase.developerPayload, false);
        mGgeePurchase.setAccessToken(payload.getAccessToken());
        mGgeePurchase.parseCoinId(purchase.productId);
        mGgeePurchase.setSocialGame(payload.isSocialGame());
        mGgeePurchase.setSettlementType(payload.getSettlementType());
        mGgeePurchase.setItemCode(payload.getItemCode());
        mGgeePurchase.setPaymentId(payload.getPaymentId());


        return payload;
    }

    /*******************************************************************************************************************
     * IAB NEW INSTANCE CREATOR
     * 
     * @param context
     *        Context
     * @param appId
     *        Application id
     * @return InAppBillingV3 Instance
     */
    public static InAppBillingV3 create(Context context, String appId, PurchaseView listener)
    {
        // Returns before setup finishes, so onInitDone is still false; the caller must wait for
        // the listener before extracting data.
        InAppBillingV3 v3inst = new InAppBillingV3();
        v3inst.initialize(context, appId, listener, NullRecoveryListener.getInstance());
        return v3inst;
    }

    /**
     * Builds count characters, each picked by java.util.Random from the 62 letters and digits in
     * strTable; count 5 yields five such characters.
     */
    private static String randomString(int count)
    {

        String strTable =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        Random rand = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; i++)
        {
            sb.append(strTable.charAt(rand.nextInt(strTable.length())));
        }
        return sb.toString();
    }

    /*******************************************************************************************************************
     * Save the purchase into the recovery records
     */
    private void persistPurchase(PurchaseInfo2 purchase, BillingResult2 response)
    {

        // Loads the map or starts an empty one, stores type, Base64 NO_WRAP of the encrypted
        // originalJson, signature, response code and filler under orderId, then saves. Writing the
        // same orderId again replaces its entry, which is how registerPurchase upgrades a record
        // to RESULT_OK after consuming.
        if (purchase == null)
            return;
        JSONObject jMap = loadRecords();
        if (jMap == null)
        {
            jMap = new JSONObject();
        }
        JSONObject json = new JSONObject();
        String origin =
                Base64.encodeToString(CryptoUtil.encrypt(purchase.originalJson.getBytes(),
                                                        RECOVERY_KEY.getBytes()), Base64.NO_WRAP);
        try
        {

            json.put(RECOVERY_JSON_TAG_TYPE, purchase.type);
            json.put(RECOVERY_JSON_TAG_ORIGIN, origin);
            json.put(RECOVERY_JSON_TAG_SIGNATURE, purchase.signature);
            // Later read back as the purchase result; processSavedPurchases resends a completion
            // for RESULT_OK and a consume error report for any other code.
            json.put(RECOVERY_JSON_TAG_CONSUME, response.getResponseCode());
            json.put(RECOVERY_JSON_TAG_UUID,
                                "86sV" + randomString(5) + "I5ronsYGc" + randomString(5));

            // If a put throws, the entry is left out but the map is still saved below.
            jMap.put(purchase.orderId, json);
        }
        catch (JSONException e)
        {

        }
        saveRecords(jMap);
    }

    private void saveRecords(JSONObject jMap)
    {
        // A null map stores an empty string, which loadRecords reads as no records.
        if (jMap == null)
        {
            PrefStorage.putString(mContext, REMOTE_STORAGE_NAME, "", REMOTE_STORAGE_KEY,
                                              REMOTE_STORAGE_IV);
        }
        else
        {
            PrefStorage.putString(mContext, REMOTE_STORAGE_NAME, jMap.toString(),
                                              REMOTE_STORAGE_KEY, REMOTE_STORAGE_IV);
        }
    }


    /*******************************************************************************************************************
     * PURCHASE BEFORE PROCESS
     * 
     * @param purchase
     *        Purchase information result from IAB
     */
    boolean registerPurchase(PurchaseInfo2 purchase,
                                     boolean isChargeCoinOnly,
                                     boolean isSocialGame,
                                     boolean isRetryPurchase)
    {
        // Registers the purchase with the server, and only on success records it, consumes it and
        // hands the outcome to processPurchaseResult, whose return value becomes this method's
        // result.
        boolean isRegSucess = false;

        int error = -1;

        // Stays null only if the server registration fails, in which case it is not used.
        BillingResult iabResult = null;
        {

            Object[] requestArgs = {this, purchase};
            PurchaseInfo gpInfo = getGgeePurchase();
            String accessToken;

            // Social purchases authenticate with the session key, others with the access token.
            if (gpInfo.isSocialGame())
            {
                accessToken = gpInfo.getSessionKey();
            }
            else
            {
                accessToken = gpInfo.getAccessToken();

            }
            ApiResponse ares =
                    ApiClient.registerPurchaseInfo(getContext(),
                                                     accessToken,
                                                     purchase.token,
                                                     gpInfo.getItemCode(),
                                                     purchase.orderId,
                                                     purchase.originalJson,
                                                     purchase.signature,
                                                     gpInfo.getAppId(),
                                                     gpInfo.isSocialGame());

            if (ares == null)
            {
                // A missing response shows the other-error dialog here and then the
                // communication-error dialog at the check below.
                BillingLog.reportNoResponse();
                getListener().showDialog(ErrorDialogId.DIALOG_ID_OTHER_ERROR);
                error = -1;
            }

            else
            {
                if (ApiResultCode.RESULT_OK == ares.getResultCode())
                {
                    error = 0;
                }
                else
                {
                    PaymentProcessor.handleApiError(this, ares,
                                                                     "runV3PurchaseRegistPurchaseInfo");
                    error = -1;
                }
            }
        }

        if (error != 0)
        {
            // On registration failure the purchase is neither recorded nor consumed here and the
            // method returns false.
            mListener.showDialog(ErrorDialogId.DIALOG_ID_COMMNICATION_ERROR);
        }
        else
        {
            BillingResult2 response = BillingResult2.RESULT_OK;

            // Recording before consuming keeps an entry for processSavedPurchases to resend if the
            // server step never completes after consumption.
            recordPurchase(purchase);
            iabResult =
                    new BillingResult(BillingRequest.CONSUME_PURCHASE,
                                                       BillingResult2.RESULT_OK, "");
            try
            {
                this.mHelper.consume(purchase);

                // Rewrites the entry with RESULT_OK so a later resend takes the completion path.
                persistPurchase(purchase, BillingResult2.RESULT_OK);
            }
            catch (PurchaseException e)
            {
                // A failed consume supplies the response that sends processPurchaseResult into its
                // failure branch.
                iabResult = e.getErrorInfo();
                response = iabResult.getResponse();

                if (!isRetryPurchase)
                {
                    BillingLog.reportError(iabResult.getMessage());
                }

                // The entry is dropped because the purchase was not consumed;
                // processPurchaseResult still reports the error.
                removePurchaseRecord(purchase);
            }
            isRegSucess =
                    processPurchaseResult(purchase, response, iabResult,
                                                           isChargeCoinOnly, isSocialGame,
                                                           isRetryPurchase);

        }

        return isRegSucess;
    }

    /**
     * Reports the purchase result to the server.
     * 
     * @param purchase
     *        purchase information
     * @param response
     *        response code
     * @param iabResult
     *        iabResult, may be null
     * @param chargeCoinOnly
     *        true for a coin-only purchase
     * @param isSocialGame
     *        true for a social game purchase
     * @param isRetryPurchase
     *        true when the purchase is retried
     */
    private boolean processPurchaseResult(PurchaseInfo2 purchase, BillingResult2 response,
                                          BillingResult iabResult, boolean chargeCoinOnly,
                                          boolean isSocialGame, boolean isRetryPurchase)
    {
        // Success path: confirms the purchase with one of three server calls (social, coin-only,
        // item), and on confirmation removes the record, marks recovery updated, stores the
        // purchase time and shows the message. Failure path: reports the failed consume to the
        // server and shows the all-finish dialog. Returns true only when confirmation succeeds.
        boolean isPurchaseProcessSuccess = false;

        // purchase succes
        if (response.isSuccess())
        {
            int error = -1;

            String paymentId = "";
            if (isSocialGame)
            {
                // SOCIAL GAME PROCESS
                Object[] requestArgs = {this, purchase};
                PurchaseInfo gpInfo = getGgeePurchase();
                // Social completion takes the session key and no access token.
                ApiResponse ares =
                        ApiClient.completeSocialPurchase(getContext(),
                                                         gpInfo.getAppId(),
                                                         gpInfo.getCoinId(),
                                                         gpInfo.getItemCode(),
                                                         purchase.orderId,
                                                         purchase.originalJson,
                                                         purchase.signature,
                                                         purchase.token,
                                                         gpInfo.getSessionKey());

                if (ApiResultCode.RESULT_OK == ares.getResultCode())
                {
                    error = 0;
                }
                else
                {
                    error = -1;
                }
            }
            else
            {

                // is charge coin only purchase
                if (chargeCoinOnly)
                {
                    // COIN CHARGE PURCHASE PROCESS
                    Object[] requestArgs = {this, purchase};

                    PurchaseInfo gpInfo = getGgeePurchase();
                    // Coin-only completion sends no settlement type or payment id.
                    ApiResponse ares =
                            ApiClient.completeCoinPurchase(getContext(),
                                                             gpInfo.getAccessToken(),
                                                             gpInfo.getCoinId(),
                                                             gpInfo.getItemCode(),
                                                             purchase.orderId,
                                                             purchase.originalJson,
                                                             purchase.signature,
                                                             purchase.token,
                                                             isRetryPurchase);

                    if (ares == null)
                    {
                        BillingLog.reportNoResponse();
                        getListener().showDialog(ErrorDialogId.DIALOG_ID_OTHER_ERROR);
                        error = -1;
                    }
                    else
                    {
                        if (ApiResultCode.RESULT_OK == ares.getResultCode())
                        {
                            error = 0;
                        }
                        else
                        {
                            PaymentProcessor.handleApiError(this, ares,
                                                                             "runV3PurchaseCoinPurchaseComplete");
                            error = -1;
                        }
                    }
                }

                else
                {
                    // ITEM PURCHASE PROCESS
                    Object[] requestArgs = {this, purchase, isRetryPurchase};

                    PurchaseInfo gpInfo = getGgeePurchase();
                    // Item completion adds settlement type and payment id to the coin call's
                    // fields.
                    ApiResponse ares =
                            ApiClient.completeItemPurchase(getContext(),
                                                             gpInfo.getAccessToken(),
                                                             gpInfo.getSettlementType(),
                                                             gpInfo.getCoinId(),
                                                             gpInfo.getPaymentId(),
                                                             gpInfo.getItemCode(),
                                                             purchase.orderId,
                                                             purchase.originalJson,
                                                             purchase.signature,
                                                             purchase.token,
                                                             isRetryPurchase);

                    if (ares == null)
                    {
                        BillingLog.reportNoResponse();
                        getListener().showDialog(ErrorDialogId.DIALOG_ID_OTHER_ERROR);
                        error = -1;
                    }

                    else
                    {
                        if (ApiResultCode.RESULT_OK == ares.getResultCode())
                        {
                            error = 0;
                        }
                        else
                        {
                            PaymentProcessor.handleApiError(this, ares,
                                                                             "runV3PurchaseRegistPurchaseInfo");
                            error = -1;
                        }
                    }
                }

                // Social purchases leave paymentId empty for showMessage.
                paymentId = mGgeePurchase.getPaymentId();
            }

            if (0 == error)
            {
                isPurchaseProcessSuccess = true;

                // Removed only after the server confirms, so an unconfirmed purchase stays stored
                // for a resend.
                this.removePurchaseRecord(purchase);

                String forword = "";

                // Only item purchases fetch the forward value; a non-OK response leaves it empty.
                if (!chargeCoinOnly && !isSocialGame)
                {

                    Object[] requestArgs = {this};
                    PurchaseInfo gpInfo = getGgeePurchase();
                    ApiResponse ares = ApiClient.fetchForward(getContext(), gpInfo.getAccessToken());

                    if (ApiResultCode.RESULT_OK == ares.getResultCode())
                    {
                        ResponseData apiResult = (ResponseData) ares.getPayload();
                        forword = apiResult.getForward();
                    }

                }
                this.isUpdateRecovery = true;
                // Stores the purchase time through PurchaseStorage.
                PurchaseStorage.recordPurchaseTime(mContext, (int) purchase.purchaseTime);
                mListener.showMessage(forword, paymentId);
            }
            else
            {
                // Confirmation failed: the stored entry is kept, so processSavedPurchases can
                // resend it.
                mListener.showDialog(ErrorDialogId.DIALOG_ID_CONNECTION_ERROR);
            }
        }

        // purchase Fail
        else
        {
            Object[] requestArgs = {this, purchase, response};

            PurchaseInfo gpInfo = getGgeePurchase();
            String accessToken ;

            if (gpInfo.isSocialGame())
            {
                accessToken = gpInfo.getSessionKey();
                Object[] tokenArgs = {accessToken};
            }
            else
            {
                accessToken = gpInfo.getAccessToken();
                Object[] tokenArgs = {accessToken};

            }
            // Sends the failed consume's response code with the purchase data, using the same
            // token choice as registration.
            ApiResponse ares =
                    ApiClient.sendConsumeError(getContext(),
                                                     accessToken,
                                                     purchase.token,
                                                     gpInfo.getItemCode(),
                                                     purchase.orderId,
                                                     purchase.originalJson,
                                                     purchase.signature,
                                                     response.getResponseCode(),
                                                     gpInfo.getAppId(),
                                                     gpInfo.isSocialGame());
            boolean isSendSucces = false;
            if (ares == null)
            {
                BillingLog.reportNoResponse();
                getListener().showDialog(ErrorDialogId.DIALOG_ID_OTHER_ERROR);
            }

            else
            {
                if (ApiResultCode.RESULT_OK == ares.getResultCode())
                {
                    isSendSucces = true;
                }
                else
                {
                    PaymentProcessor.handleApiError(this, ares,
                                                                     "runV3PurchaseConsumePurchaseError");
                }
            }

            // The entry is removed only if the server accepted the error report; otherwise it
            // stays for a resend.
            if (isSendSucces)
            {
                this.removePurchaseRecord(purchase);
            }

            // Retries skip logging, so one failure is logged once even when resent.
            if (!isRetryPurchase)
            {
                if (iabResult != null)
                {
                    BillingLog.reportError(iabResult.getMessage());
                }
            }


            // Shown even when the server rejected the error report.
            mListener.showDialog(ErrorDialogId.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
            isPurchaseProcessSuccess = false;
        }

        return isPurchaseProcessSuccess;
    }


    /*******************************************************************************************************************
     * PURCHASE AFTER PROCESS
     * 
     * @param purchase
     *        Purchase information result from IAB
     */

    private void completePurchase(PurchaseInfo2 purchase)
    {

        // Recovery completion for purchases whose payload needed the buildPayload fallback: social
        // or item recovery call, and on success the record is removed, recovery marked updated and
        // the purchase time stored. On failure the record stays and nothing is returned to the
        // caller.
        int error = -1;

        if (mGgeePurchase.isSocialGame())
        {

            Object[] requestArgs = {this, purchase};
            PurchaseInfo gpInfo = getGgeePurchase();
            ApiResponse ares =
                    ApiClient.completeSocialRecovery(getContext(),
                                                     gpInfo.getAppId(),
                                                     gpInfo.getCoinId(),
                                                     gpInfo.getItemCode(),
                                                     purchase.orderId,
                                                     purchase.originalJson,
                                                     purchase.signature,
                                                     gpInfo.getSessionKey());

            if (ApiResultCode.RESULT_OK == ares.getResultCode())
            {
                error = 0;
            }
            else
            {
                error = -1;
            }
        }
        else
        {
            Object[] requestArgs = {this, purchase};

            PurchaseInfo gpInfo = getGgeePurchase();
            ApiResponse ares =
                    ApiClient.completeItemRecovery(getContext(),
                                                     gpInfo.getAccessToken(),
                                                     gpInfo.getSettlementType(),
                                                     gpInfo.getCoinId(),
                                                     gpInfo.getPaymentId(),
                                                     gpInfo.getItemCode(),
                                                     purchase.orderId,
                                                     purchase.originalJson,
                                                     purchase.signature, true);

            if (ares == null)
            {
                BillingLog.reportNoResponse();
                getListener().showDialog(ErrorDialogId.DIALOG_ID_OTHER_ERROR);
                error = -1;
            }
            else
            {
                if (ApiResultCode.RESULT_OK == ares.getResultCode())
                {
                    error = 0;
                }
                else
                {
                    PaymentProcessor.handleApiError(this, ares,
                                                                     "runPurchaseRegistPurchaseInfo");
                    error = -1;
                }
            }
        }

        if (error == 0)
        {

            // Only a confirmed recovery removes the record and updates recovery state.
            this.removePurchaseRecord(purchase);
            isUpdateRecovery = true;
            PurchaseStorage.recordPurchaseTime(mContext, (int) purchase.purchaseTime);
        }


    }

    /*******************************************************************************************************************
     * Create an instance that recovers unfinished purchases
     * 
     * @param listener
     *        recovery listener
     */

    static synchronized void recoverPurchases(Context context, String appId,
                                              ResultCallback listener)
    {
        // Synchronized on the class, so two recoveries do not set up at once;
        // BillingSupportListener becomes the view for this instance. Any exception during setup is
        // swallowed, so the caller gets no error from here.
        try
        {
            InAppBillingV3 v3inst = new InAppBillingV3();
            v3inst.initialize(context, appId,
                                               new BillingSupportListener(v3inst, v3inst),
                                               listener);
          
        }
        catch (Exception e)
        {
        }

    }


    private void recordPurchase(PurchaseInfo2 purchase)
    {
        // Persists with the purchase's own result, before consumption rewrites it to RESULT_OK.
        persistPurchase(purchase, purchase.result);
    }

    private void removePurchaseRecord(PurchaseInfo2 purchase)
    {
        // A null purchase or an empty store leaves everything unchanged.
        if (purchase != null)
        {
            JSONObject jMap = loadRecords();
            if (jMap != null)
            {
                jMap.remove(purchase.orderId);
                saveRecords(jMap);
            }
        }
    }

    /*******************************************************************************************************************
     * get developerPayload of request obj of the IAB
     * 
     * @return developerPayload
     */
    final String getDeveloperPayload()
    {
        // Rebuilt from mGgeePurchase on each call; PurchaseFinishedHandler compares it with the
        // payload returned by billing, so mGgeePurchase must not change between launch and result.
        return new DeveloperPayload(mGgeePurchase, true).getPayload();
    }

    /*******************************************************************************************************************
     * Register unfinished purchases held by IAB
     */
    final synchronized void queryPurchases()
    {
        // Resends purchases the billing service still reports as owned; a null inventory or a
        // query exception returns without doing anything.
        PurchaseRegistry purchaseRegistry = null;

        try
        {
            purchaseRegistry = mHelper.queryInventory();
            if (purchaseRegistry == null)
            {
                return;
            }
        }
        catch (PurchaseException e)
        {

            return;
        }

        final List<PurchaseInfo2> purchaseList = purchaseRegistry.getPurchaseList();

        if (!purchaseList.isEmpty())
        {
           
            // Recovery time is recorded only when at least one purchase is found.
            PurchaseStorage.recordRecoveryTime(mContext, sStartTimeSec, System.currentTimeMillis());
        }
        final ReentrantLock lockRetry = sLockRetry;
        // Held for the whole loop, so a RetryPurchaseTask waits until every listed purchase is
        // handled.
        lockRetry.lock();
        try
        {

            for (PurchaseInfo2 purchase : purchaseList)
            {
                DeveloperPayload payload;
                try
                {
                    payload = new DeveloperPayload(purchase.developerPayload, true);
                }
                catch (NullPointerException nex)
                {
                    // Fallback payload: the purchase is recorded, consumed, marked RESULT_OK and
                    // finished through completePurchase instead of registerPurchase.
                    payload = this.buildPayload(purchase);

                    recordPurchase(purchase);
                    try
                    {
                        this.mHelper.consume(purchase);

                        persistPurchase(purchase, BillingResult2.RESULT_OK);
                    }
                    catch (PurchaseException pe)
                    {

                        // Consume failed, so its record is dropped and the purchase is skipped.
                        removePurchaseRecord(purchase);
                        continue;
                    }
                    completePurchase(purchase);
                    continue;
                }

                this.mGgeePurchase.setAccessToken(payload.getAccessToken());
                this.mGgeePurchase.parseCoinId(purchase.productId);
                this.mGgeePurchase.setSocialGame(payload.isSocialGame());
                this.mGgeePurchase.setSettlementType(payload.getSettlementType());
                // Passes true for coin-only and true for retry, so every purchase parsed here uses
                // the coin completion call and is not logged on failure.
                registerPurchase(purchase, true, mGgeePurchase.isSocialGame(), true);
            }
        }
        finally
        {
            lockRetry.unlock();
        }
    }

    /*******************************************************************************************************************
     * Re-send saved purchase records to the server
     */
    final synchronized void processSavedPurchases()
    {
        // Resends every stored record under sLockRetry, using the stored response code as the
        // outcome.
        final ReentrantLock lockRetry = sLockRetry;

        lockRetry.lock();
        try
        {

            List<PurchaseInfo2> purchaseList = readSavedPurchases();
            if (purchaseList == null)
                return;
            if (!purchaseList.isEmpty())
            {

                PurchaseStorage.recordRecoveryTime(mContext, sStartTimeSec, System.currentTimeMillis());
            }

            for (PurchaseInfo2 purchase : purchaseList)
            {
                DeveloperPayload payload;
                try
                {
                    payload = new DeveloperPayload(purchase.developerPayload, true);
                }
                catch (NullPointerException nex)
                {
                    // Fallback payload goes through completePurchase; no consume happens here
                    // because stored records were already handled by the billing service.
                    payload = this.buildPayload(purchase);
                    completePurchase(purchase);
                    continue;
                }

                this.mGgeePurchase.setAccessToken(payload.getAccessToken());
                this.mGgeePurchase.parseCoinId(purchase.productId);
                this.mGgeePurchase.setSocialGame(payload.isSocialGame());
                this.mGgeePurchase.setSettlementType(payload.getSettlementType());
                // iabResult is null here, so a failure branch logs nothing; coin-only and retry
                // are both true.
                processPurchaseResult(purchase, purchase.result, null, true,
                                                       payload.isSocialGame(), true);
            }

        }
        finally
        {
            lockRetry.unlock();
        }

    }

    /*******************************************************************************************************************
     * Load data from Storage and convert into JSONObject
     * 
     * @return RecoverDatas
     */
    private JSONObject loadRecords()
    {

        // Returns null when the stored text does not parse as JSON; callers treat that as no
        // records.
        JSONObject jMap = null;
        String json = "";
        json = PrefStorage.getString(mContext, REMOTE_STORAGE_NAME, REMOTE_STORAGE_KEY, REMOTE_STORAGE_IV);
        if (json != "")
        {
            try
            {
                jMap = new JSONObject(json);
            }
            catch (JSONException e)
            {

            }
        }
        return jMap;
    }


    private List readSavedPurchases()
    {
        // Decodes each entry: Base64, decrypt with RECOVERY_KEY, UTF-8, then rebuilds the purchase
        // and sets its result from the stored code. An entry with a missing tag or bad encoding is
        // skipped, so one broken entry does not stop the rest; with no store the list is empty.
        List<PurchaseInfo2> purchaseList = new ArrayList<PurchaseInfo2>();

        JSONObject jMap = loadRecords();

        if (jMap != null)
        {
            for (Iterator<String> it = jMap.keys(); it.hasNext();)
            {
                try
                {
                    JSONObject json = jMap.getJSONObject(it.next());

                    byte[] org = Base64.decode(json.getString(RECOVERY_JSON_TAG_ORIGIN),
                                                            Base64.NO_WRAP);
                    String originalJson =
                            new String(CryptoUtil.decrypt(org, RECOVERY_KEY.getBytes()),
                                                            "UTF-8");
                    PurchaseInfo2 purchase =
                            new PurchaseInfo2(json.getString(RECOVERY_JSON_TAG_TYPE),
                                                               originalJson,
                                                               json.getString(RECOVERY_JSON_TAG_SIGNATURE));
                    BillingResult2 result =
                            BillingResult2.fromResponseCode(json.getInt(RECOVERY_JSON_TAG_CONSUME));

                    purchase.setResult(result);


                    purchaseList.add(purchase);
                }
                catch (JSONException e)
                {
                }
                catch (UnsupportedEncodingException e)
                {
                }
            }
        }

        return purchaseList;
    }

    /*******************************************************************************************************************
     * GGEE INFORMATION GETTER
     * 
     * @return PurchaseInfo
     */

    final PurchaseInfo getGgeePurchase()
    {
        // Returns the shared object itself, so callers' changes affect this instance.
        return mGgeePurchase;
    }

    /*******************************************************************************************************************
     * LAUNCH IAB BILLING SYSTEM for APP KEY
     * 
     * @param act
     *        Avtivity
     */
    public final void startInAppKeyFetch(Activity act)
    {
        // Checks run in order: data extracted, activity given, not already started; the started
        // flag is set only after all pass.
        if (!this.onExtractDone)
        {

            throw new IllegalStateException();
        }
        if (act == null)
        {

            throw new NullPointerException();
        }
        if (this.mIsFinishedPurchase)
        {
            throw new IllegalStateException();
        }
        this.mIsFinishedPurchase = true;
        mAct = act;

        // Network and key work run on the purchase thread; the launch is posted back to the main
        // thread by KeyFetchTask.
        sExecutorService.execute(new KeyFetchTask(this, this));


    }

    /*******************************************************************************************************************
     * Pass an activity result to the IAB helper
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     * @return isHandle
     */

    public final synchronized boolean handleActivityResult(int requestCode, int resultCode,
                                                           Intent data)
    {
        // Forwards to the helper, then opens the gate KeyFetchTask closed, so the next queued job
        // can pass.
        boolean isHandle = this.mHelper.handleActivityResult(requestCode, resultCode, data);

        sCondJobs.open();
        return isHandle;
    }

    /*******************************************************************************************************************
     * EXTRACT GGEE INFORMATION
     * 
     * @param Intent
     *        intent
     */

    public final boolean extractPurchaseData(Intent intent)
    {
        // Accepted only after setup succeeded and before a purchase was started.
        if (!this.onInitDone || this.mIsFinishedPurchase)
        {

            return false;
        }

        mGgeePurchase.setAccessToken(intent.getStringExtra("accessToken"));
        mGgeePurchase.setSettlementType(intent.getStringExtra("settlementType"));
        // A missing coinId defaults to -1, which makes this method return false.
        mGgeePurchase.setCoinId(intent.getIntExtra("coinId", -1));
        mGgeePurchase.setChargeCoinOnly(intent.getBooleanExtra("isChaegeCoinOnly", false));
        mGgeePurchase.setItemId(intent.getIntExtra("itemId", -1));
        mGgeePurchase.setSocialGame(false);
        mGgeePurchase.setItemCoinQuantity(intent.getStringExtra("itemCoinQuantity"));
        mGgeePurchase.setCoinQuantity(intent.getStringExtra("coinQuantity"));

        if (mGgeePurchase.getAppId() == null)
        {
            mGgeePurchase.setAppId(intent.getStringExtra("appId"));
        }

        if (mGgeePurchase.isChargeCoinOnly())
        {
            // Coin-only purchases store the literal text "null" as item code.
            mGgeePurchase.setItemCode("null");
        }
        else
        {
            mGgeePurchase.setItemCode(intent.getStringExtra("itemCode"));
        }

        // Success depends only on the coin id: 0 or a missing extra returns false and leaves
        // onExtractDone unset, so startInAppKeyFetch would throw.
        if (mGgeePurchase.getCoinId() > 0)
        {
            onExtractDone = true;
            return true;
        }
        return false;
    }

    /*******************************************************************************************************************
     * EXTRACT GGEE INFORMATION
     * 
     * @param Intent
     *        intent
     * @param sessionKey
     *        session Key
     */

    public final boolean extractSocialData(Intent intent, String sessionKey)
    {
        if (!this.onInitDone || this.mIsFinishedPurchase)
        {

            return false;
        }

        // Same coin id rule as extractPurchaseData; social data adds payment id and the session
        // key.
        mGgeePurchase.setCoinId(intent.getIntExtra("coinId", -1));
        mGgeePurchase.setPaymentId(intent.getStringExtra("paymentId"));
        mGgeePurchase.setSettlementType(intent.getStringExtra("settlementType"));

        if (mGgeePurchase.getAppId() == null)
        {
            mGgeePurchase.setAppId(intent.getStringExtra("appId"));
        }

        // Social purchases store the literal text "null" as access token and use the session key
        // as their token instead.
        mGgeePurchase.setAccessToken("null");
        mGgeePurchase.setSessionKey(sessionKey);
        mGgeePurchase.setSocialGame(true);

        if (mGgeePurchase.getCoinId() > 0)
        {
            onExtractDone = true;
            return true;
        }
        return false;
    }

    /*******************************************************************************************************************
     * mContext GETTER
     * 
     * @return Context
     */

    final Context getContext()
    {
        return mContext;
    }

    /*******************************************************************************************************************
     * Listener GETTER
     * 
     * @return PurchaseView
     */
    final PurchaseView getListener()
    {
        return mListener;
    }

    /*******************************************************************************************************************
     * IAB billing DISPOSE
     */
    public final void dispose()
    {

        try
        {
            // Cleared first so the extract methods refuse work even if the helper dispose below
            // throws.
            this.onInitDone = false;

            if (mHelper != null)
            {
                // If this throws, the exception is dropped and mHelper keeps its reference.
                mHelper.dispose();
            }
            mHelper = null;
        }
        catch (RuntimeException re)
        {

        }
    }

    /*******************************************************************************************************************
     * IAB toString
     */
    @Override
    public final String toString()
    {
        return "InAppBillingV3 [mHelper=" + this.mHelper + ", onInitDone=" + this.onInitDone
                + ", onExtractDone=" + this.onExtractDone + ", mContext=" + this.mContext
                + ", mGgeePurchase=" + this.mGgeePurchase + ", mListener=" + this.mListener
                + ", mRecoveryListener=" + this.mRecoveryListener + ", isUpdateRecovery="
                + this.isUpdateRecovery + ", mAct=" + this.mAct + ", mPurchaseFinishedListener="
                + this.mPurchaseFinishedListener + "]";
    }


}
