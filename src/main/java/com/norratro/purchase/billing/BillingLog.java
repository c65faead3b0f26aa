package com.norratro.purchase.billing;

import com.norratro.api.ApiResultCode;
import com.norratro.utils.android.Logger2;

/**
 * The last billing error, for the log and for support; "" when there is none.
 */
public final class BillingLog {
    private static volatile String lastError = "";

    public static void reset() {
        lastError = "";
    }

    public static void record(String error) {
        Logger2.warn("billing: " + error);
        lastError = error;
    }

    public static void reportError(String message) {
        record(message);
    }

    public static void reportNoResponse() {
        record("no response");
    }

    public static void reportUnexpectedError() {
        record("unexpected error");
    }

    public static void reportRemoteException() {
        record("remote exception");
    }

    /** The error of an API call that did not reach a good answer. */
    public static String resultCodeError(String apiName, ApiResultCode resultCode) {
        return apiName + ":" + resultCode;
    }

    /** The error code or HTTP status that an API call was answered with. */
    public static String responseError(String apiName, Object code) {
        return apiName + ":" + code;
    }
}
