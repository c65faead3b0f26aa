/*
 * Both directions share run, which builds an AES/ECB/PKCS5Padding cipher from the raw key bytes.
 */
package com.norratro.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 鍵によるバイト列の暗号化と復号(AES)です。decrypt は encrypt の逆です。失敗したときは空の配列を返します。
 */
public final class CryptoUtil {

	public static byte[] encrypt(byte[] data, byte[] key) {
		return run(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decrypt(byte[] data, byte[] key) {
		return run(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] run(int mode, byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// The key must be 16, 24 or 32 bytes long. Any other length, or bad padding on
			// decrypt, lands in the catch and gives the empty array.
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			return new byte[0];
		}
	}
}
