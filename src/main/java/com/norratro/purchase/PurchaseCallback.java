/*
 * Callback interface that hands a purchase flow's single string result back.
 */
package com.norratro.purchase;

/**
 * 購入処理の結果(リカバリーで復旧したコイン残高)を受け取るコールバックです。
 */
public interface PurchaseCallback {
	void onResult(String result);
}
