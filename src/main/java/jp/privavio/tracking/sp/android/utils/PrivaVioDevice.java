/*
 * Collects device identifiers: IMEI, a stored random UUID, Android ID, Wi-Fi MAC address, a SHA
 * digest of the MAC, and an advertising ID read from preferences. It returns either the one chosen
 * by the deviceId setting, defaulting to IMEI, or all of them in a DeviceID object. Whether getId
 * MD5-hashes the value comes from the hash setting, which defaults to true. getMacAddress can
 * block the calling thread for tens of seconds, and getOdin, getAllId and getId for the MAC and
 * ODIN types wait on it.
 */
package jp.privavio.tracking.sp.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.entity.DeviceID;

public final class PrivaVioDevice {

    private PrivaVioDevice() {

    }

    public static DeviceID getAllId(final Context context) {

        // Returns raw values and ignores the hash setting.
        return getAllId(context, false);
    }

    public static DeviceID getAllId(final Context context, final boolean hash) {

        DeviceID result = new DeviceID();
        // The hash argument decides here, not the hash setting that getId uses; encryptMd5 returns
        // null for null or empty IDs, so a missing MAC stays null.
        if (hash) {
            result.setImei(Crypto.encryptMd5(getImei(context)));
            result.setUuid(Crypto.encryptMd5(getUuid(context)));
            result.setMacAddress(Crypto.encryptMd5(getMacAddress(context)));
            result.setAndroidId(Crypto.encryptMd5(getAndroidId(context)));
            result.setOdin(Crypto.encryptMd5(getOdin(context)));
            result.setGoogleAdId(Crypto.encryptMd5(getGoogleAdId(context)));
        } else {
            result.setImei(getImei(context));
            result.setUuid(getUuid(context));
            result.setMacAddress(getMacAddress(context));
            result.setAndroidId(getAndroidId(context));
            result.setOdin(getOdin(context));
            result.setGoogleAdId(getGoogleAdId(context));
        }
        return result;
    }

