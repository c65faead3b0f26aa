/*
 * Static entry points that take only an Activity and plain strings, so a caller can drive tracking
 * without building SDK objects. Each method that receives an access code first writes it into the
 * shared preferences through MetaDataProxy and only then calls the matching static method on
 * PrivaVioConnector, so the stored value is in place before that call runs. init stores the device
 * ID type and hash flag the same way, and PrivaVioDevice reads them back when building IDs.
 */
package jp.privavio.tracking.sp.android.unity;

import android.app.Activity;

import jp.privavio.tracking.sp.android.PrivaVioConnector;
import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public final class UnityConnector {

    private UnityConnector() {
    }

    public static void addCourse(final Activity activity, final String accessCode,
            final String courseId, final String attribute) {

        MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
        PrivaVioConnector.addCourse(activity, courseId, attribute);
    }

    public static void changeCourse(final Activity activity, final String accessCode,
            final String courseId, final String step) {

        MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
        PrivaVioConnector.changeCourse(activity, courseId, step);
    }

    public static void event(final Activity activity, final String accessCode,
            final String eventName) {

        // Passes a null event value, so both overloads store the access code the same way before
        // the event is sent.
        UnityConnector.event(activity, accessCode, eventName, null);
    }

    public static void event(final Activity activity, final String accessCode,
            final String eventName, final String eventValue) {

        MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
        PrivaVioConnector.event(activity, eventName, eventValue);
    }

    public static String getBrowserUrl(final Activity activity, final String accessCode) {

        MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
        // The second argument is always null here, and the URL string is returned as the connector
        // gives it.
        return PrivaVioConnector.getBrowserUrl(activity, null);
    }

    public static String getDeviceId(final Activity activity) {

        // The ID type and hashing come from the values init stored; with nothing stored or
        // declared, the type is IMEI and the value is MD5-hashed.
        return PrivaVioDevice.getId(activity);
    }

    public static void init(final Activity activity, final String deviceIdType,
            final String isHash) {

        MetaDataProxy.putString(activity, MetaData.deviceId, deviceIdType);
        // Boolean.valueOf(String) gives true only for "true" in any letter case; null, empty or
        // any other text stores false, which overrides the hash default of true.
        MetaDataProxy.putBoolean(activity, MetaData.hash, Boolean.valueOf(isHash));
    }

    public static void removeCourse(final Activity activity, final String accessCode,
            final String courseId, final String attribute) {

        MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
        PrivaVioConnector.removeCourse(activity, courseId, attribute);
    }

    public static void track(final Activity activity, final String accessCode,
            final String attribute) {

        MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
        // Reloads the logging flag before tracking, so debug, info and verbose output follow the
        // current setting.
        Logger.setup(activity);
        // The track call is posted to the UI thread, so this method returns before tracking runs,
        // and it receives the application context rather than the Activity.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                PrivaVioConnector.track(activity.getApplicationContext(), null);
            }
        });
    }
}
