/*
 * Reads settings by MetaData key, looking first in a private SharedPreferences file named by
 * Service.preference and falling back to the application's manifest meta-data; writes go only to
 * that file. Because a stored key always shadows the manifest, a value written with putString or
 * putBoolean overrides the manifest entry from then on. Writes use commit, so they are persisted
 * when the put method returns.
 */
package jp.privavio.tracking.sp.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.code.MetaData;

public final class MetaDataProxy {

    private MetaDataProxy() {

    }

    /**
     * booleanで情報を取得する。 最初にSharedPreferencesへの取得を行い、なければAndroidManifestからの取得を行う。
     * どちらにもなければdefaultValueを返す。
     */
    public static boolean getBoolean(final Context context, final MetaData metaData,
            final boolean defaultValue) {

        SharedPreferences sp = getPreferences(context);
        boolean result = defaultValue;
        // contains is checked first so that a stored false is not mistaken for a missing key; the
        // manifest is read only when the key is absent.
        if (sp.contains(metaData.getText())) {
            // A value stored under this key with another type makes getBoolean throw
            // ClassCastException, which is not caught here.
            result = sp.getBoolean(metaData.getText(), result);
        } else {
            try {
                Bundle md = getBundle(context);
                // A missing key in the bundle, or a failed lookup, leaves defaultValue.
                result = md.getBoolean(metaData.getText(), result);
            } catch (NameNotFoundException e) {
                // ignore
            }
        }
        return result;
    }

    private static Bundle getBundle(final Context context) throws NameNotFoundException {

        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle md = ai.metaData;
            // metaData is null when the manifest declares no meta-data entries, so an empty Bundle
            // spares callers a null check.
            return md != null ? md : Bundle.EMPTY;
        } catch (NameNotFoundException e) {
            Logger.error("ApplicationInfo", "取得に失敗しました", e);
            // Rethrown after logging so that each getter can catch it and fall back to its
            // default.
            throw e;
        }
    }

    public static SharedPreferences getPreferences(final Context context) {

        return context.getSharedPreferences(Service.preference.getText(),
                Context.MODE_PRIVATE);
    }

    /**
     * Stringで情報を取得する。 最初にSharedPreferencesへの取得を行い、なければAndroidManifestからの取得を行う。
     * どちらにもなければnullを返す。
     */
    public static String getString(final Context context, final MetaData metaData) {

        SharedPreferences sp = getPreferences(context);
        String result = null;
        if (sp.contains(metaData.getText())) {
            result = sp.getString(metaData.getText(), null);
        } else {
            try {
                Bundle md = getBundle(context);
                // A missing manifest key or a failed lookup leaves null.
                result = md.getString(metaData.getText());
            } catch (NameNotFoundException e) {
                // ignore
            }
        }
        return result;
    }

    public static void putBoolean(final Context context, final MetaData metaData,
            final boolean value) {

        getPreferences(context).edit().putBoolean(metaData.getText(), value).commit();
    }

    public static void putString(final Context context, final MetaData metaData, final String value) {

        // By the SharedPreferences contract, a null value removes the key, after which getString
        // falls back to the manifest again.
        getPreferences(context).edit().putString(metaData.getText(), value).commit();
    }
}
