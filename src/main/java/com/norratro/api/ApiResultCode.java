package com.norratro.api;

/**
 * 購入APIの呼び出し結果です。
 */
public enum ApiResultCode {
	RESULT_OK,
	/** No network, or the connection failed. */
	NETWORK_NOT_CONNECTED,
	/** An argument was missing. */
	PARAMETER_ERROR,
	/** The server refused the access token (HTTP 401). */
	ACCESS_TOKEN_ERROR,
	HTTP_CLIENT_ERROR,
	HTTP_SERVER_ERROR,
	HTTP_OTHER_RESPONSE_CODE,
	/** The server answered with an error code ("Pnn"). */
	JSON_RESULT_ERROR,
	/** The answer was not JSON. */
	JSON_ERROR_OTHERS,
	XML_PARSE_ERROR,
}
