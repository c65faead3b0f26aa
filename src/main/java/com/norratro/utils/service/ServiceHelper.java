/*
 * Builds the shared values sent with service requests: CRC32-hashed device identifiers, a common
 * query of language, first six IMSI characters, service id, time zone and version, and a user
 * agent filled from a template. initialize stores them in static fields that the getters return;
 * these stay empty strings and version 0 until it runs, and a failure in the main step swaps in
 * fixed fallbacks. The other methods are independent helpers for URL encoding, version-based
 * WebView cache clearing, network checks, locale substitution and a settings comparison.
 */
package com.norratro.utils.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.webkit.WebView;

import com.norratro.core.AppConfig;
import com.norratro.config.DefaultAgentStrings;
import com.norratro.config.Settings;
import com.norratro.utils.android.PrefStorage;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.CRC32;

/**
 * サービスを使う時に、必要な補助的な情報を提供する共通のクラスです。
 * 
 */
public final class ServiceHelper{
	/*
	 * hash imei
	 * 端末のIMEIをCRC32ハッシュを用いて変換した値
	 * パラメータ名はhe
	 * hash imsi 
	 * 端末のIMSIをCRC32ハッシュを用いて変換した値 
	 * パラメータ名はhs
	 */
	private static String		hashImei		= "";
	private static String		hashImsi		= "";

	/*
	 * 共通パラメータとして挿入するクエリ 
	 */
	private static String		query			= "";
	
	private static int		mVersionCode			= 0;
    private static String       userAgent       = "";       //!< 端末情報を含むユーザーエージェント
    private static String       defaultUserAgent = "";

	/*
	 * クエリとして与えるパラメータ文字列の、URLEncode処理を開始
	 * "=", "&" は個別に処理
	 */
	public static String encodeParams(String src) {
		// If anything throws, the input is returned unchanged, and a null src returns null.
		String retParam = src;
		try{
			String encoded = "";
			String[] pairs = src.split("&");
			for (int i = 0; i < pairs.length ; i ++) {
				if (i != 0)
					encoded += "&";

				String[] keyAndValues = pairs[i].split("=");
				// Pairs with no '=' are dropped, and so are "k=" pairs because split discards
				// trailing empty strings, yet the '&' separator is still written. An extra '='
				// inside a value is re-encoded: "a=b&c&d=e=f" becomes "a=b&&d=e%3Df".
				if (keyAndValues.length > 1) {
					encoded += URLEncoder.encode(keyAndValues[0],"UTF-8");
					encoded += "=";
					for (int j = 0; j < keyAndValues.length - 1; j++) {
						if (j != 0)
							encoded += URLEncoder.encode("=","UTF-8");
						encoded += URLEncoder.encode(keyAndValues[j + 1],"UTF-8");
					}
				}
			}
			retParam = encoded;
		}catch (Exception e) {
		}
		return retParam;
	}

