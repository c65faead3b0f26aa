package com.norratro.utils.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * パッケージ情報です。
 */
public final class PackageUtils {

	/** The class name of the app's launcher activity. */
	public static String getMainActivityName(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return intent.getComponent().getClassName();
	}

	/** What goes before another app's package name in its store URL ("" when not set). */
	public static String getStoreFlavor(Context context) {
		Bundle data = AppMetaData.getMetaData(context);
		String flavor = data == null ? null : data.getString("ggee_store_flavor");
		return flavor == null ? "" : flavor;
	}
}
