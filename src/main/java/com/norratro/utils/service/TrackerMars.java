/*
 * Implements Tracker2 on top of the PrivaVio SDK. A session counts as valid only when the app
 * metadata holds a non-empty access code, and every tracking call does nothing while no session is
 * valid. Only trackEvent with "initial" or "launch" and the two purchase methods send data to
 * PrivaVioConnector; the other methods only log or are empty. setContext, setRootTag and setKey
 * each retry setupSession while no session is valid and are ignored once it is, so the context
 * from the first successful setContext stays in use. Each SDK call catches Throwable, so failures
 * are only logged.
 */
package com.norratro.utils.service;

import android.content.Context;

import com.norratro.core.AppConfig;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.noProguardInterface;

import jp.privavio.tracking.sp.android.PrivaVioConnector;
import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

import org.json.JSONObject;

/**
 * Tracker クラス(Mars用)です
 */
public final class TrackerMars implements noProguardInterface, Tracker2{
    /**
     * Key names for the JSON object built in getAppInfo.
     */
    private static final String PATAM_NAME_ACCESSCODE = "accessCode";    
    private static final String PATAM_NAME_UDID = "udid";
    /**
     * Upper length for item purchase action keys; only trackPurchaseItem checks it.
     */
    private static final int ACRTION_KEY_MAX_LENGTH = 30;    
    private Context mContext = null;
    /**
     * Set by setupSession when an access code exists and cleared by stopSession; it gates every
     * tracking method.
     */
    private boolean mIsValid = false;     //計測可能フラグ
    /**
     * Stored by trackPageView and reset to null by setupSession.
     */
    private String mPageName = null;
    /**
     * Always set and cleared together with mIsValid in this class.
     */
    private boolean mMarsUse = false;
    
    public TrackerMars() {
    }
    
    /**
     * Mars Beacon情報を取得する(Mars用)
     */
    public static String getAppInfo(Context context) {
        
        // Returns JSON with the access code and the PrivaVio device id when an access code exists;
        // otherwise, or on any Throwable, it returns an empty string.
        Logger2.debug("getAppInfo");
        
        String appInfo = "";
        try {                                                
            String acessCode = MetaDataProxy.getString(context, MetaData.AccessCode);
            if ((acessCode != null) && (acessCode.length() > 0)) {
                JSONObject userJson = new JSONObject();
                String detname = PATAM_NAME_ACCESSCODE;
                String deducid = PATAM_NAME_UDID;
                String udid = PrivaVioDevice.getId(context);
                userJson.put(detname, acessCode);
                userJson.put(deducid, udid);
                appInfo = userJson.toString();
            }   
            else {
                Logger2.debug("not MARS");
            }
            
        } catch (Throwable t) {
            Logger2.error("Get Mars Appinfo fail ");
            Logger2.debug(t.toString());
        }
                    
        return appInfo;
    }
    
    /**
     * Marsの利用可否を取得する
     */
    public static boolean getMarsStatus(Context context) {
        // Uses the same access-code test as setupSession, without needing a tracker instance.
        boolean status = false;
        
        Logger2.debug("getMarsStatus");
        
        try {
            String accessCode = MetaDataProxy.getString(context, MetaData.AccessCode);
            if ((accessCode != null) && (accessCode.length() > 0)) {
                status = true;
            }
            else {
                Logger2.debug("not MARS");
            }
        } catch (Throwable t) {
            Logger2.error("Get Mars Status fail ");
            Logger2.debug(t.toString());
        }
        
        return status;
    }
    
    /**
     * Init session.
     * API用のセッションを初期化します
     */
    private void setupSession() {
        
        // Any running session is stopped first, so a failed metadata read leaves the tracker
        // invalid rather than keeping the old session. mPageName is cleared even when setup fails.
        try {
            Logger2.debug("setupSession()");
    
            // セッションが既に開始されていたら終了します
            if (mIsValid) {
                stopSession();
            }  
            
            // セッション開始
            String accessCode = MetaDataProxy.getString(mContext, MetaData.AccessCode);                        
            if ((accessCode != null) && (accessCode.length() > 0)) {
                mMarsUse = true;
                mIsValid = true;   
            }
        } catch (Throwable t) {
            Logger2.error("Get Mars Setup fail ");
            Logger2.debug(t.toString());
        }
        
        mPageName = null;
    }

    @Override
    public void dispatch() {
        
        try {
            if (mIsValid) {
                Logger2.debug("dispatch()");
            }
        // CHECKSTYLE:OFF
        } catch (Throwable t) {
        // CHECKSTYLE:ON
            Logger2.debug(t);
        }
        
    }

    @Override
    public void setAttributeInt(boolean isOverWrite, int index, String name, AttributeValue value, int scope) {
    }

    @Override
    public void setAttributeString(boolean isOverWrite, int index, String name, String value) {
    }

    @Override
    public void setContext(Context context) {
        // Once a session is valid the new context is ignored; until then each call replaces the
        // context and retries setup.
        if (mIsValid) {
            return;
        }
        this.mContext = context;
        setupSession();
    }

    @Override
    public void setRootTag(String rootTag) {
        // rootTag itself is not used; the call only retries setup with the current mContext.
        if (mIsValid) {
            return;
        }
        setupSession();
    }