	/*
	 * 共通パラメータを構築する
	 * 	android引数の意味
	 *	context アプリケーションコンテキスト
	 */
	public static void initialize(Context context) {
		try {
			//アプリバージョンを得る
			int versionCodeInto;
			try {
				PackageManager pm;
				pm = context.getPackageManager();
		        PackageInfo app;
				app = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA );
				versionCodeInto = app.versionCode;
			} catch(Exception e) {
				versionCodeInto = 0;
			}

			TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

			/**
			 *共通パラメータ構築
			 */
	        String query;
			// The template decides which version placeholders appear; all three are replaced
			// later, and replacing one that is absent has no effect.
			if (!AppConfig.isTicketApp(context)) {
				query =
					"lang=%LANG%"
					+ "&hni=%HNI%"
					+ "&serviceId=%SERVICEID%"
					+ "&zoneOffset=%ZONEOFFSET%"
					+ "&runtimeVersion=%RV%"
					+ "&storeVersion=%SV%";
			} else {
				query =
					"lang=%LANG%"
					+ "&hni=%HNI%"
					+ "&serviceId=%SERVICEID%"
					+ "&zoneOffset=%ZONEOFFSET%"
					+ "&ticketAppVersion=%TV%";
			}
			if(AppConfig.getInstance().getAdditionalQuery().length() != 0) {
				query += "&" + AppConfig.getInstance().getAdditionalQuery();
			}

			//CRC32 hashの生成
			String imsi_string;
			String imei_string;
			try {
				imsi_string = DeviceIds.getImsi(manager);
				// This one fixed IMSI value is mapped straight to the failure fallback instead of
				// being hashed.
				if ("000000000000000".equals(imsi_string))
				{
					imsi_string ="00000000";
				}
				else
				{
					imsi_string = crc32Hex(imsi_string);
				}
			} catch (Exception e) {
				imsi_string ="00000000";
			}

            try {
            	imei_string = crc32Hex(DeviceIds.getImei(context));
            }
            catch (Exception e) {
                imei_string = "00000000";
            }


            String head_of_imsi;
            try {
            	// The first six IMSI characters fill hni; an IMSI that is missing or shorter than
            	// six characters throws here and falls back to six zeros.
            	head_of_imsi = DeviceIds.getImsi(manager).substring(0, 6);
            } catch (Exception e) {
            	head_of_imsi = "000000";
            }

            // The stored hashes keep their parameter names, for example "he=" followed by the hex
            // hash, and are inserted that way into the user agent below.
            hashImei = "he=%HASH_IMEI%"
					.replaceAll("%HASH_IMEI%", imei_string);
			hashImsi = "hs=%HASH_IMSI%"
					.replaceAll("%HASH_IMSI%", imsi_string);

			String lang;
			try {
				// Two-letter language from the locale string, so "ja_JP" gives "ja"; a locale
				// shorter than two characters throws and falls back to "en".
				lang = context.getResources().getConfiguration().locale.toString().substring(0, 2);
			}
			catch (Exception e) {
				lang = "en";
			}
			
			TimeZone tz = TimeZone.getDefault();
			Calendar calendar = Calendar.getInstance(tz);
			// Of all the substituted values, only this zone text is URL-encoded.
			String timeoffset = (String)DateFormat.format("z",calendar);

			ServiceHelper.query =
				query
				.replaceAll("%LANG%",         lang)
				.replaceAll("%RV%",           Integer.toString(versionCodeInto))
				.replaceAll("%SV%",           Integer.toString(versionCodeInto))
				.replaceAll("%TV%",           Integer.toString(versionCodeInto))
				.replaceAll("%HNI%",          head_of_imsi)
				.replaceAll("%SERVICEID%",    "" + AppConfig.getInstance().getServiceId())
				.replaceAll("%ZONEOFFSET%",	  URLEncoder.encode(timeoffset,"UTF-8"));


            // The version code is saved before the remaining steps, so it keeps its value even if
            // a later step throws and the catch below resets the other fields.
            mVersionCode = versionCodeInto;

            // A second lookup supplies the version name and the code for %GAME_VERSION_CODE%;
            // %VERSION_CODE% uses the value read above, which is 0 if that first lookup failed.
            PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA );
            String versionName = app.versionName;
            int versionCode = app.versionCode;
            userAgent = DefaultAgentStrings.userAgentTemplate;
            userAgent = userAgent
                    .replaceAll("%HASH_IMEI%", hashImei)
                    .replaceAll("%HASH_IMSI%", hashImsi)
                    .replaceAll("%VERSION_CODE%", Integer.toString(versionCodeInto))
                    .replaceAll("%SERVICE_ID%", "" + AppConfig.getInstance().getServiceId())
                    .replaceAll("%VERSION_NAME%", versionName)
                    .replaceAll("%GAME_VERSION_CODE%", Integer.toString(versionCode))
                    .replaceAll("%APPID%", AppConfig.getInstance().getAppId());
		} catch (Exception e) {
			ServiceHelper.hashImei = "00000000";
			ServiceHelper.hashImsi = "00000000";
			ServiceHelper.query = "";
            ServiceHelper.userAgent = DefaultAgentStrings.fallbackUserAgent;
		}
		
		return;
	}

	
	/*
	 * WebViewのキャッシュを削除する
	 * 	android引数の意味
	 *	context アプリケーションコンテキスト
	 *  fileName 保存先キーバリューストア用ファイル名
	 */
	public static void clearWebCache(Context context, String fileName) {
		try {
			String packageName = context.getPackageName();
			String versionNum;

			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			int versionCode = pi.versionCode;
			versionNum = Integer.toString(versionCode);
			
			String oldVersion = PrefStorage.getString(context,
                    "webcache_version", fileName);
			//保存したバージョンと異なればキャッシュを削除する
			if(!versionNum.equals(oldVersion)) {
                PrefStorage.putString(context, "webcache_version", versionNum, fileName);
                // A throwaway WebView is created only to call clearCache(true), which also removes
                // the cached files on disk.
                WebView webView = new WebView(context);
                webView.clearCache(true);
			}

		} catch (Exception e) {
		} 
	}

	/*
	 * ネットワークの接続を確認
	 *	android引数の意味
	 * 	cm	コネクティビティマネージャクラス
	 */
	public static boolean isNetworkConnected(ConnectivityManager cm) {
		boolean result = false;
		try {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			// No active network gives a null NetworkInfo and therefore false; a null cm throws and
			// is caught as false.
			if(networkInfo != null) {
				result = networkInfo.isConnected();
			}
		}
		catch(Exception e) {
			result = false;
		}

		return result;
	}
	
	/*
	 * ロケールの文字列を置き換える
	 * 
	 * 現在、対応している言語は、
	 * 日本語:ja / 韓国語:ko / 中国語:zh / それ以外:en となる
	 * 日本語、韓国語、中国語ならそれぞれの言語を設定し、それ以外なら英語を設定する
	 */
	public static String replaceLocale(Context context, String url) {
		final String CLocaleKey			= "%locale%";
		String strRet = url;
		//ロケール文字列を取得しそれを置き換えて返す
		if (strRet.indexOf(CLocaleKey) != -1) {
			String locale = context.getResources().getConfiguration().locale.toString();
			// Matches anywhere in the locale string, checked in the order ja, ko, zh, so "zh_TW"
			// gives "zh" and "fr_FR" gives "en".
			if (locale.indexOf("ja") != -1) {
				strRet = strRet.replaceAll(CLocaleKey, "ja");
			}else if (locale.indexOf("ko") != -1) {
				strRet = strRet.replaceAll(CLocaleKey, "ko");
			}else if (locale.indexOf("zh") != -1) {
				strRet = strRet.replaceAll(CLocaleKey, "zh");
			}else {
				strRet = strRet.replaceAll(CLocaleKey, "en");
			}
		}
		
		return strRet;
	}

	private static String crc32Hex(String s)
	{
		// getBytes uses the platform default charset, and Long.toHexString does not pad, so the
		// result is lower-case hex of up to eight digits; a CRC of 0x0000abcd gives "abcd".
		byte[] hexBytes = s.getBytes();

		CRC32 crc32 = new CRC32();
		crc32.reset();
		crc32.update(hexBytes);

		return Long.toHexString(crc32.getValue());
	}
	
	static public String getHashImei()
	{
		return hashImei;
	}
	static public String getHashImsi()
	{
		return hashImsi;
	}
	
	public static String getQuery()
	{
		return query;
	}
	
	public static String getUserAgent()
	{
		return userAgent;
	}
    public static String getDefaultUserAgent() {
        return defaultUserAgent;
    }

	public static int getVersionCode()
	{
		return mVersionCode;
	}

	public static boolean isConfigMatched()
	{
		// Compares entry 2 of the current and stored settings; a null current value throws
		// NullPointerException.
		String currentValue = Settings.getInstance().getCurrentValue(2);
		String storedValue = Settings.getInstance().getStoredValue(2);
		boolean isMatched = currentValue.equals(storedValue);
		return isMatched;
	}
}
