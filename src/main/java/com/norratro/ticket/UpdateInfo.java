/*
 * Holds a version check answer. The constructor only stores the raw text, and the four values keep
 * their defaults until parse is called.
 */
package com.norratro.ticket;

import org.json.JSONObject;

/**
 * バージョン情報APIの応答です。
 */
final class UpdateInfo {
  private final String response;
  private String appVersion = "";
  private int sdkVersion = 0;
  private int noticeType = 0;
  private String maintenanceMessage = "";

  UpdateInfo(UpdateChecker checker, String response) {
    this.response = response;
  }

  /** An empty or broken answer leaves nothing to update and no notice. */
  void parse() {
    try {
      // Only this constructor can throw, because each opt call falls back to its default. A broken
      // answer therefore changes none of the fields, a good one sets all four, and a missing key
      // takes its default.
      JSONObject json = new JSONObject(response);
      appVersion = json.optString("appVersion", "");
      sdkVersion = json.optInt("sdkVersion", 0);
      noticeType = json.optInt("noticeType", 0);
      maintenanceMessage = json.optString("maintenanceMessage", "");
    } catch (Exception e) {
    }
  }

  String getAppVersion() {
    return appVersion;
  }

  int getSdkVersion() {
    return sdkVersion;
  }

  int getNoticeType() {
    return noticeType;
  }

  String getMaintenanceMessage() {
    return maintenanceMessage;
  }
}
