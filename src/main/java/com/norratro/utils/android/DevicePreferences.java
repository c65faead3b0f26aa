/*
 * Reads and writes per-device strings through PrefStorage, keeping every key in the one store
 * named by FILE.
 */
package com.norratro.utils.android;

import android.content.Context;

/**
 * 端末ごとの記録値です。
 */
public final class DevicePreferences {
	private static final String FILE = "device_preferences";

	/** "" when absent. */
	public static String getString(Context context, String key) {
		return PrefStorage.getString(context, key, FILE);
	}

	public static void putString(Context context, String key, String value) {
		PrefStorage.putString(context, key, value, FILE);
	}
}
