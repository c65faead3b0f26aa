/*
 * Keeps a screen-scaling on/off flag in the private "screen_scale" preferences, which is offered
 * only when the smallest screen width is at least 600dp; the flag defaults to off and commit()
 * writes it synchronously.
 */
package com.norratro.utils.android;

import android.content.Context;
import android.content.res.Resources;

/**
 * ゲーム画面の拡大縮小の設定です。大きい画面(最小幅 600dp 以上)でだけ選べます。
 */
public final class ScreenScaleHelper {
	private static final String FILE = "screen_scale";

	public static boolean isScalable(Resources resources) {
		return resources.getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isScaleEnabled(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean("enabled", false);
	}

	public static void setScaleEnabled(Context context, boolean enabled) {
		context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).commit();
	}
}
