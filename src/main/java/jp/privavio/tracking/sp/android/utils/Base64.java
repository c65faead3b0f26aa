package jp.privavio.tracking.sp.android.utils;

/**
 * Base64 エンコード(改行なし)です。
 */
public final class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
