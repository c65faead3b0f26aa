package com.norratro.license;

/**
 * ライセンス確認に使う公開鍵とソルトです。
 */
public interface LicenseKeySource {
	/** The Base64 public key of the licensing server. */
	String getPublicKey();

	byte[] getSalt();
}
