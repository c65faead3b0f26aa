/*
 * Sends each purchase API call through one post helper. The helper turns the name/value pairs into
 * a URL-encoded form body and posts it to the KeyValueStore server URL plus the REST path and the
 * call's name. It fills the result object it is given with the HTTP code, the raw body and a
 * result code, and parses the body as JSON into that object's payload. Public methods differ only
 * in the call name, the payload type and the fields they send. Ints and booleans go as decimal or
 * true/false strings.
 */
package com.norratro.api;

import android.content.Context;
import android.net.ConnectivityManager;

import com.norratro.core.KeyValueStore;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.service.ServiceHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入APIサーバー(RESTのベースURL配下)の呼び出しです。各呼び出しはフォームをPOSTし、JSONの応答を返します。
 * 呼び出し元のスレッドで通信するので、メインスレッドからは呼ばないでください。null は返しません。
 */
public final class ApiClient {
	/**
	 * Goes between the server URL and the call name, e.g. base + "purchase/1.0.0/rest/itemList",
	 * so the base needs a trailing slash.
	 */
	private static final String PATH = "purchase/1.0.0/rest/";

	public static ApiResponse getItemList(Context context, String accessToken) {
		return post(context, new ApiResponse("itemList", new ResponseData()), "accessToken", accessToken);
	}

	public static ApiResponse getItemInfo(Context context, String accessToken, String itemCode) {
		return post(context, new ApiResponse("itemInfo", new ResponseData()), "accessToken", accessToken, "itemCode", itemCode);
	}

	public static ApiResponse getCoinList(Context context, String accessToken, String itemCode, String amount) {
		// amount is sent exactly as given, so the caller formats the number.
		return post(context, new ApiResponse("coinList", new ResponseData()), "accessToken", accessToken, "itemCode", itemCode,
				"amount", amount);
	}

	public static ApiResponse getUserCoinBalance(Context context, String accessToken) {
		return post(context, new ApiResponse("coinBalance", new ResponseData()), "accessToken", accessToken);
	}

	public static ApiResponse getPurchaseOption(Context context, String accessToken) {
		return post(context, new ApiResponse("purchaseOption", new ResponseData()), "accessToken", accessToken);
	}

	/** Checks whether the user's coins pay for the item. */
	public static ApiResponse startItemPurchase(Context context, String accessToken, String itemCode) {
		return post(context, new ApiResponse("purchaseStart", new CoinStatusResponse()), "accessToken", accessToken, "itemCode", itemCode);
	}

	public static ApiResponse getPaymentId(Context context, String accessToken, String itemCode) {
		return post(context, new ApiResponse("paymentId", new PaymentIdResponse()), "accessToken", accessToken, "itemCode", itemCode);
	}

	/** Buys the item with the user's coins. */
	public static ApiResponse completeItemPurchase(Context context, String accessToken, String itemCode, String paymentId) {
		// This overload posts to purchaseComplete; the longer completeItemPurchase below posts to
		// a different call, itemPurchaseComplete.
		return post(context, new ApiResponse("purchaseComplete", new ItemPurchaseResponse()), "accessToken", accessToken,
				"itemCode", itemCode, "paymentId", paymentId);
	}

	public static ApiResponse fetchForward(Context context, String accessToken) {
		return post(context, new ApiResponse("forward", new ResponseData()), "accessToken", accessToken);
	}

	/** Whether a purchase made with the purchase cookie needs recovery. */
	public static ApiOutputResponse getPurchaseInfo(Context context, String accessToken, String purchaseCookie) {
		// Returns an ApiOutputResponse, as requestOutput does, with a PurchaseInfo payload for the
		// answer.
		return post(context, new ApiOutputResponse("purchaseInfo", new PurchaseInfo()), "accessToken", accessToken,
				"purchaseCookie", purchaseCookie);
	}

	public static ApiOutputResponse requestOutput(Context context, String accessToken, String target, String extra, boolean flag) {
		// A null extra is sent as an empty value instead of stopping the call, as a null in any
		// other field does.
		return post(context, new ApiOutputResponse("output", new ResponseData()), "accessToken", accessToken, "target", target,
				"extra", extra == null ? "" : extra, "flag", String.valueOf(flag));
	}

