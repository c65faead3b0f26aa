/*
 * Reads the Google advertising ID off the main thread and hands it on for tracking. doInBackground
 * returns the ID, or ADID_EMPTY_VALUE when the Play services classes are absent, services are
 * unavailable, the ID is null or any exception occurs. onPostExecute then stores that value in the
 * shared preferences under the googleAdId key and calls PrivaVioConnector.trackWithAdId.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public class AdIdTask extends AsyncTask<Void, Void, String> {
	Context context_;
	BrowserInterceptor browserInterceptor_;
	private static String ADID_EMPTY_VALUE = "000000000000000";
	public AdIdTask(Context context, BrowserInterceptor browserInterceptor) {
		this.context_ = context;
		this.browserInterceptor_ = browserInterceptor;
	}
	@Override
	protected String doInBackground(Void... params) {
		Logger.info(Service.name.getText() + " doInBackground strat", "doInBackground");
		String adid = ADID_EMPTY_VALUE;
		try {
			// Probes for the Play services class by name, so that when the library is not on the
			// classpath the task returns ADID_EMPTY_VALUE here instead of failing at the direct
			// GooglePlayServicesUtil call below.
			Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
		} catch (ClassNotFoundException e) {
			return ADID_EMPTY_VALUE;
		}
		// Any status other than SUCCESS falls through the empty branch, so adid keeps its initial
		// ADID_EMPTY_VALUE.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context_) != ConnectionResult.SUCCESS) {
		} else {
			try {
				// getAdvertisingIdInfo blocks and may not be called on the main thread, so it
				// belongs here in doInBackground.
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context_);
				adid = adInfo.getId();
				Logger.info(Service.name.getText() + " adInfo.getId()", adid);
				if(adid != null) {
					Logger.info(Service.name.getText() + " id != null", adid);
				} else {
					adid = ADID_EMPTY_VALUE;
				}
			} catch (IOException e) {
				Logger.error(Service.name.getText(), "the old version Google Play services", e);
				adid = ADID_EMPTY_VALUE;
			} catch (GooglePlayServicesNotAvailableException e) {
				Logger.error(Service.name.getText(), "Google Play services is not available entirely.", e);
				adid = ADID_EMPTY_VALUE;
			} catch (IllegalStateException e) {
				Logger.error(Service.name.getText(), "getAdvertisingIdInfoで割り込みが発生しました", e);
				adid = ADID_EMPTY_VALUE;
			} catch (GooglePlayServicesRepairableException e) {
				Logger.error(Service.name.getText(), "Google Play Services is not installed, up-to-date, or enabled.", e);
				adid = ADID_EMPTY_VALUE;
			} catch (Exception e) {
				Logger.error(Service.name.getText(), "Other Exception.", e);
				adid = ADID_EMPTY_VALUE;
			}
		}
		return adid;
	}
	@Override
	protected void onPostExecute(String adid) {
		SharedPreferences preferences = MetaDataProxy.getPreferences(context_);
		SharedPreferences.Editor editor = preferences.edit();
		// commit() writes synchronously, so the ID is stored before trackWithAdId runs.
		editor.putString(PrivaVioDevice.DeviceId.googleAdId.name(), adid)
		.commit();
		PrivaVioConnector.trackWithAdId(context_, browserInterceptor_);
	}
}
