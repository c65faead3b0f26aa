/*
 * Wraps the body's purchaseItem object; PurchaseItem turns a missing one into empty.
 */
package com.norratro.api;

/**
 * アイテム購入完了の応答です。
 */
public final class ItemPurchaseResponse extends ResponseData {
	public PurchaseItem getPurchaseItem() {
		return new PurchaseItem(json.optJSONObject("purchaseItem"));
	}
}
