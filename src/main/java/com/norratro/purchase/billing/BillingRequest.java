/*
 * Lists the billing calls, each with an id and a request code. The codes rise by 256 from 1280,
 * and only the request code can be read.
 */
package com.norratro.purchase.billing;

public enum BillingRequest {

    IS_BILLING_SUPPORTED(0, 1280),

    GET_SKU_DETAILS(1, 1536),

    GET_BY_INTENT(2, 1792),

    GET_PURCHASES(3, 2048),

    CONSUME_PURCHASE(4, 2304),

    START_INTENT(5, 2560);

    private int id;

    private int requestCode;

    private BillingRequest(int id, int requestCode) {
        this.id = id;
        this.requestCode = requestCode;
    }

    final int getRequestCode() {
        return this.requestCode;
    }
    
}
