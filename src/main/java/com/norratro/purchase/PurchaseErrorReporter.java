/*
 * Turns terms and purchase error enums into their int codes and stores a code in PurchaseManager
 * through report; clear stores 0 instead.
 */
package com.norratro.purchase;

/**
 * 購入画面のエラーを PurchaseManager の補足情報コードとして伝えます。PurchaseManager.onActivityResult は
 * 0x7FF0xxxx をネットワーク(-6)、0x7FB0xxxx を引数の誤り(-5)、それ以外を不明(-32768)として返します。
 */
final class PurchaseErrorReporter {

	static void report(int code) {
		PurchaseManager.setErrorCode(code);
	}

	static int fromTermsError(TermsErrorCode error) {
		return error.code;
	}

	static int fromPurchaseError(PurchaseErrorCode error) {
		return error.code;
	}

	static void clear() {
		PurchaseManager.setErrorCode(0);
	}
}
