/*
 * Reads paymentId from the response JSON, giving "" when it is absent.
 */
package com.norratro.api;

/**
 * 購入IDの応答です。
 */
public final class PaymentIdResponse extends ResponseData {
	public String getPaymentId() {
		return json.optString("paymentId");
	}
}
