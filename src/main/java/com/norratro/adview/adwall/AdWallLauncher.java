/*
 * Starts the ad wall screen from a caller's activity. start stores the app id, cookie URL and ad
 * type, and stops when the cookie URL or app id is null; otherwise it sends message 0 to the
 * handler. The handler builds an intent carrying those values, the runtime's app title and a
 * portrait flag taken from the static orientation string. When the key-value store reports status
 * 0, it replaces that intent with a MoreAppsActivity intent; otherwise it targets AdWallActivity
 * by class name.
 */
package com.norratro.adview.adwall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.galsanix.vividruntime.launcher.RuntimeInfo;
import com.norratro.core.KeyValueStore;
import com.norratro.utils.android.Logger2;

import jp.ralravex.moreapps.MoreAppsActivity;

public final class AdWallLauncher {
    Activity activity;
    Context context;
    String appId;
    String cookieUrl;
    int adType;
    /**
     * Static, so it is shared by every launcher. Any value other than "portrait", including null,
     * produces the landscape flag.
     */
    static String orientation;
	private final String defaultOrientation = "portrait";
	/**
	 * The no-argument Handler constructor binds it to the looper of the thread that constructs the
	 * launcher, so startActivity runs on that thread.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			final int HANDLER_MSG_ADWALL_START   = 0;
			Logger2.debug("handlerMessage");
			
            Intent intent = new Intent();
            intent.putExtra("appid", appId);
            intent.putExtra("title", RuntimeInfo.getInstance().getAppTitle());
            intent.putExtra("cookie_url", cookieUrl);
            intent.putExtra("adwall_adtype", adType);
            if( defaultOrientation.equals(orientation)){
                intent.putExtra("adwall_portrait", true);
            }else{
                intent.putExtra("adwall_portrait", false);
            }            
            try{
                Intent moreAppsIntent = null;
			
                switch(msg.what)
                {
                    case HANDLER_MSG_ADWALL_START:{
                    	Logger2.verbose("HANDLER_MSG_ADWALL_START");
                    	// KeyValueStoreの状態が0の時はSmaADのオファーウォールを起動する
                    	if (KeyValueStore.getInstance().getStatus() == 0) {
                    		try {
                    			// SmaAD Code
                    			Logger2.debug("start a SmaAD Offer Wall.");
								moreAppsIntent = new Intent(context, MoreAppsActivity.class);
								moreAppsIntent.putExtra("MoreAppsZoneId", "YOUR_MOREAPPS_ZONE_ID");
								// The replacement carries only the zone id. The app id, title,
								// cookie URL, ad type and orientation extras put on the first
								// intent are dropped.
								intent = moreAppsIntent;
							} catch (Exception e) {
								Logger2.error(e.getMessage());
							} catch (Throwable t) {
							}
                    	}else{
                    	    // setClassName with a context resolves the class inside the context's
                    	    // own package.
                    	    intent.setClassName(context, "com.norratro.adview.adwall.AdWallActivity");
                    	}                 	
						break;
                    }
                    // Any other message code leaves the intent with no target component.
                    default:{
                        
                    }
                    break;
                }
                Logger2.debug("startActivity");
					// A failure here is only logged. It cannot reach start's caller, because the
					// message is handled after start has returned.
					activity.startActivity(intent);
            }catch(Exception e){
            	Logger2.error("startActivity failed " + e);
            }
		}
	};

	public static void setOrientation(String orient){
		orientation = orient;
	}
	
    public AdWallLauncher(Context context, Activity activity)
    {
    	this.activity = activity;
        this.context = context;
        appId = null;
		cookieUrl = null;
	}
    
    /**
     * The fields are assigned before the null checks, so a rejected call still overwrites the
     * stored values. The cookie URL is checked first, so when both values are null only the cookie
     * error is logged.
     */
    public final void start(String appid, String cookieurl, int adtype){
        final int HANDLER_MSG_ADWALL_START   = 0;
    	Logger2.verbose("mStartActivityHandler.sendEmptyMessage(HANDLER_MSG_ADWALL_START)");
        appId = appid;
        cookieUrl = cookieurl;
        adType = adtype;
        if(cookieUrl == null){
            Logger2.error("AdWall Bad State: Cookie URL is empty.");
            return;
        }else if(appid == null){
            Logger2.error("AdWall Bad State: App ID is empty.");
            return;
        }else{
            // The message is sent rather than starting the activity directly, so the start happens
            // on the handler's thread after this method returns.
            handler.sendEmptyMessage(HANDLER_MSG_ADWALL_START);
        }
    }
}
