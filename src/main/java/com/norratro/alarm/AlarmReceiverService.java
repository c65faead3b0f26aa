/*
 * Handles alarm intents on an IntentService worker thread while a partial wake lock keeps the CPU
 * running. startAlarmService acquires the shared static wake lock, points the intent at this
 * service and starts it. onHandleIntent releases that lock in its finally block, so each start
 * must be matched by one handled intent. A notification action posts either a banner, only when
 * the app id check passes, or a plain notification that opens the main activity. A dialog action
 * starts AlarmActivity with the intent's extras.
 */
package com.norratro.alarm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.norratro.core.AppConfig;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.android.NotificationFactory;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.service.TrackingManager;

/**
 * アラーム機能のサービスクラス
 * 通知の生成、通知をタップした時のIntentを作成する
 */
public class AlarmReceiverService extends IntentService {

    /**
     * Created on the first startAlarmService call and reused afterwards. Wake locks are reference
     * counted by default, so every acquire needs one release.
     */
    protected static PowerManager.WakeLock wakeLock = null;

    public AlarmReceiverService() {
        // IntentService uses this string to name its worker thread, and here it is empty.
        super("");
        Logger2.debug("********** AlarmReceiverService create");
    }
    /**
     * サービスへIntentを送信する
     * 
     * @param context
     * @param intent
     */
    public static void startAlarmService(Context context,Intent intent) {
        Logger2.debug("runIntentInService start");
        PowerManager manager = null;
        if(wakeLock == null){
            manager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ALARM_LIB");
        }
        wakeLock.acquire();
        // Redirects whatever intent the caller built to this service, keeping its action and
        // extras.
        intent.setClassName(context, AlarmReceiverService.class.getName());
        context.startService(intent);
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    
    @Override
    public final void onHandleIntent(Intent intent){
        try{
            Context context = getApplicationContext();
            // An intent without an action throws a NullPointerException here. The finally block
            // still releases the wake lock before the exception propagates.
            if(intent.getAction().equals("intent.action.notification")){//ステータスバーへの表示
                Logger2.debug("setNotification");
                // A "banner" extra selects the banner path. Without it, a plain notification is
                // posted with no app id check.
                if(intent.hasExtra("banner")){
                    if(this.isNotification(intent)){
                      setBannerNotification(context,intent);
                    }
                }else{
                    Logger2.debug("setNormalNotification");
                    Context con = context.getApplicationContext();
                    String msg = intent.getStringExtra("msg");
                    // The notification id is also the PendingIntent request code. A later alarm
                    // with the same id therefore replaces both the shown notification and its
                    // pending intent.
                    int id = intent.getIntExtra("id", 0);
                    int ltype = intent.getIntExtra("ltype", 0);
                    String appId  = intent.getStringExtra("appid");
                    NotificationManager nm = (NotificationManager)con.getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                    launchIntent.setClassName(context,PackageUtils.getMainActivityName(context));
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if(appId!= null){
                        launchIntent.putExtra("appid", appId);
                    }
                    // ltype 1 marks the launch as a direct play. Any other value, including the
                    // default 0, adds no play type.
                    if(ltype == 1){
                        launchIntent.putExtra("playtype", "direct");
                    }
                    PendingIntent pi = PendingIntent.getActivity(con, id, launchIntent,PendingIntent.FLAG_CANCEL_CURRENT);
                    Notification note = NotificationFactory.createNotification(con, id, msg, System.currentTimeMillis(), pi);
                    nm.notify(id, note);
                    
                }
            }
            
            if(intent.getAction().equals("intent.action.dialog")){//ダイアログ表示
                Intent dialog = new Intent(context,AlarmActivity.class);
                dialog.putExtras(intent.getExtras());
                // NEW_TASK is required because the activity is started from a service context,
                // which has no task of its own.
                dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dialog); 
            }
        }finally{
            wakeLock.release();    
        }
    }
    
