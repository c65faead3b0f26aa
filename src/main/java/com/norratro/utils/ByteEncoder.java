package com.norratro.utils;

import android.util.Base64;

/**
 * Base64 エンコーダです。
 */
public final class ByteEncoder {

	public String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
