/*
 * Each constant fixes the int that PurchaseErrorReporter.fromTermsError returns for it.
 */
package com.norratro.purchase;

/**
 * 購入画面の表示前の失敗と、PurchaseManager に伝える補足情報コードです。
 */
enum TermsErrorCode {
	NETWORK_CONNECTION(0x7FF00001),
	EXTRA_INVALD(0x7FB00001);

	final int code;

	TermsErrorCode(int code) {
		this.code = code;
	}
}