	/** The key the in-app billing purchase of the app is made with. */
	public static ApiResponse fetchInAppKey(Context context, String accessToken, String appId, boolean social) {
		// social goes as the string "true" or "false".
		return post(context, new ApiResponse("inAppKey", new KeyResponse()), "accessToken", accessToken, "appId", appId,
				"social", String.valueOf(social));
	}

	/** Tells the server of a store purchase before it is consumed. */
	public static ApiResponse registerPurchaseInfo(Context context, String accessToken, String purchaseToken, String itemCode,
			String orderId, String purchaseData, String signature, String appId, boolean social) {
		// Every string here must be non-null, because post stops at the first null value and sends
		// nothing.
		return post(context, new ApiResponse("registerPurchase", new ResponseData()), "accessToken", accessToken,
				"purchaseToken", purchaseToken, "itemCode", itemCode, "orderId", orderId, "purchaseData", purchaseData,
				"signature", signature, "appId", appId, "social", String.valueOf(social));
	}

	public static ApiResponse completeCoinPurchase(Context context, String accessToken, int coinId, String itemCode,
			String orderId, String purchaseData, String signature, String purchaseToken, boolean retry) {
		return post(context, new ApiResponse("coinPurchaseComplete", new ResponseData()), "accessToken", accessToken,
				"coinId", String.valueOf(coinId), "itemCode", itemCode, "orderId", orderId, "purchaseData", purchaseData,
				"signature", signature, "purchaseToken", purchaseToken, "retry", String.valueOf(retry));
	}

	/** Credits the coins of a store purchase and buys the item with them. */
	public static ApiResponse completeItemPurchase(Context context, String accessToken, String settlementType, int coinId,
			String paymentId, String itemCode, String orderId, String purchaseData, String signature, String purchaseToken,
			boolean retry) {
		return post(context, new ApiResponse("itemPurchaseComplete", new ResponseData()), "accessToken", accessToken,
				"settlementType", settlementType, "coinId", String.valueOf(coinId), "paymentId", paymentId, "itemCode", itemCode,
				"orderId", orderId, "purchaseData", purchaseData, "signature", signature, "purchaseToken", purchaseToken,
				"retry", String.valueOf(retry));
	}

	public static ApiResponse completeSocialPurchase(Context context, String appId, int coinId, String itemCode, String orderId,
			String purchaseData, String signature, String purchaseToken, String sessionKey) {
		// Like completeSocialRecovery, this call sends sessionKey where the others send
		// accessToken, and sessionKey comes first in the body.
		return post(context, new ApiResponse("socialPurchaseComplete", new ResponseData()), "sessionKey", sessionKey,
				"appId", appId, "coinId", String.valueOf(coinId), "itemCode", itemCode, "orderId", orderId,
				"purchaseData", purchaseData, "signature", signature, "purchaseToken", purchaseToken);
	}

	/** As completeItemPurchase, for a purchase found again after it was consumed. */
	public static ApiResponse completeItemRecovery(Context context, String accessToken, String settlementType, int coinId,
			String paymentId, String itemCode, String orderId, String purchaseData, String signature, boolean retry) {
		// Sends the same fields as itemPurchaseComplete except purchaseToken.
		return post(context, new ApiResponse("itemRecovery", new ResponseData()), "accessToken", accessToken,
				"settlementType", settlementType, "coinId", String.valueOf(coinId), "paymentId", paymentId, "itemCode", itemCode,
				"orderId", orderId, "purchaseData", purchaseData, "signature", signature, "retry", String.valueOf(retry));
	}

	public static ApiResponse completeSocialRecovery(Context context, String appId, int coinId, String itemCode, String orderId,
			String purchaseData, String signature, String sessionKey) {
		return post(context, new ApiResponse("socialRecovery", new ResponseData()), "sessionKey", sessionKey, "appId", appId,
				"coinId", String.valueOf(coinId), "itemCode", itemCode, "orderId", orderId, "purchaseData", purchaseData,
				"signature", signature);
	}

