/*
 * Decides whether to open the first-launch measurement page in the browser and opens it only while
 * the OpenedBrowser preference flag is unset, setting that flag afterwards. openBrowser checks the
 * configured Browser mode, the version excluded from opening and the application's browser status
 * before opening. openBrowserByForce checks only the flag. When a BrowserInterceptor is given, the
 * URL carries no redirect, and the interceptor starts its own activity after the browser intent.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.code.BrowserStatus;
import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public class TrackVirgin extends Virgin {

	/**
	 * タグで使用するURLを作成する。
	 * 
	 * @param context コンテキスト
	 * @param blowserInterceptor インタセプター
	 * @return 作成したURL
	 */
	public final String getBrowserUrl(final Context context, final BrowserInterceptor blowserInterceptor) {
		// With no interceptor, the URL includes the manifest redirect URL as the r parameter. With
		// one, the redirect is left out.
		Reference reference = null;
		if (blowserInterceptor == null) {
			reference = this.createReference(context, MetaDataProxy.getString(context, MetaData.RedirectUrl));
		} else {
			reference = this.createReference(context, null);
		}

		return reference.getUrl();
	}

	/**
	 * HTTPアクティビティを開き、すでに開いた場合は開かない。
	 * 
	 * @param context コンテキスト
	 * @param application アプリケーション情報
	 * @param interceptor インタセプター
	 */
	public final boolean openBrowser(final Context context, final BrowserInterceptor interceptor, final Application application) {
		Logger.setup(context);
		SharedPreferences preferences = MetaDataProxy.getPreferences(context);
		try {
			// Each condition must hold in turn. For example, the flag must be unset, the mode must
			// not be referrer, and a versionName "1.2" must differ from the excluded version. The
			// browser then opens only for activityAndForce mode or an active browser status.
			if (!preferences.getBoolean(Virgin.OPEN_FLG, false)) {
				// 管理画面からリファラーが「ON」以外
				if (!this.equalsOfBlowser(context, Browser.referrer)) {
					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
							PackageManager.GET_ACTIVITIES);
					// A null or empty excluded version means no version is excluded.
					if (application.getNotOpenBrowserVersion() == null || application.getNotOpenBrowserVersion().length() <= 0
							|| !application.getNotOpenBrowserVersion().equals(packageInfo.versionName)) {
						if (this.equalsOfBlowser(context, Browser.activityAndForce)
								|| BrowserStatus.active.equals(application.getBrowserStatus())) {
							this.openBrowser(context, interceptor);
							return true;
						}
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(jp.privavio.tracking.sp.android.bland.Service.name.getText(),
					"メタデータにアプリバージョン情報が存在しません。", e);
		}
		return false;
	}

	/**
	 * 強制的にブラウザを開く。
	 * 
	 * @param context コンテキスト
	 * @param blowserInterceptor インタフェース
	 */
	public final boolean openBrowserByForce(final Context context, final BrowserInterceptor blowserInterceptor) {

		Logger.setup(context);

		if (!MetaDataProxy.getPreferences(context).getBoolean(Virgin.OPEN_FLG, false)) {
			this.openBrowser(context, blowserInterceptor);
			return true;
		}
		return false;
	}

	/**
	 * The flag is committed only after the intent starts. If startActivity throws, the flag stays
	 * unset and a later call will try again.
	 */
	private void openBrowser(final Context context, final BrowserInterceptor blowserInterceptor) {
		SharedPreferences preferences = MetaDataProxy.getPreferences(context);

		if (blowserInterceptor == null) {
			this.openBrowserVirgin(context, MetaDataProxy.getString(context, MetaData.RedirectUrl));
		} else {
			this.openBrowserVirgin(context, null);
			// The interceptor's activity is started after the browser intent has been sent.
			blowserInterceptor.startActivity(context);
		}

		preferences.edit().putBoolean(Virgin.OPEN_FLG, true).commit();
	}
}
