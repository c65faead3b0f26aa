package com.norratro.api;

/**
 * 購入APIの応答です。結果コード、HTTPステータス、応答本文とその読み取り結果を持ちます。
 */
public abstract class ApiResult {
	String apiName;
	ApiResultCode resultCode = ApiResultCode.PARAMETER_ERROR;
	int httpCode;
	String output = "";
	ResponseData payload;

	ApiResult(String apiName, ResponseData payload) {
		this.apiName = apiName;
		this.payload = payload;
	}

	public ApiResultCode getResultCode() {
		return resultCode;
	}

	/** The HTTP status, 0 when no answer came. */
	public int getHttpCode() {
		return httpCode;
	}

	/** The answer's body as the server sent it. */
	public String getOutput() {
		return output;
	}

	public ResponseData getPayload() {
		return payload;
	}

	public String getApiName() {
		return apiName;
	}

	/** The server's error code ("P63"), "" when it sent none. */
	public String getErrorCode() {
		return payload.json.optString("errorCode");
	}
}