	/** Reports a store purchase that could not be consumed. */
	public static ApiResponse sendConsumeError(Context context, String accessToken, String purchaseToken, String itemCode,
			String orderId, String purchaseData, String signature, int responseCode, String appId, boolean social) {
		// responseCode and social go as decimal and true/false strings.
		return post(context, new ApiResponse("consumeError", new ResponseData()), "accessToken", accessToken,
				"purchaseToken", purchaseToken, "itemCode", itemCode, "orderId", orderId, "purchaseData", purchaseData,
				"signature", signature, "responseCode", String.valueOf(responseCode), "appId", appId, "social",
				String.valueOf(social));
	}

	/** Posts the name and value pairs to the API and fills the result from the answer. */
	private static <T extends ApiResult> T post(Context context, T result, String... params) {
		StringBuilder body = new StringBuilder();
		try {
			// params alternates names and values, so its length must be even; with an odd count
			// the last value index runs past the end.
			for (int i = 0; i < params.length; i += 2) {
				// A null value ends the call before any network use, and the result comes back
				// with its fields as constructed; e.g. a null itemCode posts nothing.
				if (params[i + 1] == null) {
					Logger2.debug(result.apiName + ": no " + params[i]);
					return result;
				}
				// Only values are URL-encoded, names go as written, and the first pair has no
				// leading &; e.g. values "a/b" and "X" give accessToken=a%2Fb&itemCode=X.
				body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			// Set before the network check, so an IOException while connecting, sending, waiting
			// or reading leaves this code in place.
			result.resultCode = ApiResultCode.NETWORK_NOT_CONNECTED;
			// Without a connection no request is made, and httpCode is left as constructed.
			if (!ServiceHelper.isNetworkConnected((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))) {
				return result;
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(KeyValueStore.getInstance().getServerUrl(1) + PATH
					+ result.apiName).openConnection();
			// 30 seconds each for connecting and reading, given in milliseconds.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			// setDoOutput(true) makes HttpURLConnection send the body as a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			// UTF-8 here matches the encoding URLEncoder used for the values.
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// getResponseCode sends the request and waits for the answer; if it throws, resultCode
			// stays NETWORK_NOT_CONNECTED.
			result.httpCode = connection.getResponseCode();
			// 401 is checked first to tell it apart from other 4xx codes, and codes such as 204 or
			// 302 end as HTTP_OTHER_RESPONSE_CODE.
			if (result.httpCode == 401) {
				result.resultCode = ApiResultCode.ACCESS_TOKEN_ERROR;
			} else if (result.httpCode >= 400 && result.httpCode < 500) {
				result.resultCode = ApiResultCode.HTTP_CLIENT_ERROR;
			} else if (result.httpCode >= 500) {
				result.resultCode = ApiResultCode.HTTP_SERVER_ERROR;
			} else if (result.httpCode != 200) {
				result.resultCode = ApiResultCode.HTTP_OTHER_RESPONSE_CODE;
			} else {
				// The raw body is kept in output even when it then fails to parse.
				result.output = read(connection.getInputStream());
				// Set after reading and before parsing, so a JSONException leaves this code and a
				// read failure leaves NETWORK_NOT_CONNECTED.
				result.resultCode = ApiResultCode.JSON_ERROR_OTHERS;
				result.payload.json = new JSONObject(result.output);
				// Any top-level errorCode key, whatever its value, marks a server error; otherwise
				// the call counts as RESULT_OK.
				result.resultCode = result.payload.json.has("errorCode") ? ApiResultCode.JSON_RESULT_ERROR : ApiResultCode.RESULT_OK;
			}
			connection.disconnect();
		} catch (IOException | JSONException e) {
			// I/O and JSON errors are logged and not rethrown, so callers learn of them only
			// through resultCode.
			Logger2.debug(result.apiName + ": " + e);
		}
		Logger2.debug(result.apiName + ": " + result.resultCode + " " + result.httpCode);
		return result;
	}

	/**
	 * Collects the whole stream and decodes it as UTF-8 only at the end, so a multi-byte character
	 * split across two 4096-byte reads still decodes correctly.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		// Closes the stream it was given once the end is reached.
		in.close();
		return bytes.toString("UTF-8");
	}
}
