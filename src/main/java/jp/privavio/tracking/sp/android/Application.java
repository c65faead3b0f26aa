/*
 * Builds the app's communication settings from a REST status call and persists the packet status.
 * generate fetches XML through Rest.getAppStatus and parses the browser status, the not-open
 * browser version and the ad method from it, but takes the packet status from preferences. Any
 * exception switches the browser status to inactive while keeping the stored packet status. save
 * writes packetStatus, and resets it to active whenever the installed versionCode differs from the
 * stored appVersion.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.Serializable;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.code.BrowserStatus;
import jp.privavio.tracking.sp.android.code.PacketStatus;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;
import jp.privavio.tracking.sp.android.utils.XmlSupport;

public class Application implements Serializable {

	private static final long serialVersionUID = 1L;
	private BrowserStatus browserStatus = null;
	private String notOpenBrowserVersion = null;
	private PacketStatus packetStatus = null;
	private static String KEY_ADTRUTH = "adtruth";
	private static String KEY_COOKIE = "cookie";
	/**
	 * adMethod is static, so every instance shares the last value set, and getAdMethod on any of
	 * them returns it; 0 means neither known key has been seen.
	 */
	private static int adMethod = 0;

	public static final Application generate(Context context) {
		SharedPreferences sharedPreferences = MetaDataProxy
				.getPreferences(context);
		Application ret = new Application();
		// REST通信でブラウザステータスを取得
		Rest rest = new Rest(context);
		String xml = rest.getAppStatus();
		try {
			// valueOf throws for a null or unknown name, so a missing or unrecognised field in the
			// XML sends generate to the fallback branch below.
			BrowserStatus browserStatus = BrowserStatus.valueOf(XmlSupport.parse(xml, "browserStatus"));
			String notOpenBrowserVersion = XmlSupport.parse(xml, "notOpenBrowserVersion");
			PacketStatus confPacketStatus = PacketStatus.valueOf(XmlSupport.parse(xml, "packetStatus"));
			// The packet status kept is the one stored in preferences, defaulting to active, not
			// the one parsed from the XML.
			PacketStatus packetstatus = PacketStatus.valueOf(sharedPreferences.getString("packetStatus", PacketStatus.active.name()));

			ret.setBrowserStatus(browserStatus);
			ret.setNotOpenBrowserVersion(notOpenBrowserVersion);
			ret.setPacketStatus(packetstatus);
			ret.setAdMethod(XmlSupport.parse(xml, "ad_method"));
			ret.save(context);
		} catch (Exception e) {
			Logger.warn(Service.name.getText(), "アプリケーションの通信設定取得に失敗しました。");
			BrowserStatus defaultBrowserStatus = BrowserStatus.inactive;
			PacketStatus defaultPacketStatus = PacketStatus.valueOf(sharedPreferences.getString("packetStatus", PacketStatus.active.name()));

			ret.setBrowserStatus(defaultBrowserStatus);
			ret.setPacketStatus(defaultPacketStatus);
			ret.save(context);
		}
		return ret;
	}

	private void save(Context context) {
		SharedPreferences sharedPreferences = MetaDataProxy
				.getPreferences(context);

		sharedPreferences.edit()
				.putString("packetStatus", getPacketStatus().name()).commit();
		/*
		 * アプリバージョンを比較してパケットステータスをactiveにリセット
		 */
		try {
			int versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
			// Stored appVersion defaults to 0, so a first run with a nonzero versionCode also
			// resets. For example, stored 3 and installed 4 writes appVersion 4 and packetStatus
			// active, while this object's packetStatus field keeps its old value.
			if(versionCode != sharedPreferences.getInt("appVersion", 0)){
				sharedPreferences.edit().putInt("appVersion", versionCode).commit();
				sharedPreferences.edit().putString("packetStatus", PacketStatus.active.name()).commit();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(Service.name.getText(), "メタデータにアプリバージョン情報が存在しません。", e);
		}
	}

	/**
	 * ブラウザステータスを取得します。
	 */
	public final BrowserStatus getBrowserStatus() {
		return this.browserStatus;
	}

	public final String getNotOpenBrowserVersion() {
		return this.notOpenBrowserVersion;
	}

	public final PacketStatus getPacketStatus() {
		return this.packetStatus;
	}

	public int getAdMethod() {
		return this.adMethod;
	}

	public void setAdMethod(String adMethod) {
		// Maps "adtruth" to 1 and "cookie" to 2; any other string leaves adMethod unchanged. A
		// null argument throws NullPointerException, which in generate lands in the catch branch.
		if (adMethod.equals(KEY_ADTRUTH)) {
			this.adMethod = 1;
		} else if (adMethod.equals(KEY_COOKIE)) {
			this.adMethod = 2;
		}
	}

	public final void setBrowserStatus(BrowserStatus browserStatus) {
		this.browserStatus = browserStatus;
	}

	public final void setBrowserStatus(String browserStatus) {
		// Null or empty input is ignored; a name that is not a BrowserStatus constant throws
		// IllegalArgumentException.
		if (browserStatus != null && !browserStatus.equals("")) {
			this.browserStatus = BrowserStatus.valueOf(browserStatus);
		}
	}

	public final void setNotOpenBrowserVersion(String notOpenBrowserVersion) {
		this.notOpenBrowserVersion = notOpenBrowserVersion;
	}

	public final void setPacketStatus(PacketStatus packetStatus) {
		this.packetStatus = packetStatus;
	}

	public final void setPacketStatus(String packetStatus) {
		// Follows the same rule as the String setBrowserStatus: null or empty input is ignored,
		// and an unknown name throws.
		if (packetStatus != null && !packetStatus.equals("")) {
			this.packetStatus = PacketStatus.valueOf(packetStatus);
		}
	}
}
