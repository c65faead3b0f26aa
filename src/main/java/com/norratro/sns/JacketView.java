/*
 * Hosts a JavaScript-enabled WebView whose pages reach the app through a bridge object registered
 * as "vividruntime". Every constructor calls init, which installs the view client, settings,
 * default command factory, bridge and progress chrome client. set must be called before
 * loadUrlAddData, because it supplies the handler, app id, orientation and cookie and builds the
 * POST body that loadUrlAddData sends. Many bridge calls become Handler messages for the host.
 * _command runs a JSCommand that reports back through PageCommandListener, which loads returned
 * URLs, drives the transition effect and closes the client.
 */
package com.norratro.sns;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.util.EncodingUtils;

import com.norratro.core.AppConfig;
import com.norratro.core.KeyValueStore;
import com.norratro.utils.CloseableClient;
import com.norratro.utils.JSCommandInterface;
import com.norratro.utils.WebViewClientBase;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.android.TextActionTask;
import com.norratro.utils.android.TransitionEffect;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.CookieStore;
import com.norratro.utils.service.DeviceIds;
import com.norratro.utils.service.ServiceHelper;
import com.norratro.utils.service.TrackerMars;
import com.norratro.utils.service.WebLauncher;

public class JacketView extends WebView {

	/**
	 * Passed to the chrome client in init; setProgressbarVisibleThreshold replaces it later.
	 */
	private static final int PROGRESSBAR_VISIBLE_THRESHOLD_DEFAULT = 36;
	
	private static final String URL_ERROR = "file:///android_asset/ggee/jacket/%locale%/view/error.html";
	
	protected static final String URL_LOCAL_ADDRESS = "file:///android_asset/ggee/jacket/%locale%/";
	
	private String mUserAgent;
	
	Handler mHandler;
	String mAppID;
	private String mOrientation;
	private String mCookieurl;
	private String mPostdata;
	/**
	 * Starts as an empty string rather than null because loadUrlAddData calls length() on it, so
	 * setAddPostData must not be given null.
	 */
	private String mAddPostdata = "";
	private ProgressBar mProgressBar = null;
	
	JSCommandInterface mJSCommandInterface;
	
	private Activity mActivity;
	
	private ProgressChromeClient mWebChromeClient;
	
	TransitionEffect mTransitionEffect = null;
	
	final Activity getActivity() {
		return mActivity;
	}
	
	/**
	 * Set only by a first, non-repeated DOWN and cleared by the UP that follows, so an UP with no
	 * matching DOWN seen by this view is ignored.
	 */
	protected boolean mBackKeyTracking = false;
	
	/**
	 * While true, back finishes the activity instead of stepping through history; init resets it
	 * and setReceivedError sets it.
	 */
	protected boolean mReceivedError = false;
	
	/**
	 * Captured by the setWebViewClient override; goBack notifies it and
	 * PageCommandListener.onClose may close it.
	 */
	WebViewClientBase mWebViewClientBase;
	