    @Override
    public void stopSession() {
        
        try {
            Logger2.debug("stopSession()");
        // CHECKSTYLE:OFF
        } catch (Throwable t) {
        // CHECKSTYLE:ON
            Logger2.debug(t);
        }
        
        // The flags are cleared even if the logging above throws.
        mMarsUse = false;
        mIsValid = false;
    }

    @Override
    public void trackEvent(String name) {
        
        try {
            if (mIsValid) {
                Logger2.debug("trackEvent(" + name + ")");
                
                // Of all event names, only "initial" and "launch" reach PrivaVioConnector.track.
                if (mMarsUse==true && (name.equals("initial") || name.equals("launch"))) {
                    PrivaVioConnector.track(mContext);
                }
            }
        // CHECKSTYLE:OFF
        } catch (Throwable t) {
        // CHECKSTYLE:ON
            Logger2.debug(t);
        }
        
    }
    
    /**
     * Not declared in Tracker2; it only logs while a session is valid.
     */
    public void trackEventWithInt(String name, AttributeValue trackType, int param) {
        
        try {
            if (mIsValid) {
                Logger2.debug("trackEventWithInt()");
            }
        // CHECKSTYLE:OFF
        } catch (Throwable t) {
        // CHECKSTYLE:ON
            Logger2.debug(t);
        }
    }

    @Override
    public void trackEventWithString(String gameServiceId, String accessToken) {
        
        try {
            if (mIsValid) {
                Logger2.debug("trackEventWithString()");
            }
        // CHECKSTYLE:OFF
        } catch (Throwable t) {
        // CHECKSTYLE:ON
            Logger2.debug(t);
        }
        
    }

    @Override
    public void trackPageView(String pageName) {
        
        try {            
            if (mIsValid) {
                Logger2.debug("trackPageView(" + pageName + ")");
            }
        // CHECKSTYLE:OFF
        } catch (Throwable t) {
        // CHECKSTYLE:ON
            Logger2.debug(t);
        }
        
        mPageName = pageName;
    }

    @Override
    public void trackPurchaseCoin(String accessToken, int product, String category) {
        
        try {
            if (mIsValid) {
                Logger2.debug("trackPurchaseCoin(" + accessToken + "," + product + "," + category + ")");
                
                // Only positive amounts are sent. The key is the game service id, then "G", then
                // the amount, so a service id "ABC" with 500 gives "ABCG500"; no length limit is
                // applied here.
                if (mMarsUse==true && (product > 0)) {
                    //G精算金額取得
                    String productG =  new StringBuilder( String.valueOf(product)).toString();
                    //ゲームサービスID取得
                    String gameServiceId = new StringBuilder( String.valueOf(AppConfig.getInstance().getGameServiceId())).toString();
                    String actionKeyG = new StringBuilder(gameServiceId).append("G").append(productG).toString();
                    Logger2.debug("Action Key:"+actionKeyG);
                    PrivaVioConnector.event(mContext, actionKeyG);
                }
            }
        // CHECKSTYLE:OFF
        } catch (Throwable t) {
        // CHECKSTYLE:ON
            Logger2.debug(t);
        }
        
    }

    @Override
    public void trackPurchaseItem(String accessToken, String product, int price, int itemId, String category) {
        
        try {
            if (mIsValid) {
                Logger2.debug("trackPurchaseItem(" + accessToken + "," + product + "," + price + "," + itemId + "," + category + ")");
                
                //G精算計測
                if (mMarsUse) {
                    // 金額取得
                    String productG =  new StringBuilder( String.valueOf(price)).toString();
                    //アイテムID取得
                    String productI =  String.format("%010d", Integer.valueOf(itemId));
                    //ゲームサービスID取得
                    String gameServiceId = AppConfig.getInstance().getGameServiceId();
                   
                    //「ゲームサービスID」＋「I」＋「商品ID」＋「G」＋「金額」（最大30文字まで）
                    String actionKeyTmp = new StringBuilder(gameServiceId).append("I").append(productI).append("G").toString();
                    // The prefix is the service id, "I", the item id zero-padded to ten digits (42
                    // becomes "0000000042"), and "G"; the price is appended only while the key
                    // stays within 30 characters.
                    int actionKeyTmpLength = actionKeyTmp.length();
                    int prductGLength = productG.length();
                    String actionKeyG = "";
                    // For example, a 12-character service id gives a 24-character prefix: a
                    // 4-digit price makes 28 and is kept, while a 7-digit price would make 31, so
                    // the key ends in "G". Only the price is ever left out; the prefix is never
                    // shortened.
                    if ((actionKeyTmpLength + prductGLength) > ACRTION_KEY_MAX_LENGTH) {
                        actionKeyG = new StringBuilder(actionKeyTmp).toString(); 
                    }
                    else {
                        actionKeyTmp = new StringBuilder(actionKeyTmp).append(productG).toString(); 
                        actionKeyG = new StringBuilder(actionKeyTmp).toString(); 
                    }                    
                    Logger2.debug("Action Key:"+actionKeyG);
                    PrivaVioConnector.event(mContext, actionKeyG);
                }
            }
        // CHECKSTYLE:OFF
        } catch (Throwable t) {
        // CHECKSTYLE:ON
            Logger2.debug(t);
        }
        
    }
    
    public void setKey(java.lang.String s, java.lang.String s1) {
        
        // Both arguments are unused; like setRootTag, this only retries setup while no session is
        // valid.
        if (mIsValid) {
            return;
        }
        setupSession();
    }
}
