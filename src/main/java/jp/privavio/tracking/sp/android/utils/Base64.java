/*
 * Delegates to android.util.Base64 with NO_WRAP, which gives one line of Base64 for any byte
 * array.
 */
package jp.privavio.tracking.sp.android.utils;

/**
 * Base64 エンコード(改行なし)です。
 */
public final class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
