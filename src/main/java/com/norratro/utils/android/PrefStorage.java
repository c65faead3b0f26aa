/*
 * Stores strings in private SharedPreferences, either as given or AES/CBC-encrypted and
 * Base64-encoded. The encrypted overloads use the entry name as both the preferences file name and
 * the key, and they go through the plain getString and putString. Errors in either direction are
 * logged and end quietly.
 */
package com.norratro.utils.android;

import android.content.Context;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences への文字列の保存です。5引数の形は鍵とIVで暗号化して保存します。
 */
public final class PrefStorage {

	/** "" when absent. */
	public static String getString(Context context, String key, String fileName) {
		// Missing entries come back as "" rather than null, which the decrypting getString relies
		// on.
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void putString(Context context, String key, String value, String fileName) {
		context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** Decrypts what putString(context, name, value, key, iv) stored; "" when absent or unreadable. */
	public static String getString(Context context, String name, String key, String iv) {
		// An absent entry reads as "", so that is returned without trying to decrypt.
		String stored = getString(context, name, name);
		if (stored.length() == 0) {
			return "";
		}
		try {
			// Any Base64, padding or key error lands in the catch and reads as "".
			return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(stored, Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			Logger2.logError(e);
			return "";
		}
	}

	public static void putString(Context context, String name, String value, String key, String iv) {
		try {
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.getBytes("UTF-8"));
			// NO_WRAP keeps the stored text on one line, and Base64.DEFAULT accepts it when
			// decoding.
			putString(context, name, Base64.encodeToString(encrypted, Base64.NO_WRAP), name);
		} catch (Exception e) {
			Logger2.logError(e);
		}
	}

	private static Cipher cipher(int mode, String key, String iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The key's UTF-8 bytes must be a valid AES key length (16, 24 or 32). Only the first 16
		// bytes of the iv are used, and an iv shorter than 16 bytes makes IvParameterSpec throw.
		cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
				new IvParameterSpec(iv.getBytes("UTF-8"), 0, 16));
		return cipher;
	}
}
