package com.norratro.utils.service;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * WebView と共有するクッキーです。
 */
public final class CookieStore {

	public static void setCookie(String url, String value) {
		CookieManager.getInstance().setCookie(url, value);
	}

	/**
	 * The cookies for the URL ("name=value; ..."), or only the first "name=value" when firstOnly.
	 * With sync the cookies are written to storage first.
	 */
	public static String getCookie(Context context, String url, boolean sync, boolean firstOnly) {
		CookieManager manager = CookieManager.getInstance();
		if (sync) {
			manager.flush();
		}
		String cookies = manager.getCookie(url);
		if (cookies != null && firstOnly) {
			cookies = cookies.split(";")[0].trim();
		}
		return cookies;
	}

	/** Keeps the cookies received so far (the Set-Cookie value is already in the manager). */
	public static void saveCookie(Context context, String setCookie) {
		CookieManager.getInstance().flush();
	}

	public static void clearCookies(Context context) {
		CookieManager.getInstance().removeExpiredCookie();
	}
}
