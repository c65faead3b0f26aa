/*
 * Looks up, by notification ID, the app ID saved in the "alarm_global_ids" preferences. init must
 * run first so a context is set.
 */
package com.norratro.alarm;

import android.content.Context;

/**
 * 通知IDごとのアプリID(アラームを予約したアプリ)です。予約したときに preferences "alarm_global_ids" に書かれます。
 */
public final class GlobalIdStore {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    /** null when none is stored. */
    static String getGlobalId(String notificationId) {
        // The preferences are opened on each lookup.
        return context.getSharedPreferences("alarm_global_ids", Context.MODE_PRIVATE).getString(notificationId, null);
    }
}
