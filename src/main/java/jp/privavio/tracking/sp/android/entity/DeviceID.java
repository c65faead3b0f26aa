package jp.privavio.tracking.sp.android.entity;

/**
 * Plain holder for several device identifiers. Every field starts null and stays null until its
 * setter is called, so readers must expect any of them to be unset. Setters store the given value
 * with no check, and a later call simply overwrites the earlier one.
 */
public class DeviceID {
    // UUID
    private String uuid = null;
    // ANDROID_ID
    private String androidId = null;
    // Google Advertising ID
    private String googleAdId = null;
    // IMEI
    private String imei = null;
    // MACアドレス
    private String macAddress = null;
    // ODIN
    private String odin = null;

    /**
     * ANDROID_ID
     * @return
     */
    public final String getAndroidId() {
        return androidId;
    }
    
    /**
     * Google Advertising ID
     * @return
     */
    public final String getGoogleAdId() {
        return googleAdId;
    }
    
    /**
     * IMEI
     * @return
     */
    public final String getImei() {
        return imei;
    }
    
    /**
     * MACアドレス
     * @return
     */
    public final String getMacAddress() {
        return macAddress;
    }
    
    /**
     * ODIN
     * @return
     */
    public final String getOdin() {
        return odin;
    }
    
    /**
     * UUID
     * @return
     */
    public final String getUuid() {
        return uuid;
    }
    /**
     * ANDROID_ID
     * @param androidId
     */
    public final void setAndroidId(String androidId) {
        this.androidId = androidId;
    }
    /**
     * Google Advertising ID
     * @param googleAdId
     */
    public final void setGoogleAdId(String googleAdId) {
        this.googleAdId = googleAdId;
    }
    /**
     * IMEI
     * @param imei
     */
    public final void setImei(String imei) {
        this.imei = imei;
    }
    /**
     * MACアドレス
     * @param macAddress
     */
    public final void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
    /**
     * ODIN
     * @param odin
     */
    public final void setOdin(String odin) {
        this.odin = odin;
    }
    /**
     * UUID
     * @param uuid
     */
    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
