package com.norratro.sns;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.util.EncodingUtils;

import com.norratro.core.KeyValueStore;
import com.norratro.utils.JSCommandInterface;
import com.norratro.utils.WebViewClientBase;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.android.TransitionEffect;
import com.norratro.utils.service.CookieStore;
import com.norratro.utils.service.DeviceIds;
import com.norratro.utils.service.ServiceHelper;

public class JacketView extends WebView {

	private static final int PROGRESSBAR_VISIBLE_THRESHOLD_DEFAULT = 36;
	
	private static final String URL_ERROR = "file:///android_asset/ggee/jacket/%locale%/view/error.html";
	
	protected static final String URL_LOCAL_ADDRESS = "file:///android_asset/ggee/jacket/%locale%/";
	
	private String mUserAgent;
	
	Handler mHandler;
	String mAppID;
	private String mOrientation;
	private String mCookieurl;
	private String mPostdata;
	private String mAddPostdata = "";
	private ProgressBar mProgressBar = null;
	
	JSCommandInterface mJSCommandInterface;
	
	private Activity mActivity;
	
	private ProgressChromeClient mWebChromeClient;
	
	TransitionEffect mArg = null;
	
	final Activity getActivity() {
		return mActivity;
	}
	
	protected boolean mBackKeyTracking = false;
	
	protected boolean mReceivedError = false;
	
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
		switch (event.getKeyCode()) {
		
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				mBackKeyTracking = true;
			}
			if (event.getAction() == KeyEvent.ACTION_UP
					&& mBackKeyTracking) {
				mBackKeyTracking = false;
				
				if (canGoBack() && !mReceivedError) {
					Logger2.log("goBack");
					goBack();
				} else {
					try {
						((Activity) getContext()).finish();
					} catch (Exception e) {
					}
				}
				
			}
			return true;

		default:
			break;
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void goBack() {
		if(mWebViewClientBase != null) {
			mWebViewClientBase.onGoBack(this);
		}
		super.goBack();
	}
	
	public void init(){
		mReceivedError = false;
		setWebViewClient(new BaseWebViewClient(this, getContext()));
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings settings = getSettings();
		Logger2.log("JacketWebView setting");
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		Logger2.log("JacketWebView setting end");
		mJSCommandInterface = new JSCommandInterface() {
			
			@Override
			public JSCommand create() {
				return new JSCommand();
			}
		};
		addJavascriptInterface(new JacketView$JI(this), "vividruntime");
		
		mWebChromeClient = new ProgressChromeClient();
		mWebChromeClient.setThreshold(PROGRESSBAR_VISIBLE_THRESHOLD_DEFAULT);
		setWebChromeClient(mWebChromeClient);
		
		this.requestFocus();
		
	}
	@Override
	public void setWebViewClient(WebViewClient client) {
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
		
		mWebChromeClient.setProgressBar(mProgressBar);
		
		TelephonyManager tm = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
		mUserAgent = ServiceHelper.getUserAgent();
		Logger2.log("userAgent :"+mUserAgent);
		getSettings().setUserAgentString(mUserAgent);
		
		setJacketCookie();
		
		String localStoragePath = Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+getContext().getPackageName()+"/files/localstorage";
		Logger2.log("LocalStorage: "+localStoragePath);
		getSettings().setDomStorageEnabled(true);
		getSettings().setDatabasePath(localStoragePath);
		
		String vh = mOrientation.equals("portrait") ? "1" : "2";
		mPostdata = "applicationId="+mAppID+"&vh="+vh+"&packageName="+getContext().getPackageName()+"&"+ServiceHelper.getQuery()+"&imsi="+DeviceIds.getHashImsi(tm)+"&imei="+DeviceIds.getHashImei(getContext());
		
	}

	public void loadUrlAddData(String url) {
		Logger2.log("loadUrl url:"+url);
		try {
			String postdata = mPostdata;
			if(mAddPostdata.length()>0){
				postdata = postdata + "&" +mAddPostdata;
			}
			Logger2.log("post data:"+postdata);
			super.postUrl(url, EncodingUtils.getBytes(postdata,"BASE64"));
		}
		catch (Exception e) {
			Logger2.log("wrong url: " + e.getMessage());
		}
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
	    
	    super.onVisibilityChanged(changedView, visibility);
	    
	    if ( visibility == View.VISIBLE ) {
	    	try {
                if (mArg != null) {
                    mArg.setVisible(true);
                }
	    	} catch (Exception e) {
	    	}
	    }
	}
	
	public void visibleAnimation(){
		Logger2.log("start visibleAnimation");
		setVisibility(View.VISIBLE);
	}
	
	protected void loadGameTopUrl() {
		Logger2.log("loadGameTopUrl not support");
	}
	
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
	
}
