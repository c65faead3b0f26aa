package com.norratro.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.api.ApiResponse;
import com.norratro.api.ApiResultCode;
import com.norratro.core.AppConfig;
import com.norratro.utils.ActivityBase;
import com.norratro.utils.android.Logger2;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入画面の基底クラスです。アプリID、サービスID、アクセストークンと直接起動されたかどうかは購入画面の間で共有します。
 * 結果コード 1 は購入画面をすべて閉じる指示です。
 */
public abstract class PurchaseActivityBase extends ActivityBase {
	/** Ends the purchase screens that started this one too. */
	static final int RESULT_FINISH_ALL = 1;
	private static String appId = AppConfig.getInstance().getAppId();
	private static int serviceId = -1;
	private static String accessToken;
	private static boolean directStarted = true;

	@Override
	public String getPageName() {
		return "purchase";
	}

	/**
	 * Takes the shared values the intent brings and the orientation it asks for. False when the
	 * screen was started without its purchase parameters.
	 */
	protected boolean initialize(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			return false;
		}
		if (extras.containsKey("appId")) {
			setAppId(extras.getString("appId"));
		}
		if (extras.containsKey("serviceId")) {
			setServiceId(extras.getInt("serviceId"));
		}
		if (extras.containsKey("accessToken")) {
			setAccessToken(extras.getString("accessToken"));
		}
		if (extras.containsKey("isOrientationPortrait")) {
			setRequestedOrientation(extras.getBoolean("isOrientationPortrait") ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		return true;
	}

	public static String getAppId() {
		return appId;
	}

	public static void setAppId(String id) {
		appId = id;
	}

	public static int getServiceId() {
		return serviceId;
	}

	public static void setServiceId(int id) {
		serviceId = id;
	}

	public static String getAccessToken() {
		return accessToken;
	}

	public static void setAccessToken(String token) {
		accessToken = token;
	}

	public static boolean isDirectStarted() {
		return directStarted;
	}

	public static void setDirectStarted(boolean direct) {
		directStarted = direct;
	}

	/** No dialog is shown once the screen is closing. */
	protected boolean isDialogDisabled() {
		return isFinishing();
	}

	/** Ends the screen with the result code; 0 (canceled) is also told to PurchaseManager. */
	void finishWithCode(int resultCode) {
		if (resultCode == RESULT_CANCELED) {
			PurchaseManager.setResultCanceled();
		}
		setResult(resultCode);
		finish();
	}

	/** Ends the screen with a completed purchase; the return URL also goes to PurchaseManager. */
	void finishWithResult(Intent data, String returnUrl) {
		data.putExtra("returnUrl", returnUrl);
		PurchaseManager.markResultOk(returnUrl);
		setResult(RESULT_OK, data);
		finish();
	}

	/** An item purchase failed, or the user's coins did not pay for the item. */
	void onPurchaseFailed(boolean coinsShort) {
		PurchaseErrorReporter.report(PurchaseErrorReporter.fromPurchaseError(PurchaseErrorCode.FAILED));
		showDialog(1206);
	}

	/**
	 * Calls the purchase API off the main thread. A good answer comes to onResponse on the main
	 * thread; a failed one shows the network or communication error, which ends the screen.
	 */
	void request(final Callable<ApiResponse> call) {
		new Thread(new Runnable() {
			public void run() {
				ApiResponse answer = null;
				try {
					answer = call.call();
				} catch (Exception e) {
					Logger2.error("purchase API call", e);
				}
				final ApiResponse response = answer;
				runOnUiThread(new Runnable() {
					public void run() {
						if (response != null && response.getResultCode() == ApiResultCode.RESULT_OK) {
							onResponse(response);
						} else if (!isDialogDisabled()) {
							boolean offline = response != null && response.getResultCode() == ApiResultCode.NETWORK_NOT_CONNECTED;
							showDialog(offline ? 1001 : 1000);
						}
					}
				});
			}
		}).start();
	}

	/** A good answer of a call made with request. */
	void onResponse(ApiResponse response) {
	}

	/** The array under the name in the answer's JSON; empty when there is none. */
	static JSONArray rows(ApiResponse response, String name) {
		try {
			JSONArray rows = new JSONObject(response.getOutput()).optJSONArray(name);
			return rows == null ? new JSONArray() : rows;
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	/** A purchase that a screen started from here completed, or all purchase screens close. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		} else if (resultCode == RESULT_FINISH_ALL) {
			finishWithCode(RESULT_FINISH_ALL);
		}
	}

	/** The error dialogs; their button ends the screen. */
	@Override
	protected Dialog onCreateDialog(int id) {
		int message;
		switch (id) {
		case 1000:
			message = StringIds.purchaseErrorCommunication;
			break;
		case 1001:
			message = StringIds.purchaseErrorNetwork;
			break;
		case 1006:
			message = StringIds.purchaseErrorOther;
			break;
		case 1203:
			message = StringIds.purchaseErrorTimeout;
			break;
		case 1206:
			message = StringIds.purchaseErrorFinish;
			break;
		default:
			return super.onCreateDialog(id);
		}
		final int resultCode = id == 1206 ? RESULT_FINISH_ALL : RESULT_CANCELED;
		return new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
				.setPositiveButton(getString(StringIds.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finishWithCode(resultCode);
					}
				}).create();
	}
}