    private static String getAndroidId(final Context context) {

        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static DeviceId getDeviceIdType(final Context context) {

        // Case is ignored, so both constant names and their text forms, such as "imei" or "IMEI",
        // match; null or any other value falls back to imei.
        String type = MetaDataProxy.getString(context, MetaData.deviceId);
        DeviceId result;
        if (type == null) {
            result = DeviceId.imei;
        } else if (DeviceId.imei.name().equalsIgnoreCase(type)) {
            result = DeviceId.imei;
        } else if (DeviceId.uuid.name().equalsIgnoreCase(type)) {
            result = DeviceId.uuid;
        } else if (DeviceId.androidId.name().equalsIgnoreCase(type)) {
            result = DeviceId.androidId;
        } else if (DeviceId.macAddress.name().equalsIgnoreCase(type)) {
            result = DeviceId.macAddress;
        } else if (DeviceId.odin.name().equalsIgnoreCase(type)) {
            result = DeviceId.odin;
        } else if (DeviceId.googleAdId.name().equalsIgnoreCase(type)) {
            result = DeviceId.googleAdId;
        } else if (DeviceId.all.name().equalsIgnoreCase(type)) {
            result = DeviceId.all;
        } else {
            result = DeviceId.imei;
        }
        return result;
    }

    public static String getGoogleAdId(final Context context) {

        SharedPreferences sp = MetaDataProxy.getPreferences(context);
        // Only reads a value stored under the googleAdId key in the shared preferences file,
        // returning the fifteen-zero placeholder when none is stored; no ad service is queried
        // here.
        String result = sp.getString(DeviceId.googleAdId.name(), "000000000000000");
        Logger.info(Service.name.getText(), "getGoogleAdId " + result);
        return result;
    }

    public static String getId(final Context context) {

        return getId(context, getDeviceIdType(context));
    }

    public static String getId(final Context context, final DeviceId id) {

        String result;
        // Hashes the raw ID with MD5; since getImei substitutes a placeholder, a hashed IMEI is
        // never null, whereas a missing MAC gives null.
        if (isHash(context)) {
            result = Crypto.encryptMd5(getIdAsRaw(context, id));
        } else {
            result = getIdAsRaw(context, id);
        }
        return result;
    }

    public static String getIdAsRaw(final Context context, final DeviceId id) {

        String result;
        if (DeviceId.imei.equals(id)) {
            result = getImei(context);
        } else if (DeviceId.all.equals(id)) {
            result = getImei(context);
        } else if (DeviceId.uuid.equals(id)) {
            result = getUuid(context);
        } else if (DeviceId.androidId.equals(id)) {
            result = getAndroidId(context);
        } else if (DeviceId.macAddress.equals(id)) {
            result = getMacAddress(context);
        } else if (DeviceId.odin.equals(id)) {
            result = getOdin(context);
        } else if (DeviceId.googleAdId.equals(id)) {
            result = getGoogleAdId(context);
        } else {
            // A null id also ends here, because each equals check is called on the constant.
            result = getImei(context);
        }
        return result;
    }

    private static String getImei(final Context context) {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String result;
        if (tm != null) {
            result = tm.getDeviceId();
        } else {
            result = null;
        }
        // Null, empty, all-zero or "0" results all become the same fifteen-zero placeholder, so an
        // unknown IMEI never comes back null.
        if (result == null || result.length() == 0 || result.equals("000000000000000")
                || result.equals("0")) {
            result = "000000000000000";
        }
        return result;
    }

    private static String getMacAddress(final Context context) {

        String retVal = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            retVal = wifiInfo.getMacAddress();
            if (retVal == null) {
                // MACアドレスが取れなかった場合 Wi-Fi をつけてループを回して MACアドレスが取れるのを待つ
                boolean wifi = wifiManager.isWifiEnabled();
                if (!wifi) {
                    wifiManager.setWifiEnabled(true);
                }
                // At most ten polls with a 2000 ms sleep after each, so up to about 20 s; the
                // check at the top stops the loop once a poll returned a MAC, but the sleep after
                // that poll still runs.
                for (int i = 0; i < 10; i++) {
                    if (null != retVal) {
                        break;
                    }
                    wifiInfo = wifiManager.getConnectionInfo();
                    retVal = wifiInfo.getMacAddress();
                    Thread.sleep(2000);
                }
                // If this method turned Wi-Fi on, it waits another 10 s and then switches it off
                // again, so the total wait can reach about 30 s.
                if (!wifi) {
                    Thread.sleep(10000);
                    wifiManager.setWifiEnabled(false);
                }
            }
        } catch (InterruptedException e) {
            Logger.error(Service.name.getText(), "割り込みが発生しました", e);
            // An interrupt discards any MAC already read, and null is returned.
            retVal = null;
        }
        return retVal;
    }

    private static String getOdin(final Context context) {

        // A null MAC gives a null result, because encryptSha returns null for null or empty input.
        String odin = getMacAddress(context);
        return Crypto.encryptSha(odin);
    }

    private static String getUuid(final Context context) {

        SharedPreferences sp = MetaDataProxy.getPreferences(context);
        // The UUID is generated once and saved in the shared preferences file, so it stays the
        // same until app data is cleared.
        String result = sp.getString(DeviceId.uuid.name(), null);
        if (result == null) {
            result = UUID.randomUUID().toString();
            sp.edit().putString(DeviceId.uuid.name(), result).commit();
        }
        return result;
    }

    public static boolean isHash(final Context context) {

        // IDs are hashed unless the hash setting is stored or declared false.
        return MetaDataProxy.getBoolean(context, MetaData.hash, true);
    }

    /** デバイスID */
    public enum DeviceId {

                               /**
                                * Lookups in this class go by constant name or identity; the text
                                * values are not used by them.
                                */
                               all("All"), imei("IMEI"), uuid("UUID"), androidId("AndroidID"), macAddress(
                                       "MacAddress"), odin("ODIN"), googleAdId("GoogleAdId");

                               private String text = null;

                               DeviceId(final String text) {

                                   this.text = text;
                               }

                               public final String getText() {

                                   return this.text;
                               }
    }
}
