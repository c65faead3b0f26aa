/*
 * Runs one Google Play coin purchase behind a progress dialog that cannot be canceled. onCreate
 * starts a timeout and creates the billing session with an InAppBillingCallback. The session's
 * setup result calls startPurchase, which reads the purchase from the intent and starts the key
 * fetch. The callback later posts result, cancel or error work to handler, and hideProgress or an
 * error removes the timeout. onDestroy removes the timeout, closes the dialog and disposes of the
 * session.
 */
package com.norratro.purchase;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.core.AppConfig;
import com.norratro.purchase.billing.InAppBillingV3;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.service.CookieStore;

/**
 * Google Play のアプリ内課金でコインを買う画面です。課金サービスの準備ができたらインテントの購入(またはソーシャル)情報を
 * 取り出して購入を始めます。結果は InAppBillingCallback が画面に伝えます。時間切れでは ActivityFinishTask がダイアログを出します。
 */
public class InAppBillingV3Activity extends PurchaseActivityBase {
	/**
	 * 60000 ms, so the timeout runs 60 s after onCreate unless it is removed first.
	 */
	private static final long TIMEOUT_MS = 60000L;
	final Handler handler = new Handler();
	ActivityFinishTask timeout;
	private InAppBillingV3 billing;
	private ProgressDialog progress;
	/** While true the back key waits for the purchase. */
	private boolean inProgress;

	static void setInProgress(InAppBillingV3Activity activity, boolean inProgress) {
		activity.inProgress = inProgress;
	}

	@Override
	public String getPageName() {
		return "purchase/inAppBilling";
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (!initialize(bundle)) {
			finish();
			return;
		}
		progress = ProgressDialog.show(this, null, getString(StringIds.waitMessage), true, false);
		// From here the back key is ignored until inProgress is reset.
		setInProgress(this, true);
		timeout = new ActivityFinishTask(this);
		// The timeout is posted before the session is created, so a setup that never answers still
		// ends in the timeout.
		handler.postDelayed(timeout, TIMEOUT_MS);
		billing = InAppBillingV3.create(getApplicationContext(), getAppId(), new InAppBillingCallback(this));
	}

	/** Billing is set up: takes the purchase from the intent and starts it. */
	void startPurchase() {
		Intent intent = getIntent();
		boolean extracted;
		try {
			// With isSocial the session key from the login cookie goes along; otherwise only the
			// intent is read.
			extracted = intent.getBooleanExtra("isSocial", false) ? billing.extractSocialData(intent, sessionKey())
					: billing.extractPurchaseData(intent);
		} catch (RuntimeException e) {
			Logger2.error("extract purchase data", e);
			extracted = false;
		}
		// A false result or a thrown RuntimeException reports EXTRA_INVALD and finishes with code
		// 2, and the key fetch never starts.
		if (!extracted) {
			PurchaseErrorReporter.report(PurchaseErrorReporter.fromTermsError(TermsErrorCode.EXTRA_INVALD));
			finishWithCode(2);
			return;
		}
		billing.startInAppKeyFetch(this);
	}

	/** The value of the login session cookie, "" without one. */
	private String sessionKey() {
		String cookie = CookieStore.getCookie(getApplicationContext(), AppConfig.getInstance().getLoginUrl(), true, true);
		// Takes everything after the first '=': "sid=ab=c" gives "ab=c", while a null cookie or
		// one without '=' gives "".
		return cookie == null || cookie.indexOf('=') < 0 ? "" : cookie.substring(cookie.indexOf('=') + 1);
	}

	void dismissProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results the billing session does not claim go to the base class, which passes completed
		// purchases and finish-all codes up.
		if (billing == null || !billing.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// While inProgress is set the press is ignored; otherwise the screen ends as canceled,
		// which PurchaseManager also records.
		if (!inProgress) {
			finishWithCode(RESULT_CANCELED);
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(timeout);
		dismissProgress();
		if (billing != null) {
			billing.dispose();
		}
		super.onDestroy();
	}
}
