/*
 * Builds a cookie string that pairs a value with a SHA-1 hex signature over the path, the value
 * and a salt, and stores it through PrefStorage under "local_" plus the name. The Context comes
 * from the static setContext, which must be called before put.
 */
package com.norratro.utils.service;

import android.content.Context;

import com.norratro.core.AppConfig;
import com.norratro.utils.android.PrefStorage;

import java.security.MessageDigest;

/**
 * ユーザー情報を署名付きのクッキーとして保存します。HttpConnection と RoDownloader が "local_" + 名前で読みます。
 */
public final class SignedParams {
	private static Context context;
	private final String path;

	/** @param path the path the cookie is for */
	public SignedParams(String path) {
		this.path = path;
	}

	public static void setContext(Context appContext) {
		context = appContext;
	}

	public static String getSalt() {
		return AppConfig.get("signed_params.salt");
	}

	/** Stores "name=value; name_sig=SHA-1(path + value + salt)". */
	public void put(String name, String value, String salt) {
		// For example, name "uid" and value "42" give "uid=42; uid_sig=" followed by the
		// 40-character hex SHA-1 of path + "42" + salt.
		String cookie = name + "=" + value + "; " + name + "_sig=" + sha1Hex(path + value + salt);
		PrefStorage.putString(context, "local_" + name, cookie, "nvme0oda4tyu3gjs");
	}

	private static String sha1Hex(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
				// %02x keeps a leading zero for each byte, so every byte adds exactly two
				// characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			// If the digest cannot be computed, the signature part is left empty.
			return "";
		}
	}
}
