/*
 * Shows the ad wall screen. onCreate copies the launch intent's extras into static fields, fixes
 * the screen orientation and inflates the wall layout. When the ad type is 2, it swaps in a second
 * title string. onStart creates the refresh runnable, fills the list and wires the OK button to
 * close the screen. Each list refresh reposts that runnable five seconds later, so the list and
 * status message keep refreshing until onStop removes it from the handler.
 */
package com.norratro.adview.adwall;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.LayoutIds;
import com.galsanix.vividruntime.launcher.StringIds;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.utils.ActivityBase;
import com.norratro.utils.noProguardInterface;

import java.util.List;

public class AdWallActivity extends ActivityBase implements noProguardInterface{
    /**
     * These are static so the getters below can read them without a reference to the activity.
     * Each launch overwrites them, so they hold the values of the most recent launch.
     */
    private static String mAppId = "";
    private static String mAppTitle = "";
    private static String mCookie = "";
    /**
     * Read from the "adwall_adtype" extra, which defaults to -1 when absent. Only the value 2
     * changes the title.
     */
    private static int mAdwallType = 0;
    private Context mContext;
    /**
     * Created with the activity on the main thread, so the refresh runnable runs on that thread.
     */
    private Handler mHandler = new Handler();
    private AdEntities mEntities = null;
    private Runnable mRunnable;
    private List mList;
    
    /**
     * アプリIDを取得します.
     * @return 設定されたアプリID
     */
    public static String getAppId() { return mAppId; }

    /**
     * アプリタイトルを取得します.
     * @return 設定されたアプリタイトル
     */
    public static String getAppTitle() { return mAppTitle; }

    /**
     * CookieURLを取得します.
     * @return 設定されたCookieURL
     */
    public static String getCookieUrl() { return mCookie; }

    @Override
    public String getPageName() { return "adwall"; }
    
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mContext = this;
        
        // If reading the extras throws, any field not yet assigned keeps its earlier static value.
        // The layout is still built below.
        try {
            Intent intent = getIntent();
            mAppId = intent.getStringExtra("appid");
            mAppTitle = intent.getStringExtra("title");
            mCookie = intent.getStringExtra("cookie_url");
            mAdwallType = intent.getIntExtra("adwall_adtype", -1);
            // A missing extra means portrait, and false selects landscape.
            boolean isPortrait  = intent.getBooleanExtra("adwall_portrait", true);
            if(isPortrait){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (Exception e) {
        }
        
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(LayoutIds.adwall, null);
        // Type 2 replaces the layout's title with the alternate string. Every other type keeps the
        // layout's own title.
        if(mAdwallType == 2){
            TextView title = (TextView)layout.findViewById(ViewIds.adwallTitle);
            title.setText(StringIds.adwallTitleType2);
        }
        // Must come before setContentView, because Android throws an AndroidRuntimeException if a
        // window feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
    }
    
    public void onDestroy(){
        super.onDestroy();
        mContext = null;
    }
    
    public void onStart(){
        super.onStart();
        // initializeAdEntities runs first so that updateList posts the new runnable rather than a
        // null one.
        try{
            initializeAdEntities();
            updateList();
        }catch(Exception e){
        }
        
        // Kept in a separate try so that a failure while filling the list still leaves the OK
        // button wired.
        try{
            Button ok = (Button)findViewById(ViewIds.okButton);
            ok.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    finish();
                }
            });
        }catch(Exception e){}
    }
    
    public void onStop(){
        super.onStop();
        try{
            // Removing the pending refresh stops the five-second cycle while the screen is hidden.
            // The next onStart begins a new cycle.
            finalizeAdEntities();
        }catch(Exception e){}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        return super.onKeyDown(keyCode, event);
    }
    
    public void initializeAdEntities(){
        mEntities = new AdEntities();
        // Each run refreshes the list and the message, and updateList reposts this runnable, which
        // keeps the cycle going.
        mRunnable = new Runnable(){ public void run(){ onAdUpdated(); } };
    }
    
    public void finalizeAdEntities(){
        // mRunnable is null until initializeAdEntities has run.
        if (mRunnable != null) mHandler.removeCallbacks(mRunnable);
    }
    
    public void onAdUpdated(){
        updateList();
        updateMessage();
    }
    
    /**
     * Sets an adapter only when the list holds items, replaces the click listener and schedules
     * the next refresh in 5000 ms. It returns 0 whenever it returns normally.
     */
    public int updateList(){
        ListView list = (ListView)findViewById(ViewIds.adList);
        try{
            mList = null;
            if(mList.size() != 0){
                AdAdapter adapter = new AdAdapter(mContext, LayoutIds.adwallItem, mList, mAdwallType);
                list.setAdapter(adapter);
            }
        }catch(Exception e){
        }
        
        // Set again on every refresh, replacing the previous listener.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public final void onItemClick(AdapterView parent, View view, int position, long id){
                ListView list = (ListView)parent;
                try{
                    list.getItemAtPosition(position);
                }catch(Exception e){
                }
            }
        });
        // Skipped if an exception escapes above, such as when the list view is not found. In that
        // case the cycle ends at this refresh.
        mHandler.postDelayed(mRunnable, 5000);
        
        return 0;
    }
    
    public void updateMessage(){
        try{
            TextView message = (TextView)findViewById(ViewIds.statusMessage);
            // The message is cleared first, so a list with items shows no text. Only a null or
            // empty list shows the no-ads string.
            message.setText("");
            if (mList == null || mList.size() == 0) {
                message.setText(mContext.getString(StringIds.noAdsMessage));
            }
        }catch(Exception e){
        }
    }
}
