/*
 * Base for first-launch browser handling. It reads the blowser metadata as a Browser constant,
 * builds encrypted virgin or referrer URLs through Rest's browser reference, and opens a URL with
 * an ACTION_VIEW intent.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import jp.privavio.tracking.sp.android.code.EventType;
import jp.privavio.tracking.sp.android.code.Function;
import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public abstract class Virgin {

	/**
	 * Preference key for the opened-browser flag, which TrackVirgin reads and writes.
	 */
	protected static final String OPEN_FLG = "OpenedBrowser";

	/**
	 * Browser.valueOf throws on a missing or unknown metadata value; that is logged and treated as
	 * not forced.
	 */
	public static final boolean isOpenBlowserByFoce(final Context context) {

		try {
			Browser browser = Browser.valueOf(MetaDataProxy.getString(context, MetaData.blowser));
			return browser.equals(Browser.activityAndForce);
		} catch (Exception e) {
			Logger.error(MetaData.blowser.getText(), "値が設定されていないか不正な値です", e);
			return false;
		}
	}

	/**
	 * Uri.parse does not check the URL; a malformed one surfaces only when the intent is resolved.
	 */
	private void openBrowser(final Context context, final String redirectUrl) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(redirectUrl));
		// startActivity throws if no activity can handle the intent, and nothing here catches
		// that.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // これはコンテキストがActivityの場合は要らない
		context.startActivity(intent);
	}

	/**
	 * 初回起動時にBrowserIntentで使用するURLを作成する。
	 * 
	 * @param context コンテキスト
	 * @return 作成したURL
	 */
	protected final Reference createReference(final Context context, final String redirectUrl) {
		// u is the device id and a is the access code. r is added only for a non-null redirect, so
		// a null redirect yields two parameters instead of three.
		Map parameters = new HashMap();
		parameters.put("u", Reference.getDeviceId(context));
		parameters.put("a", MetaDataProxy.getString(context, MetaData.AccessCode));
		if (redirectUrl != null) {
			parameters.put("r", redirectUrl);
		}
		return new Rest(context).createBrowserReference(Function.virgin, EventType.start, parameters);
	}

	/**
	 * リファラー経由の初回起動時にBrowserIntentで使用するURLを作成する。
	 * 
	 * @param context コンテキスト
	 * @return 作成したURL
	 */
	@SuppressWarnings("rawtypes")
	protected final Reference createReferenceForReferrer(final Context context) {

		SharedPreferences preferences = MetaDataProxy.getPreferences(context);
		Map parameters = new HashMap();
		parameters.put("u", Reference.getDeviceId(context));
		// mk is the stored Mark preference, or an empty string when none is stored.
		parameters.put("mk", preferences.getString("Mark", ""));
		return new Rest(context).createBrowserReference(Function.referrer, EventType.start, parameters);
	}

	/**
	 * Same parsing as isOpenBlowserByFoce, but compared with any given Browser; an invalid value
	 * matches nothing.
	 */
	protected final boolean equalsOfBlowser(final Context context, final Browser browser) {
		try {
			Browser eachBrowser = Browser.valueOf(MetaDataProxy.getString(context, MetaData.blowser));
			return eachBrowser.equals(browser);
		} catch (Exception e) {
			Logger.error(MetaData.blowser.getText(), "値が設定されていないか不正な値です", e);
			return false;
		}
	}

	/**
	 * 初回起動時に計測ページURLを作成し、HTTPアクティビティを開く。
	 * 
	 * @param context コンテキスト
	 */
	protected final void openBrowserVirgin(final Context context) {

		// Uses the manifest redirect URL as the r parameter of the first-launch URL.
		String url = this.createReference(context, MetaDataProxy.getString(context, MetaData.RedirectUrl)).getUrl();
		this.openBrowser(context, url);
	}

	/**
	 * 初回起動時に計測ページURLを作成し、HTTPアクティビティを開く。
	 * 
	 * @param context コンテキスト
	 */
	protected final void openBrowserVirgin(final Context context, final String url) {

		// The url argument is the redirect passed to createReference, not the final address; a
		// null url opens the measurement page without r.
		String fullUrl = this.createReference(context, url).getUrl();
		this.openBrowser(context, fullUrl);
	}
}
