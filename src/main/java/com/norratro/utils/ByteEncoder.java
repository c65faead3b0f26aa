package com.norratro.utils;

import java.util.Base64;

/**
 * Base64 エンコーダです。
 */
public final class ByteEncoder {

	public String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
