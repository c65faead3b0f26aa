/*
 * Wraps a bound connection to IInAppBillingService. startSetup must run first, because
 * getPurchases, consumePurchase and getBuyIntent go through connected, which throws
 * RESULT_BILLING_UNAVAILABLE while service is null. queryInventory pages through owned purchases
 * with continuation tokens, and consume spends one purchase by its token. launchPurchaseFlow saves
 * the request code, item type and listener in fields that handleActivityResult reads and clears
 * when the store's answer comes back. Raw response codes from bundles pass through fromCode into
 * BillingResult2 values, and dispose unbinds and drops the service and any waiting listener.
 */
package com.norratro.purchase.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Google Play's in-app billing service (API version 3): binds it, lists and consumes the owned
 * purchases and runs one purchase flow at a time. Purchases whose signature does not verify are
 * refused.
 */
final class BillingService {
    /**
     * API level passed to isBillingSupported, getPurchases, consumePurchase and getBuyIntent
     * alike.
     */
    private static final int API_VERSION = 3;
    /**
     * The only item type checked in setup and listed by queryInventory; launchPurchaseFlow takes
     * its item type from the caller instead.
     */
    private static final String ITEM_TYPE = "inapp";
    private final Context context;
    private final String publicKey;
    /**
     * Set on connect and cleared on disconnect or dispose; connected throws while it is null.
     */
    private IInAppBillingService service;
    /**
     * Null when binding failed or after dispose, so dispose unbinds only a connection that was
     * actually bound.
     */
    private ServiceConnection connection;
    /**
     * Stays -1 until a flow launches; handleActivityResult matches incoming request codes against
     * it.
     */
    private int purchaseRequestCode = -1;
    private String purchaseType;
    /**
     * Non-null only while a launched flow waits for its result.
     */
    private PurchaseFinishedListener purchaseListener;

