/*
 * Holds one purchase parsed from its JSON record, together with the purchase type, the signature
 * and a result. The result starts as RESULT_OK and can be replaced through setResult.
 */
package com.norratro.purchase.billing;

import org.json.JSONException;
import org.json.JSONObject;

final class PurchaseInfo2 {

  BillingResult2 result;

  String type;

  String orderId;

  String packageName;

  String productId;

  long purchaseTime;

  int purchaseState;

  String developerPayload;

  String token;

  String signature;

  String originalJson;



  final void setResult(BillingResult2 result) {
    this.result = result;
  }

  /**
   * Parses the purchase data JSON.
   */
  PurchaseInfo2(String type, String originalJson, String signature) throws JSONException {
    this.result = BillingResult2.RESULT_OK;
    this.type = type;
    this.originalJson = originalJson;
    // Only malformed JSON throws. The opt getters turn missing keys into an empty string or 0, and
    // the token falls back from "token" to "purchaseToken" to an empty string.
    JSONObject o = new JSONObject(this.originalJson);
    this.orderId = o.optString("orderId");
    this.packageName = o.optString("packageName");
    this.productId = o.optString("productId");
    this.purchaseTime = o.optLong("purchaseTime");
    this.purchaseState = o.optInt("purchaseState");
    this.developerPayload = o.optString("developerPayload");
    this.token = o.optString("token", o.optString("purchaseToken"));
    this.signature = signature;
  }

  @Override
  public String toString() {
    return "PurchaseInfo(type:" + type + "):" + originalJson;
  }

}
