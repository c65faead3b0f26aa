package com.norratro.purchase.billing;

/**
 * The result of one request to the billing service: the request, its response and a message.
 */
final class BillingResult {
    private final BillingRequest request;
    private final BillingResult2 response;
    private final String message;

    BillingResult(BillingRequest request, BillingResult2 response, String message) {
        this.request = request;
        this.response = response;
        this.message = message;
    }

    final boolean isSuccess() {
        return response == BillingResult2.RESULT_OK;
    }

    final boolean isFailure() {
        return !isSuccess();
    }

    final BillingResult2 getResponse() {
        return response;
    }

    /** The response's own message, then the detail when there is one. */
    final String getMessage() {
        return response.getMessage() + (message == null || message.length() == 0 ? "" : " (" + message + ")");
    }

    @Override
    public final String toString() {
        return "BillingResult[" + request + ", " + response + ", " + message + "]";
    }
}