    BillingService(Context context, String publicKey) {
        // The application context is kept, so the binding does not hold on to any one activity.
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    /** Binds the service; the listener hears the result in every case. */
    final void startSetup(final SetupFinishedListener listener) {
        // Created before binding because bindService needs it; on connect it asks whether the item
        // type is supported and reports that to the listener.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Stays unavailable if the binder converts to a null service.
                BillingResult2 response = BillingResult2.RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        response = fromCode(service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE));
                    }
                } catch (RemoteException e) {
                    response = BillingResult2.REMOTE_EXCEPTION;
                }
                listener.onSetupFinished(new BillingResult(BillingRequest.IS_BILLING_SUPPORTED, response, ""));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // Names the Play Store package explicitly, since newer Android rejects implicit intents
        // for binding services.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        boolean bound = false;
        // Binding is tried only when some service answers the intent; if none does, or bindService
        // returns false, no connection callback follows and the listener hears unavailable at
        // once.
        if (!context.getPackageManager().queryIntentServices(bind, 0).isEmpty()) {
            bound = context.bindService(bind, connection, Context.BIND_AUTO_CREATE);
        }
        if (!bound) {
            // Cleared so dispose does not try to unbind a connection that was never bound.
            connection = null;
            listener.onSetupFinished(new BillingResult(BillingRequest.IS_BILLING_SUPPORTED,
                    BillingResult2.RESULT_BILLING_UNAVAILABLE, "billing service not found"));
        }
    }

    /** The owned purchases whose signature verifies. */
    final PurchaseRegistry queryInventory() throws PurchaseException {
        PurchaseRegistry registry = new PurchaseRegistry();
        // Null asks for the first page; each page's token fetches the next, until it is null or
        // empty.
        String continuation = null;
        try {
            do {
                Bundle owned = connected(BillingRequest.GET_PURCHASES).getPurchases(API_VERSION, context.getPackageName(),
                        ITEM_TYPE, continuation);
                // A missing code reads as OK through fromCode.
                BillingResult2 response = fromCode(owned.get("RESPONSE_CODE"));
                if (response != BillingResult2.RESULT_OK) {
                    throw new PurchaseException(BillingRequest.GET_PURCHASES, response, "getPurchases");
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // A null data list counts as an empty page; the signature list is read in step
                // with it, index for index.
                for (int i = 0; data != null && i < data.size(); i++) {
                    // A purchase that fails verification is dropped without an error, so the
                    // registry can hold fewer items than the store listed.
                    if (SignatureVerifier.verifyPurchase(publicKey, data.get(i), signatures.get(i))) {
                        registry.addPurchase(new PurchaseInfo2(ITEM_TYPE, data.get(i), signatures.get(i)));
                    }
                }
                continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuation != null && continuation.length() != 0);
        } catch (RemoteException e) {
            throw new PurchaseException(BillingRequest.GET_PURCHASES, BillingResult2.REMOTE_EXCEPTION, "getPurchases", e);
        } catch (JSONException e) {
            // A purchase record that does not parse as JSON ends the whole query as BAD_RESPONSE.
            throw new PurchaseException(BillingRequest.GET_PURCHASES, BillingResult2.BAD_RESPONSE, "getPurchases", e);
        }
        return registry;
    }

    final void consume(PurchaseInfo2 purchase) throws PurchaseException {
        // A null or empty token fails before any service call, with the product id as the detail.
        if (purchase.token == null || purchase.token.length() == 0) {
            throw new PurchaseException(BillingRequest.CONSUME_PURCHASE, BillingResult2.MISSING_TOKEN, purchase.productId);
        }
        try {
            // Any code other than OK becomes an exception, so a normal return means the store
            // accepted the consumption.
            BillingResult2 response = fromCode(connected(BillingRequest.CONSUME_PURCHASE).consumePurchase(API_VERSION,
                    context.getPackageName(), purchase.token));
            if (response != BillingResult2.RESULT_OK) {
                throw new PurchaseException(BillingRequest.CONSUME_PURCHASE, response, purchase.productId);
            }
        } catch (RemoteException e) {
            throw new PurchaseException(BillingRequest.CONSUME_PURCHASE, BillingResult2.REMOTE_EXCEPTION, purchase.productId, e);
        }
    }

    /**
     * Opens the store's buy screen for the product; its result comes to handleActivityResult with
     * the request code. A flow that can't start is finished at once.
     */
    final void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
            PurchaseFinishedListener listener, String developerPayload) {
        BillingResult2 response;
        try {
            // connected can throw PurchaseException here; the catch below takes its response code.
            Bundle buy = connected(BillingRequest.GET_BY_INTENT).getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    itemType, developerPayload);
            response = fromCode(buy.get("RESPONSE_CODE"));
            if (response == BillingResult2.RESULT_OK) {
                // Saved only when the buy intent is OK and before the intent starts, so
                // handleActivityResult can match the store's answer to this flow.
                purchaseRequestCode = requestCode;
                purchaseType = itemType;
                purchaseListener = listener;
                PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Returning here skips the failure report below; the listener hears from
                // handleActivityResult later.
                return;
            }
        } catch (PurchaseException e) {
            response = e.getErrorInfo().getResponse();
        } catch (RemoteException e) {
            response = BillingResult2.REMOTE_EXCEPTION;
        } catch (IntentSender.SendIntentException e) {
            response = BillingResult2.SEND_INTENT_FAILED;
        }
        // Each failure path ends here, and the listener is told at once with a null purchase and
        // the sku as detail; for example, a RemoteException from getBuyIntent gives
        // REMOTE_EXCEPTION.
        listener.onPurchaseFinished(new BillingResult(BillingRequest.GET_BY_INTENT, response, sku), null);
    }

    /** The store's answer to the purchase flow; false when the result is not the flow's. */
    final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving when no flow waits, are left for the
        // caller.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before reporting, so a second result with the same code returns false.
        purchaseListener = null;
        Bundle extras = data == null ? null : data.getExtras();
        // Any result code other than RESULT_OK, such as RESULT_CANCELED after a back press, counts
        // as a user cancel.
        BillingResult2 response = BillingResult2.RESULT_USER_CANCELED;
        if (resultCode == Activity.RESULT_OK) {
            // RESULT_OK with no extras gives BAD_RESPONSE; extras without a RESPONSE_CODE read as
            // OK.
            response = extras == null ? BillingResult2.BAD_RESPONSE : fromCode(extras.get("RESPONSE_CODE"));
        }
        PurchaseInfo2 purchase = null;
        if (response == BillingResult2.RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // Parsed before verifying, so a VERIFICATION_FAILED result still passes the parsed
                // purchase to the listener.
                purchase = new PurchaseInfo2(purchaseType, purchaseData, signature);
                if (!SignatureVerifier.verifyPurchase(publicKey, purchaseData, signature)) {
                    response = BillingResult2.VERIFICATION_FAILED;
                }
            } catch (JSONException | NullPointerException e) {
                // If the PurchaseInfo2 constructor is what threw, purchase stays null for the
                // listener.
                response = BillingResult2.BAD_RESPONSE;
            }
        }
        listener.onPurchaseFinished(new BillingResult(BillingRequest.START_INTENT, response, ""), purchase);
        return true;
    }

    final void dispose() {
        if (connection != null) {
            // Does nothing on a second dispose, because connection is nulled below.
            context.unbindService(connection);
        }
        connection = null;
        service = null;
        // With no listener left, any later handleActivityResult returns false.
        purchaseListener = null;
    }

    private IInAppBillingService connected(BillingRequest request) throws PurchaseException {
        // Null before onServiceConnected, after a disconnect and after dispose.
        if (service == null) {
            throw new PurchaseException(request, BillingResult2.RESULT_BILLING_UNAVAILABLE, "not connected");
        }
        return service;
    }

    /** A response code as the service sends it (int or long; none means OK). */
    private static BillingResult2 fromCode(Object code) {
        // The bundle may hold an Integer or a Long, so the value is read through Number; a missing
        // code counts as 0.
        BillingResult2 response = BillingResult2.fromResponseCode(code == null ? 0 : ((Number) code).intValue());
        // A null from fromResponseCode becomes UNKNOWN_ERROR, so callers never see a null
        // response.
        return response == null ? BillingResult2.UNKNOWN_ERROR : response;
    }
}
