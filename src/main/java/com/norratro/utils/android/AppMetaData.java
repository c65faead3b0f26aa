package com.norratro.utils.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * マニフェストの meta-data です。
 */
public final class AppMetaData {

	/** The store the game data comes from (1 expansion file, 2 bundled, else download). */
	public static int getStoreType(Context context) {
		return getMetaDataInt(context, "ggee_store_type");
	}

	/** 0 when absent. */
	public static int getMetaDataInt(Context context, String name) {
		Bundle data = getMetaData(context);
		return data == null ? 0 : data.getInt(name, 0);
	}

	static Bundle getMetaData(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			return info.metaData;
		} catch (Exception e) {
			return null;
		}
	}
}