	public JacketView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public JacketView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public JacketView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Called from set after mCookieurl is assigned; the cookie domain is server URL index 2 plus a
	 * fixed view path, and any failure only prints a stack trace.
	 */
	private void setJacketCookie() {
		Logger2.log("Jacket setJacketCookie start");
		try {
			String domain = KeyValueStore.getInstance().getServerUrl(2)+ "jacket/1.0.0/view/";
			CookieStore.setCookie(domain,mCookieurl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Logger2.log("JacketWebView dispatchKeyEvent:"+event.getKeyCode()+" "+event);
		// Only BACK is handled here; every other key goes to the superclass unchanged.
		switch (event.getKeyCode()) {
		
		case KeyEvent.KEYCODE_BACK:
			// Requiring repeat count 0 stops a held key from re-arming tracking on every repeat.
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				mBackKeyTracking = true;
			}
			if (event.getAction() == KeyEvent.ACTION_UP
					&& mBackKeyTracking) {
				mBackKeyTracking = false;
				
				// Goes back only when history exists and no error has been flagged; otherwise the
				// host activity is finished.
				if (canGoBack() && !mReceivedError) {
					Logger2.log("goBack");
					goBack();
				} else {
					// If the context is not an Activity, the cast throws, the exception is
					// swallowed and back does nothing.
					try {
						((Activity) getContext()).finish();
					} catch (Exception e) {
					}
				}
				
			}
			// BACK is consumed for every action, so the superclass never sees either the DOWN or
			// the UP.
			return true;

		default:
			break;
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void goBack() {
		// The client is told before navigation starts, so it sees the state from before the back
		// step.
		if(mWebViewClientBase != null) {
			mWebViewClientBase.onGoBack(this);
		}
		super.goBack();
	}
	
	public void init(){
		mReceivedError = false;
		// Goes through the overridden setWebViewClient, so mWebViewClientBase is filled in
		// whenever this client is a WebViewClientBase.
		setWebViewClient(new BaseWebViewClient(this, getContext()));
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings settings = getSettings();
		Logger2.log("JacketWebView setting");
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		Logger2.log("JacketWebView setting end");
		// Default factory making a plain JSCommand; setJSCommandInterface can replace it, and JI
		// reads the field on each call, so a replacement applies to later commands.
		mJSCommandInterface = new JSCommandInterface() {
			
			@Override
			public JSCommand create() {
				return new JSCommand();
			}
		};
		// Page script reaches the JI methods through the global name "vividruntime".
		addJavascriptInterface(new JI(this), "vividruntime");
		
		// Must exist before set, setTransmissionBgView or setProgressbarVisibleThreshold runs,
		// since each of them dereferences it; every constructor guarantees this.
		mWebChromeClient = new ProgressChromeClient();
		mWebChromeClient.setThreshold(PROGRESSBAR_VISIBLE_THRESHOLD_DEFAULT);
		setWebChromeClient(mWebChromeClient);
		
		this.requestFocus();
		
	}
	@Override
	public void setWebViewClient(WebViewClient client) {
		// A client that is not a WebViewClientBase is still installed, but mWebViewClientBase
		// keeps whatever reference it held before.
		if(client instanceof WebViewClientBase) {
			mWebViewClientBase = (WebViewClientBase)client;
		}
		super.setWebViewClient(client);
	}
	
	public void setTransmissionBgView(View v){
		mWebChromeClient.setTransmissionView(v);
	}
	
    public void loadAssetsErrorPage(String url,String htmlData){
    	try {
    		// strip the "file:///android_asset/" prefix to get the asset path
    		BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().getAssets().open(url.substring(22)),"UTF-8")); 
    		StringBuilder builder  = new StringBuilder(); 

    		for (String line = null; (line = reader.readLine()) != null;) {
    			builder.append(line).append("\n");
    		}
    		reader.close();
    		
            loadDataWithBaseURL(url, builder.toString(), "text/html", "UTF-8", htmlData);
    	} catch (Exception e) {
		    Logger2.log("onReceivedError() e:"+e.toString());
    	}
    }
	
	public void set(Handler h, String appid, String ori, String cookieurl, ProgressBar progressBar){
		mHandler = h;
		mAppID = appid;
		mOrientation = ori;
		mCookieurl = cookieurl;
		mProgressBar = progressBar;
		
		// The progress bar is handed to the chrome client, which decides when to show it using the
		// threshold.
		mWebChromeClient.setProgressBar(mProgressBar);
		
		// Used only below, to produce the hashed IMSI for the POST body.
		TelephonyManager tm = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
		mUserAgent = ServiceHelper.getUserAgent();
		Logger2.log("userAgent :"+mUserAgent);
		getSettings().setUserAgentString(mUserAgent);
		
		setJacketCookie();
		
		// DOM storage databases go under the app's own directory on external storage.
		String localStoragePath = Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+getContext().getPackageName()+"/files/localstorage";
		Logger2.log("LocalStorage: "+localStoragePath);
		getSettings().setDomStorageEnabled(true);
		getSettings().setDatabasePath(localStoragePath);
		
		// Only the exact string "portrait" gives "1"; any other value gives "2", and a null
		// orientation throws here.
		String vh = mOrientation.equals("portrait") ? "1" : "2";
		// For app id "123", "portrait" and package "com.example.app", this gives
		// "applicationId=123&vh=1&packageName=com.example.app&" followed by the ServiceHelper
		// query, then the hashed imsi and imei fields.
		mPostdata = "applicationId="+mAppID+"&vh="+vh+"&packageName="+getContext().getPackageName()+"&"+ServiceHelper.getQuery()+"&imsi="+DeviceIds.getHashImsi(tm)+"&imei="+DeviceIds.getHashImei(getContext());
		
	}

	/**
	 * Sends the body built by set, so set must run first.
	 */
	public void loadUrlAddData(String url) {
		Logger2.log("loadUrl url:"+url);
		try {
			String postdata = mPostdata;
			// Extra data is joined with "&", so adding "a=1" makes the body end in
			// "...&imei=<hash>&a=1".
			if(mAddPostdata.length()>0){
				postdata = postdata + "&" +mAddPostdata;
			}
			Logger2.log("post data:"+postdata);
			// Any exception here, including one from encoding the body, is logged and the page is
			// not loaded.
			super.postUrl(url, EncodingUtils.getBytes(postdata,"BASE64"));
		}
		catch (Exception e) {
			Logger2.log("wrong url: " + e.getMessage());
		}
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
	    
	    super.onVisibilityChanged(changedView, visibility);
	    
	    // Shows the effect that PageCommandListener.onStart created once this view becomes
	    // visible; visibleAnimation reaches this path through setVisibility.
	    if ( visibility == View.VISIBLE ) {
	    	try {
                if (mTransitionEffect != null) {
                    mTransitionEffect.setVisible(true);
                }
	    	} catch (Exception e) {
	    	}
	    }
	}
	
	public void visibleAnimation(){
		Logger2.log("start visibleAnimation");
		setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hook for subclasses, reached from PageCommandListener.onLoadTopPage.
	 */
	protected void loadGameTopUrl() {
		Logger2.log("loadGameTopUrl not support");
	}
	
	/**
	 * Empty hook for subclasses, called by ticket_openLocalMenu before it sends its message.
	 */
	protected void openLocalMenu() {
	}
	
	public void setJSCommandInterface(JSCommandInterface c){
		mJSCommandInterface = c;
	}

	
	public void setAddPostData(String postdata){
		mAddPostdata = postdata;
	}
	
	public void setActivity(Activity activity){
		mActivity = activity;
	}
	
	public void setReceivedError(boolean isError){
		mReceivedError = isError;
	}
	
	public void setProgressbarVisibleThreshold(int threshold){
		Logger2.log("setProgressbarVisibleThreshold() threshold:"+threshold);
		mWebChromeClient.setThreshold(threshold);
	}

	public static class JI implements noProguardInterface{

		CompleteListener mCompleteListener;
		final JacketView jacketView;

		public JI(JacketView v) {
			jacketView = v;


			// One listener per bridge, shared by every command that _command starts.
			mCompleteListener = new PageCommandListener(this);
		}

		@JavascriptInterface
		public void _command(String command){
			Logger2.log("postMessage msg:"+command);
			// The factory is read at call time, so whichever one setJSCommandInterface installed
			// last is used.
			JSCommand cmd = jacketView.mJSCommandInterface.create();
			cmd.setCompleteListener(mCompleteListener);
			// mAppID and mHandler stay null until set has been called.
			cmd.execute(command,jacketView.mAppID,jacketView,jacketView.mHandler,jacketView.getActivity());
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
			// If no activity can handle the intent, the error is logged and nothing opens.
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
			// Runs WebLauncher on the handler's thread instead of the JavaScript bridge thread.
			jacketView.mHandler.post(new UrlLaunchTask(this,url));
		}

		/** Initialize the app
		 */
		@JavascriptInterface
		public void jacket_initializeApp(){
			Logger2.log("jacket_initializeApp");
			try{
				// The host handler interprets the code; any exception, such as a null handler
				// before set, is swallowed.
				jacketView.mHandler.sendMessage(jacketView.mHandler.obtainMessage(327686, null));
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
			// The handler receives the name and the url as a two-element array, in that order.
			Message msg = jacketView.mHandler.obtainMessage(327685, params);
			jacketView.mHandler.sendMessage(msg);
		}

		/** Open the local menu
		 */
		@JavascriptInterface
		public void ticket_openLocalMenu(boolean param) {
			Logger2.log("ticket_openLocalMenu:"+param);
			// A false argument does nothing, not even the hook.
			if(param){
				jacketView.openLocalMenu();
				jacketView.mHandler.sendMessage(jacketView.mHandler.obtainMessage(327682, null));
			}
		}

		/** Store Launch
		 * @param appid
		 */
		@JavascriptInterface
		public void jacket_storeLaunch(String appid){
			Logger2.log("jacket_storeLaunch appid:"+appid);
			Message msg = jacketView.mHandler.obtainMessage(3, appid);
			jacketView.mHandler.sendMessage(msg);
		}

		/** Game Launch
		 * @param appid
		 */
		@JavascriptInterface
		public void jacket_launchGameByID(String appid){
			Logger2.log("jacket_launchGameByID appid:"+appid);
			Message msg = jacketView.mHandler.obtainMessage(2, appid);
			jacketView.mHandler.sendMessage(msg);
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
			Message msg = jacketView.mHandler.obtainMessage(6, null);
			jacketView.mHandler.sendMessage(msg);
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
			// CookieSyncManager.getInstance throws IllegalStateException until createInstance has
			// been called, so the manager is created the first time.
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
				jacketView.mHandler.sendMessage(jacketView.mHandler.obtainMessage(327684, data));
			}
			catch(Exception e){
			}
		}

		@JavascriptInterface
		public void jacket_setTrialLaunchParameter(String data) {
			try{
				jacketView.mHandler.sendMessage(jacketView.mHandler.obtainMessage(327687, data));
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
				// The message goes through TextActionTask with the handler, and the toast is shown
				// from onComplete; errors passed to onError are dropped.
				TextActionTask task = new TextActionTask(jacketView.mHandler,message);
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
				// Works like jacket_showToast, but onComplete puts the text on the clipboard as
				// plain text labelled "text".
				TextActionTask task = new TextActionTask(jacketView.mHandler, message);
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
			// Stays 0 when the version lookup throws, so callers get 0 on error.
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
				// type is a decimal string; only "1" returns data, other numbers log a warning,
				// and a non-numeric value throws NumberFormatException, which is caught, so an
				// empty string is returned.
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

		static final class UrlLaunchTask implements Runnable {

			final JI ji;
			final String url;

			UrlLaunchTask(JI ji, String url) {
				this.ji = ji;
				this.url = url;
			}

			@Override
			public final void run() {
				// The context is read when the task runs, not when it is posted.
				Context context = ji.jacketView.getContext();

				new WebLauncher(context, 0).open(url);
			}
		}

		/**
		 * Connects command progress back to the view: it loads URLs, sends handler messages,
		 * manages mTransitionEffect, and closes or resets pages.
		 */
		static final class PageCommandListener implements CompleteListener {

			final JI ji;

			PageCommandListener(JI ji) {
				this.ji = ji;
			}

			@Override
			public void onComplete(String msg) {
				Logger2.log("onComplete msg:"+msg);
				// A null result means there is nothing to load.
				if(msg != null){
					try {
						ji.jacketView.loadUrl(msg);
					} catch (Exception e) {
						Logger2.logError("JSCommand load url error",e);
					}
				}
			}

			@Override
			public void onReady() {
				ji.jacketView.mHandler.sendMessage(ji.jacketView.mHandler.obtainMessage(524289));
			}

			@Override
			public void onStart() {
				// A new effect is made at each start; onStop hides and clears it, and
				// onVisibilityChanged shows it again while it is set.
				ji.jacketView.mTransitionEffect = new TransitionEffect();
				ji.jacketView.mTransitionEffect.start();
			}

			@Override
			public void onMessage(String msg) {
				ji.jacketView.mHandler.sendMessage(ji.jacketView.mHandler.obtainMessage(524290, msg));
			}

			@Override
			public void onStop() {
				if (ji.jacketView.mTransitionEffect != null) {
					ji.jacketView.mTransitionEffect.setVisible(false);
					ji.jacketView.mTransitionEffect = null;
				}
			}

			@Override
			public void onClose() {
				// Only clients that also implement CloseableClient are closed; for any other
				// client this call does nothing.
				if(ji.jacketView.mWebViewClientBase != null && ji.jacketView.mWebViewClientBase instanceof CloseableClient){
					(((CloseableClient)ji.jacketView.mWebViewClientBase)).close();
				}
			}

			@Override
			public void onLoadTopPage() {
				ji.jacketView.loadGameTopUrl();
			}

		}
	}
}
