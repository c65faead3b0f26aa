/*
 * Reads item code, quantity and settlement key from one JSON object; a null object is replaced by
 * an empty one, so the getters give "" or 0.
 */
package com.norratro.api;

import org.json.JSONObject;

/**
 * 購入したアイテムです。
 */
public final class PurchaseItem {
	private final JSONObject json;

	PurchaseItem(JSONObject json) {
		this.json = json == null ? new JSONObject() : json;
	}

	public String getItemCode() {
		return json.optString("itemCode");
	}

	public int getQuantity() {
		return json.optInt("quantity");
	}

	public String getSettlementKey() {
		return json.optString("settlementKey");
	}
}
