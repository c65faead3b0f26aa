/*
 * Reads three fields from the response JSON; missing ones become false or "", never an exception.
 */
package com.norratro.api;

/**
 * 購入のリカバリー要否の応答です。
 */
public final class PurchaseInfo extends ResponseData {
	public boolean isRecoveryPending() {
		return json.optBoolean("recoveryPending");
	}

	public String getAccessToken() {
		return json.optString("accessToken");
	}

	public String getPurchaseId() {
		return json.optString("purchaseId");
	}
}
