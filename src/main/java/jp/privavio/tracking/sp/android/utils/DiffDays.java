/*
 * Reports whether the app has already started today by comparing today's yyyyMMdd date with the
 * one stored in the default shared preferences. The first call on a later day stores the current
 * time and returns false, and later calls that day return true.
 */
package jp.privavio.tracking.sp.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DiffDays {

    private static final String SP_KEY_PREVIOUS_APP_STARTUP = "previousAppStartup";
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd");

    public static boolean isSameday(final Context context) {

        boolean result = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        try {
            Date thisTime = new Date();
            // With nothing stored the time is 0, an epoch date far below any current one, so the
            // first call ever counts as a new day.
            Date previousTime = new Date(sharedPrefs.getLong(SP_KEY_PREVIOUS_APP_STARTUP, 0L));
            // As yyyyMMdd integers, later days always compare greater, across month and year ends
            // too; if the clock goes back, the stored value stays and true is returned.
            int thisTimeN = Integer.parseInt(SDF.format(thisTime));
            int previousTimeN = Integer.parseInt(SDF.format(previousTime));
            if (thisTimeN > previousTimeN) {
                prefsEditor.putLong(SP_KEY_PREVIOUS_APP_STARTUP, thisTime.getTime()).commit();
            } else {
                result = true;
            }
        } catch (Exception exp) {
        }
        return result;
    }
}
