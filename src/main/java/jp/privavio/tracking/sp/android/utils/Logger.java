/*
 * Wraps android.util.Log so that debug, info and verbose output is gated by a static flag, while
 * error and warn always log. The flag starts false and changes only in setup.
 */
package jp.privavio.tracking.sp.android.utils;

import android.content.Context;
import android.util.Log;

import jp.privavio.tracking.sp.android.code.MetaData;

public final class Logger {

    private static boolean isEnable = false;

    private Logger() {

    }

    public static void debug(final String tag, final String str) {

        if (isEnable) {
            // String.valueOf turns a null message into the text "null" before logging.
            Log.d(tag, String.valueOf(str));
        }
    }

    public static void error(final String tag, final String str, final Throwable tr) {

        Log.e(tag, String.valueOf(str), tr);
    }

    public static void info(final String tag, final String str) {

        if (isEnable) {
            Log.i(tag, String.valueOf(str));
        }
    }

    public static void setup(final Context context) {

        // A stored preference wins over manifest meta-data, and logging stays off when neither has
        // the key.
        isEnable = MetaDataProxy.getBoolean(context, MetaData.Log, false);
    }

    public static void verbose(final String tag, final String str) {

        if (isEnable) {
            Log.v(tag, String.valueOf(str));
        }
    }

    public static void warn(final String tag, final String str) {

        Log.w(tag, String.valueOf(str));
    }
}
