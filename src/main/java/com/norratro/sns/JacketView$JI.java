package com.norratro.sns;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.norratro.core.AppConfig;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.android.TextActionTask;
import com.norratro.utils.service.DeviceIds;
import com.norratro.utils.service.ServiceHelper;
import com.norratro.utils.service.TrackerMars;

public class JacketView$JI implements noProguardInterface{

		CompleteListener mCompleteListener;
		final JacketView jacketView;
		
		public JacketView$JI(JacketView v) {
			jacketView = v;
			
			
			mCompleteListener = new JacketView$JI$4(this); 
		}

		@JavascriptInterface
		public void _command(String command){
			Logger2.log("postMessage msg:"+command);
			JSCommand cmd = jacketView.mJSCommandInterface.create();
			cmd.setCompleteListener(mCompleteListener);
			cmd.execute(command,jacketView.mAppID,jacketView,((JacketView)jacketView).mHandler,jacketView.getActivity());
		}

		/** View height
		 * @return int:height
		 */
		@JavascriptInterface
		public int jacket_displayHeight(){
			return jacketView.getHeight();
		}
		
		/** View width
		 * @return int:width
		 */
		@JavascriptInterface
		public int jacket_displayWidth(){
			return jacketView.getWidth();
		}

		/** start a activity
		 * @param uri_name
		 */
		@JavascriptInterface
		public void jacket_browserLaunch(String uri_name){
			Logger2.log("jacket_browserLaunch uri_name:"+uri_name);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri_name));
			try{
				jacketView.getContext().startActivity(i);
			}catch(Exception e){
				Logger2.logError("jacket_browserLaunch url:"+uri_name,e);
			}
		}
		
		/** Url Launch
		 * @param url
		 */
		@JavascriptInterface
		public void jacket_launchURL(String url) {
			((JacketView)jacketView).mHandler.post(new JacketView$JI$1(this,url));
		}

		/** Initialize the app
		 */
		@JavascriptInterface
		public void jacket_initializeApp(){
			Logger2.log("jacket_initializeApp");
			try{
				((JacketView)jacketView).mHandler.sendMessage(((JacketView)jacketView).mHandler.obtainMessage(327686, null));
			}
			catch(Exception e){
			}
		}

		/** Launch app
		 * @param name
		 * @param url
		 */
		@JavascriptInterface
		public void jacket_launchApp(String name, String url){
			Logger2.log("jacket_launchApp name:"+name+" url:"+url);
			String[] params = {name, url};
			Message msg = ((JacketView)jacketView).mHandler.obtainMessage(327685, params);
			((JacketView)jacketView).mHandler.sendMessage(msg);
		}
		
		/** Open the local menu
		 */
		@JavascriptInterface
		public void ticket_openLocalMenu(boolean param) {
			Logger2.log("ticket_openLocalMenu:"+param);
			if(param){
				jacketView.openLocalMenu();
				((JacketView)jacketView).mHandler.sendMessage(((JacketView)jacketView).mHandler.obtainMessage(327682, null));
			}
		}
		
		/** Store Launch
		 * @param appid
		 */
		@JavascriptInterface
		public void jacket_storeLaunch(String appid){
			Logger2.log("jacket_storeLaunch appid:"+appid);
			Message msg = ((JacketView)jacketView).mHandler.obtainMessage(3, appid);
			((JacketView)jacketView).mHandler.sendMessage(msg);
		}

		/** Game Launch
		 * @param appid
		 */
		@JavascriptInterface
		public void jacket_launchGameByID(String appid){
			Logger2.log("jacket_launchGameByID appid:"+appid);
			Message msg = ((JacketView)jacketView).mHandler.obtainMessage(2, appid);
			((JacketView)jacketView).mHandler.sendMessage(msg);
		}
		
		/** viewAdd (no-op)
		 * @param key
		 */
		@JavascriptInterface
		public void jacket_viewAdd(String key,int x , int y, int width, int height,boolean flag){
		}
		
		/** viewRemove
		 */
		@JavascriptInterface
		public void jacket_viewRemove(String key){
			Logger2.log("jacket_viewRemove");
			Message msg = ((JacketView)jacketView).mHandler.obtainMessage(6, null);
			((JacketView)jacketView).mHandler.sendMessage(msg);
		}
		
		/** viewLoadUrl (no-op)
		 * @param url
		 */
		@JavascriptInterface
		public void jacket_viewLoadUrl(String key,String url){
		}
		
		/** viewSetLayout (no-op)
		 * @param x
		 * @param y
		 * @param width
		 * @param height
		 */
		@JavascriptInterface
		public void jacket_viewSetLayout(String key,int x, int y, int width, int height){
		}
		
		/** viewSetVisibility (no-op)
		 * @param flag
		 */
		@JavascriptInterface
		public void jacket_viewSetVisibility(String key,boolean flag){
		}
		
		/** Screenshot mode (no-op)
		 */
		@JavascriptInterface
		public void jacket_screenshotTake(){
		}
		
		/** Screenshot upload (no-op)
		 */
		@JavascriptInterface
		public void jacket_screenshotUpload(){
		}
		
		/** Cookie synchronization
		 */
		@JavascriptInterface
		public void jacket_syncCookie(){
			CookieSyncManager csm = null;
			try{
				csm = CookieSyncManager.getInstance();
			}catch (IllegalStateException e) {
				csm = CookieSyncManager.createInstance(jacketView.getContext());
			}
			csm.sync();
		}
		
		@JavascriptInterface
		public void jacket_setLaunchParameter(String data) {
			try{
				((JacketView)jacketView).mHandler.sendMessage(((JacketView)jacketView).mHandler.obtainMessage(327684, data));
			}
			catch(Exception e){
			}
		}
		
		@JavascriptInterface
		public void jacket_setTrialLaunchParameter(String data) {
			try{
				((JacketView)jacketView).mHandler.sendMessage(((JacketView)jacketView).mHandler.obtainMessage(327687, data));
			}
			catch(Exception e){
			}
		}

		/** Show toast.
		 * @param message
		 */
		@JavascriptInterface
		public void jacket_showToast(String message) {
			try {
				TextActionTask task = new TextActionTask(((JacketView)jacketView).mHandler,message);
				task.setListener(new TextActionTask.OnResultListener() {
					
					@Override
					public void onError(Exception e) {
						
					}
					
					@Override
					public void onComplete(String message) {
						Toast.makeText(jacketView.getContext(), message, Toast.LENGTH_SHORT).show();
						
					}
				});
				task.execute();
			}
			catch (Exception e) {
			}
		}
		
		/** Set clipboard text.
		 * @param message
		 */
		@JavascriptInterface
		public void jacket_setClipboardText(String message) {
			try {
				TextActionTask task = new TextActionTask(((JacketView)jacketView).mHandler, message);
				task.setListener(new TextActionTask.OnResultListener() {
					
					@Override
					public void onError(Exception e) {
					}
					
					@Override
					public void onComplete(String message) {
						((ClipboardManager) jacketView.getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", message));
					}
				});
				task.execute();
			}
			catch (Exception e) {
			}
		}
		
		/** Get runtime version.
		 * @return version code, 0 on error
		 */
		@JavascriptInterface
		public int jacket_getRuntimeVersion() {
			int code = 0;
			try {
				code = ServiceHelper.getVersionCode();
			}
			catch (Exception e) {
				Logger2.logError("jacket_getRuntimeVersion error:" + e.toString());
			}
			return code;
		}
		
		/** Get hhid.
		 * @return hhid
		 */
		@JavascriptInterface
		public String jacket_getHhid() {
			return DeviceIds.getHhid(jacketView.getContext(), jacketView.mAppID);
		}
		
		/** Get app id.
		 * @return app id
		 */
		@JavascriptInterface
		public String jacket_getAppId() {
			return AppConfig.getInstance().getAppId();
		}

		/** Get application information.
		 */
		@JavascriptInterface
		public String jacket_getAppInfo(String type) {
		    Logger2.log("jacket_getAppInfo:" + type);
		    String info = "";
		    try {
		        switch (Integer.parseInt(type)) {
		        case 1:
		            info = TrackerMars.getAppInfo(jacketView.getContext());
		            break;

		        default:
		            Logger2.logWarning("unknown type:" + type);
		            break;
		        }
		    } catch (Exception e) {
                Logger2.log("jacket_getAppInfo error e:" + e.toString());
		    }
		    return info;
		}

	}
