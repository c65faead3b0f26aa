/*
 * Checked exception that carries a BillingResult, whose message becomes the exception message;
 * constructors take a ready BillingResult or build one from a request, a result and an error ID,
 * optionally with a cause.
 */
package com.norratro.purchase.billing;

final class PurchaseException extends Exception {
	private BillingResult errorInfo;

	PurchaseException(BillingResult resultInfo) {
		this(resultInfo, null);

	}

	PurchaseException(BillingRequest request, BillingResult2 purchaseResult, String errorId) {
		this(new BillingResult(request, purchaseResult, errorId));
	}

	private PurchaseException(BillingResult resultInfo, Exception e) {
		super(resultInfo.getMessage(), e);
		this.errorInfo = resultInfo;
	}

	PurchaseException(BillingRequest request, BillingResult2 purchaseResult, String errorId, Exception e) {
		this(new BillingResult(request, purchaseResult, errorId), e);

	}

	final BillingResult getErrorInfo() {
		return this.errorInfo;
	}
}