    /**
     * Returns true when the intent's app id equals this app's configured id. Otherwise it returns
     * true when the global id stored under the notification id, as a string, equals it; for
     * example, id 7 is looked up under the key "7". Any exception is logged and yields false.
     */
    private static boolean isNotification(final Intent intent){
        try{
            String appId = intent.getStringExtra("appid");
            int id = intent.getIntExtra("id", 0);
            if(AppConfig.getInstance().getAppId().equals(appId)){
                return true;
            }else{
                String globalId = GlobalIdStore.getGlobalId(String.valueOf(id));
                Logger2.debug("appid:" + appId);
                Logger2.debug("globalId:" + globalId);
                if(AppConfig.getInstance().getAppId().equals(globalId)){
                    return true;
                }
            }
        }catch(Exception e){
            Logger2.error("isNotification error",e);
        }
        Logger2.debug("isNotification false");
        return false;
    }
    
    //バナー通知の生成
    private void setBannerNotification(final Context context,final Intent intent){
        // Nothing is posted or tracked when the intent has no app id. isOtherApp is true when the
        // app id differs from this app's own id. The page view path joins the app id,
        // "alarm_banner" and the id; for example, app "a1" with id 7 gives "a1/alarm_banner/7".
        try{
            Context con = context.getApplicationContext();
            String title = intent.getStringExtra("title");
            String msg = intent.getStringExtra("msg");
            String banner = intent.getStringExtra("banner");
            String appId = intent.getStringExtra("appid");
            int id = intent.getIntExtra("id", 0);
            if(appId != null){
                boolean isOtherApp = !AppConfig.getInstance().getAppId().equals(appId);
                PendingIntent pi = createPendingIntent(context,intent);
                Notification note = NotificationFactory.createBannerNotification(con, title, msg, banner, isOtherApp, pi);
                NotificationManager nm = (NotificationManager)con.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(id, note);
                // The context, root tag and page view calls sit between lock and unlock, both
                // keyed by this class's simple name.
                TrackingManager.lock(this.getClass().getSimpleName());
                TrackingManager.setContext(context.getApplicationContext());
                TrackingManager.setRootTag(AppConfig.getInstance().getAppId());
                TrackingManager.trackPageView(appId + "/alarm_banner/" + id);
                TrackingManager.unlock(this.getClass().getSimpleName());
            }
        }catch(Exception e){
            Logger2.error("setBannerNotification error",e);
        }
    }

    //通知押下時のIntentの作成
    private static PendingIntent createPendingIntent(final Context context,final Intent intent){
        // Stays null if any step below throws, and setBannerNotification then passes that null to
        // the banner factory.
        PendingIntent pi =null;
        try{
            Context con = context.getApplicationContext();
            String appId = intent.getStringExtra("appid");
            int id = intent.getIntExtra("id", 0);
            Intent i;
            // This app's own banner reopens its main activity as a direct play. Any other app id
            // opens the trial screen with that id and the alarm flag.
            if(AppConfig.getInstance().getAppId().equals(appId)){
                i = new Intent(Intent.ACTION_MAIN);
                i.setClassName(context,PackageUtils.getMainActivityName(context));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("appid", appId);
                i.putExtra("playtype", "direct");
                pi = PendingIntent.getActivity(con,id,i,PendingIntent.FLAG_CANCEL_CURRENT);
            }else{
                i = new Intent(Intent.ACTION_MAIN);
                // The class is loaded by name, so if it cannot be found the catch below logs the
                // error and null is returned.
                i.setClass(context, java.lang.Class.forName("com.norratro.webgame.TrialActivity"));
                i.putExtra("appid", appId);
                i.putExtra("alarm", true);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The request code is the notification id, as for this app's own banners, so a
                // later banner with another id leaves the earlier one's intent in place.
                pi = PendingIntent.getActivity(con, id, i, PendingIntent.FLAG_CANCEL_CURRENT);
            }
        }catch(Exception e){
            Logger2.error("getIntent error",e);
        }
        return pi;
    }
}
