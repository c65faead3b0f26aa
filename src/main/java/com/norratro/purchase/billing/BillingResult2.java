/*
 * Maps billing response codes to result constants, each carrying a message resource id and a
 * built-in English message. Codes 0 to 8 are local results and codes from -1001 down are remote
 * ones. fromResponseCode finds a constant by a linear scan, and getMessage builds its text from
 * the code alone, not from messageId.
 */
package com.norratro.purchase.billing;

public enum BillingResult2 {
  
  /**
   * Success.
   */
  RESULT_OK(0, 0),
  RESULT_USER_CANCELED(1, 25),
  RESULT_UNKNOWN(2, 39),
  RESULT_BILLING_UNAVAILABLE(3, 26),
  RESULT_ITEM_UNAVAILABLE(4, 27),
  RESULT_DEVELOPER_ERROR(5, 28),
  RESULT_ERROR(6, 29),
  RESULT_ITEM_ALREADY_OWNED(7, 30),
  RESULT_ITEM_NOT_OWNED(8, 31),
  REMOTE_EXCEPTION(-1001, 32),
  BAD_RESPONSE(-1002, 33),
  VERIFICATION_FAILED(-1003, 34),
  SEND_INTENT_FAILED(-1004, 35),
  USER_CANCELLED(-1005, 36),
  UNKNOWN_PURCHASE_RESPONSE(-1006, 37),
  MISSING_TOKEN(-1007, 38),
  UNKNOWN_ERROR(-1008, 39),
  /**
   * Subscriptions not available.
   */
  SUBSCRIPTIONS_NOT_AVAILABLE(-1009, 40),
  /**
   * Invalid consumption attempt.
   */
  INVALID_CONSUMPTION(-1010, 41);

  private int responseCode;
  private int messageId;

  private BillingResult2(int responseCode, int messageId) {
    this.responseCode = responseCode;
    this.messageId = messageId;
  }

  /**
   * Returns null when no constant has the code, e.g. 9 or -1011, so callers must check before
   * using the result.
   */
  static BillingResult2 fromResponseCode(int responseCode) {
    for (BillingResult2 res : values()) {
      if (res.getResponseCode() == responseCode) {
        return res;
      }
    }

    return null;
  }

  final int getResponseCode() {
    return responseCode;
  }

  final int getMessageId() {
    return messageId;
  }

  final boolean isSuccess() {
    return responseCode == RESULT_OK.getResponseCode();
  }

  final String getMessage() {
    String msg = "";
    String local[] = "OK/User Canceled/Unknown/Billing Unavailable/Item unavailable/Developer Error/Error/Item Already Owned/Item not owned".split("/");
    String remote[] = "OK/Remote exception during initialization/Bad response received/Purchase signature verification failed/Send intent failed/User cancelled/Unknown purchase response/Missing token/Unknown error/Subscriptions not available/Invalid consumption attempt".split("/");
    if (responseCode <= -1000) { // remote package specific error message.
      // -1001 maps to index 1, -1003 to 3 ("Purchase signature verification failed") and -1010 to
      // 10. -1000 gives index 0, the "OK" entry, and codes below -1010 get the fallback text.
      int index = -1000 - responseCode;
      if (index >= 0 && index < remote.length) {
        msg = remote[index];
      } else {
        msg =  String.valueOf(responseCode) + ":Unknown Error";
      }
    } else { // local specific error message.
      // Codes -999 to -1 and codes from 9 upward get the fallback, e.g. -5 gives "-5:Unknown".
      if (responseCode >= 0 && responseCode < local.length) {
        msg = local[responseCode];
      } else {
        msg = String.valueOf(responseCode) + ":Unknown";
      }
    }
    return msg;
  }
}
