/*
 * Reads the IMEI, IMSI and SIM operator code from TelephonyManager, falling back to zeros when a
 * value is null or the call throws, and derives short ids as the hex CRC32 of those strings.
 */
package com.norratro.utils.service;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.zip.CRC32;

/**
 * 端末の識別子です。取得できないときは "000000000000000" を返します。
 */
public final class DeviceIds {
	private static final String NONE = "000000000000000";

	public static String getImei(Context context) {
		try {
			String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			return id == null ? NONE : id;
		} catch (Exception e) {
			return NONE;
		}
	}

	public static String getImsi(TelephonyManager manager) {
		try {
			String id = manager.getSubscriberId();
			return id == null ? NONE : id;
		} catch (Exception e) {
			return NONE;
		}
	}

	public static String getHashImei(Context context) {
		return crc32Hex(getImei(context));
	}

	public static String getHashImsi(TelephonyManager manager) {
		return crc32Hex(getImsi(manager));
	}

	/** MCC and MNC of the SIM, padded with "0" to at least six characters. */
	public static String getNetworkCode(TelephonyManager manager) {
		String code = "";
		try {
			code = manager.getSimOperator();
		} catch (Exception e) {
		}
		StringBuilder padded = new StringBuilder(code == null ? "" : code);
		// For example, operator "44010" becomes "440100", and an empty or failed read becomes
		// "000000"; longer codes are left as they are.
		while (padded.length() < 6) {
			padded.append('0');
		}
		return padded.toString();
	}

	/** The hashed handset id for one app. */
	public static String getHhid(Context context, String appId) {
		// Appending appId before hashing gives each app a different value for the same device.
		return crc32Hex(getImei(context) + appId);
	}

	private static String crc32Hex(String s) {
		CRC32 crc32 = new CRC32();
		// getBytes() uses the platform default charset.
		crc32.update(s.getBytes());
		// toHexString drops leading zeros, so the result has up to eight hex digits, not always
		// eight.
		return Long.toHexString(crc32.getValue());
	}
}
