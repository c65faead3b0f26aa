package com.norratro.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入APIの応答本文(JSON)です。
 */
public class ResponseData {
	JSONObject json = new JSONObject();

	/** The server's error code ("P63"); throws when it sent none. */
	public String getErrorCode() throws JSONException {
		return json.getString("errorCode");
	}

	public String getCoinBalance() {
		return json.optString("coinBalance");
	}

	/** The page to go to after an item purchase. */
	public String getForward() {
		return json.optString("forward");
	}
}
