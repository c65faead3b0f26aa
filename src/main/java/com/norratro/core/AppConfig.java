/*
 * Loads settings.properties from this class's package once, in the static initializer, and answers
 * every lookup through get, where a system property with the same key wins over the file. The
 * typed readers parse that string: flag treats anything but "true" (in any case) as false, and
 * number gives 0 for absent or non-numeric text. The static and instance methods read the same
 * table, and the instance methods use fixed keys.
 */
package com.norratro.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.InputStream;
import java.util.Properties;

/**
 * アプリの設定値です。settings.properties から読み込み、同名のシステムプロパティが優先します。
 */
public final class AppConfig {
	private static final Properties values = new Properties();
	private static final AppConfig instance = new AppConfig();

	static {
		// A missing resource makes getResourceAsStream return null and load throw; the catch
		// swallows that and leaves the table empty, so every key then reads "".
		try {
			InputStream in = AppConfig.class.getResourceAsStream("settings.properties");
			values.load(in);
			in.close();
		} catch (Exception e) {
		}
	}

	public static AppConfig getInstance() {
		return instance;
	}

	/** A setting by name, "" when absent. */
	public static String get(String key) {
		// The file's value, or "" when the file lacks the key, is the default given to
		// System.getProperty, so a system property app.id=x overrides app.id from the file.
		return System.getProperty(key, values.getProperty(key, ""));
	}

	private static boolean flag(String key) {
		return Boolean.parseBoolean(get(key));
	}

	private static int number(String key) {
		try {
			// Text such as "" or "12a" throws NumberFormatException and reads as 0.
			return Integer.parseInt(get(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isTicketApp(Context context) {
		return flag("app.ticket");
	}

	public String getAppId() {
		return get("app.id");
	}

	public String getPackageName() {
		return get("app.package");
	}

	public String getAppScheme() {
		return get("app.scheme");
	}

	public int getServiceId() {
		return number("service.id");
	}

	public String getGameServiceId() {
		return get("service.game_id");
	}

	public int getPlatformType() {
		return number("service.platform_type");
	}

	public String getAdditionalQuery() {
		return get("app.additional_query");
	}

	public String getBaseUrl() {
		return get("server.ticket");
	}

	public String getLoginUrl() {
		return get("ticket.login_url");
	}

	public String getAccountSettingUrl() {
		return get("ticket.account_setting_url");
	}

	public String getMarketName() {
		return get("store.market_name");
	}

	public String getStoreUrlPrefix() {
		return get("store.url_prefix");
	}

	public String buildStoreUrl(String packageName, String appId) {
		// Appends the package name to store.url_prefix: prefix "p=" and package "a.b" give
		// "p=a.b".
		return getStoreUrlPrefix() + packageName;
	}

	/** "package class" of the game center app. */
	public String getGameCenterComponent() {
		return get("store.gamecenter_component");
	}

	/** The folder of downloaded data of one kind. */
	public String getDataPath(String kind) {
		// Depends on StoragePaths.baseDir, which RuntimeApplication sets in onCreate; before that
		// the result starts with the kind itself, e.g. "icons/".
		return StoragePaths.baseDir + kind + "/";
	}

	public boolean isSnsMode() {
		return flag("app.sns_mode");
	}

	public boolean isSingleTask() {
		return flag("app.single_task");
	}

	public boolean isLineNumberEnabled() {
		return flag("app.line_number");
	}

	public boolean isPayPalEnabled() {
		return flag("app.paypal");
	}

	public boolean isApkCleanupEnabled() {
		return flag("app.apk_cleanup");
	}

	/**
	 * The launch parameters another app gave in the intent's extras, as a query, with the URL the
	 * game reports to.
	 */
	public String buildLaunchQuery(Intent intent, String reportUrl) {
		// reportUrl always comes first, and each String extra follows as &key=value in the
		// Bundle's key order without URL encoding; extras of other types are dropped. For
		// reportUrl "r" and the extra a="1" the result is "reportUrl=r&a=1"; a null intent or one
		// with no extras gives only "reportUrl=r".
		StringBuilder query = new StringBuilder("reportUrl=").append(reportUrl);
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (value instanceof String) {
					query.append('&').append(key).append('=').append(value);
				}
			}
		}
		return query.toString();
	}
}
