/*
 * Each constant fixes the int that PurchaseErrorReporter.fromPurchaseError returns, which report
 * then stores.
 */
package com.norratro.purchase;

/**
 * 購入処理の失敗と、PurchaseManager に伝える補足情報コードです。
 */
enum PurchaseErrorCode {
	NETWORK_CONNECTION(0x7FF00002),
	FAILED(0x7FA00001);

	final int code;

	PurchaseErrorCode(int code) {
		this.code = code;
	}
}
