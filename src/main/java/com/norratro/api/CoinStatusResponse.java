package com.norratro.api;

/**
 * アイテム購入開始の応答です。
 */
public final class CoinStatusResponse extends ResponseData {
	/** 0 when the user's coins pay for the item, 1 when they are too few. */
	public int getCoinStatus() {
		return json.optInt("coinStatus", -1);
	}
}
