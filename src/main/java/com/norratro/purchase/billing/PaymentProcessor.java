/*
 * Prepares a purchase's payment ID and turns failed API results into a log entry plus an error
 * dialog on the listener. runPurchase picks one of three paths from the PurchaseInfo flags and
 * calls handleApiError when the payment ID request returns a non-OK result. A true return means
 * the purchase may go on.
 */
package com.norratro.purchase.billing;

import android.content.Context;

import com.norratro.api.ApiClient;
import com.norratro.api.ApiResponse;
import com.norratro.api.ApiResultCode;
import com.norratro.api.PaymentIdResponse;
import com.norratro.purchase.PurchaseManager;

import java.security.SecureRandom;

final class PaymentProcessor {
	/**
	 * Writes the ID both to the in-memory PurchaseInfo and through PurchaseManager, so the two
	 * copies agree.
	 */
	private static void applyPaymentId(Context context, PurchaseInfo purchaseInfo, String paymentId) {
		purchaseInfo.setPaymentId(paymentId);
		PurchaseManager.setPaymentId(context, paymentId);
	}

	static void handleApiError(InAppBillingV3 inAppBilling, ApiResponse result, String msgRoot) {
		ApiResultCode resultCode = result.getResultCode();
		// RESULT_OK neither logs nor shows a dialog; JSON_RESULT_ERROR logs the server's error
		// code, the HTTP cases log the HTTP status, and every other code logs the result code
		// itself.
		switch (resultCode) {
			case NETWORK_NOT_CONNECTED :
				BillingLog.record(BillingLog.resultCodeError(result.getApiName(), resultCode));
				inAppBilling.getListener().showDialog(ErrorDialogId.DIALOG_ID_CONNECTION_ERROR);
				break;
			case XML_PARSE_ERROR :
			case JSON_ERROR_OTHERS :
			case PARAMETER_ERROR :
			case ACCESS_TOKEN_ERROR :
				BillingLog.record(BillingLog.resultCodeError(result.getApiName(), resultCode));
				inAppBilling.getListener().showDialog(ErrorDialogId.DIALOG_ID_OTHER_ERROR);
				break;
			case JSON_RESULT_ERROR :
				BillingLog.record(BillingLog.responseError(result.getApiName(), result.getErrorCode()));
				inAppBilling.getListener()
						.showDialog(ErrorDialogId.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
				break;
			case HTTP_CLIENT_ERROR :
			case HTTP_SERVER_ERROR :
			case HTTP_OTHER_RESPONSE_CODE :
				BillingLog.record(BillingLog.responseError(result.getApiName(), result.getHttpCode()));
				inAppBilling.getListener()
						.showDialog(ErrorDialogId.DIALOG_ID_COMMNICATION_ERROR);
				break;
			case RESULT_OK :
				break;
			default :
				BillingLog.record(BillingLog.resultCodeError(result.getApiName(), resultCode));
				inAppBilling.getListener().showDialog(ErrorDialogId.DIALOG_ID_OTHER_ERROR);
				break;
		}
	}

	/**
	 * paymentIdを取得する.
	 * chargeCoinOnlyの場合はpaymentIdを問い合わせず、ダミーを設定する
	 */
	static boolean runPurchase(InAppBillingV3 inAppBilling) {
		PurchaseInfo purchaseInfo = inAppBilling.getGgeePurchase();

		boolean result = false;
		// A social game skips the payment ID entirely and leaves the purchase result state
		// untouched.
		if (purchaseInfo.isSocialGame()) {
			result = true;
		} else if (purchaseInfo.isChargeCoinOnly()) {
			//チャージコインのみの場合はPaymentIDは発行せず、ダミーを設定する
			SecureRandom random = new SecureRandom();
			Long dummyPaymentId = random.nextLong();

			// nextLong can be negative, so the ID may read like "dummy-4821"; it is set only on
			// PurchaseInfo, not stored through PurchaseManager.
			purchaseInfo.setPaymentId("dummy" + Long.toString(dummyPaymentId));

			// 決済の結果を未確定の状態に変更する
			PurchaseManager.setResultUnknown();
			result = true;
		} else {
			// PaymentId初期化
			applyPaymentId(inAppBilling.getContext(), purchaseInfo, "");

			// PaymentId取得
			ApiResponse getPaymentIdResult = ApiClient.getPaymentId(inAppBilling.getContext(),
					purchaseInfo.getAccessToken(), purchaseInfo.getItemCode());
			if (getPaymentIdResult == null) {
				BillingLog.reportNoResponse();
				inAppBilling.getListener()
						.showDialog(ErrorDialogId.DIALOG_ID_OTHER_ERROR);
			} else {
				//Resultcodeで処理を変更
				if (ApiResultCode.RESULT_OK == getPaymentIdResult.getResultCode()) {
					String paymentId = ((PaymentIdResponse) getPaymentIdResult.getPayload()).getPaymentId();
					applyPaymentId(inAppBilling.getContext(), purchaseInfo, paymentId);

					/** 決済の結果を未確定の状態に変更する */
					PurchaseManager.setResultUnknown();
					result = true;
				} else {
					handleApiError(inAppBilling, getPaymentIdResult, "GetPaymentId");
				}
			}
		}
		return result;
	}
}
