/*
 * Reads appKey from the response JSON, giving "" when it is absent.
 */
package com.norratro.api;

/**
 * アプリ内課金の鍵の応答です。
 */
public final class KeyResponse extends ResponseData {
	public String getAppKey() {
		return json.optString("appKey");
	}
}
