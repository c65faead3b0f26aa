// Stand-in for Google Play's in-app billing service (IInAppBillingService, API version 3), which
// can't be had here. It answers unpaid: nothing is owned, the buy screen comes back canceled by the
// user, and consuming a purchase that is not owned fails. Only a test's own call to answerPaid makes
// the next buy answer paid, with the purchase data and signature the test gives. It is bound only
// where a test registers it for the service's bind intent.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
	private static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_NOT_OWNED = 8;
	private final Context context;
	/** The owned purchases by their token: purchase data and signature. */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private String paidData;
	private String paidSignature;
	private int buyResultCode;
	private Intent buyResult;

	public InAppBillingServiceStandIn(Context context) {
		this.context = context;
	}

	/** A test's call: the next buy is paid, with this purchase data (JSON) and signature. */
	public synchronized void answerPaid(String purchaseData, String signature) {
		paidData = purchaseData;
		paidSignature = signature;
	}

	/** The result code the buy screen of the last buy ended with. */
	public synchronized int buyResultCode() {
		return buyResultCode;
	}

	/** The data the buy screen of the last buy ended with. */
	public synchronized Intent buyResult() {
		return buyResult;
	}

	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		buyResult = new Intent();
		if (paidData == null) {
			buyResultCode = Activity.RESULT_CANCELED;
			buyResult.putExtra("RESPONSE_CODE", USER_CANCELED);
			return answer;
		}
		buyResultCode = Activity.RESULT_OK;
		buyResult.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", paidData).putExtra("INAPP_DATA_SIGNATURE", paidSignature);
		String token = "";
		try {
			token = new JSONObject(paidData).optString("purchaseToken");
		} catch (JSONException e) {
		}
		owned.put(token, new String[] {paidData, paidSignature});
		paidData = null;
		return answer;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
		return unavailable();
	}

	public int stub(int apiVersion, String packageName, String type) {
		return BILLING_UNAVAILABLE;
	}

	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type,
			String developerPayload) {
		return unavailable();
	}

	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload,
			Bundle extraParams) {
		return unavailable();
	}

	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
		return unavailable();
	}

	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
		return BILLING_UNAVAILABLE;
	}

	private static Bundle unavailable() {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
		return answer;
	}
}
