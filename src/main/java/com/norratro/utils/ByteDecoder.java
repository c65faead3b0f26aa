package com.norratro.utils;

import android.util.Base64;

/**
 * Base64 デコーダです。改行などの空白は読み飛ばします。
 */
public final class ByteDecoder {

	public byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
