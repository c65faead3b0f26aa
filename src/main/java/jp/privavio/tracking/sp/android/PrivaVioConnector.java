/*
 * Static entry points that report app activity to the tracking service. The course, event and
 * order methods prepare the logger, check the stored consent status and, only when it allows
 * sending, hand the call to a fresh Rest on a new thread, logging any exception instead of
 * throwing it. track starts an AdIdTask only when DiffDays says the day has changed. trackWithAdId
 * sends the launch request and then, by the application's ad method, either loads a hidden page
 * once in the shared static WebView or opens a browser. The consent and repair flows delegate to
 * PermissionProxy.
 */
package jp.privavio.tracking.sp.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.entity.PrivaVioOrderDetail;
import jp.privavio.tracking.sp.android.permission.DialogType;
import jp.privavio.tracking.sp.android.permission.PermissionProxy;
import jp.privavio.tracking.sp.android.utils.DiffDays;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * GMO mars 計測用 Connector.
 * <code>import jp.privavio.tracking.sp.android.PrivaVioConnector;</code>
 */
public final class PrivaVioConnector {
	/**
	 * Only static members are used, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private PrivaVioConnector() {}

	/** ブラウザ起動フラグの保存キー */
	protected static final String OPEN_FLG = "OpenedBrowser";

	/**
	 * コースの追加操作を計測します。<br/>
	 * track にてGMO mars の計測同意が得られていない場合はイベントを送信しません<br/>
	 * <code>addCourse(context, &quot;add&quot;, memberId);</code>
	 *
	 * @param context
	 *            現在のアプリケーションコンテキスト<br />
	 * @param courseCode
	 *            コース情報CD
	 * @param memberId
	 *            会員ID
	 */
	public static void addCourse(final Context context, final String courseCode, final String memberId) {
		Logger.setup(context);
		// When consent does not allow sending, the method returns without starting a thread, so
		// the event is dropped rather than queued.
		if (PermissionProxy.getStatus(context).isSend()) {
			// The request runs on its own thread so the network call never blocks the caller; any
			// Exception from Rest is caught and logged under the service name, so callers get no
			// signal of failure.
			new Thread(new Runnable(){
				public final void run() {
					try {
						new Rest(context).addCourse(courseCode, memberId);
					} catch (Exception e) {
						Logger.error(Service.name.getText() + " Event", "eventのデータ送信が失敗しました", e);
					}
				}
			}).start();
		}
	}

	/**
	 * コースの変更操作を計測します。<br/>
	 * track にてGMO mars の計測同意が得られていない場合はイベントを送信しません<br/>
	 * <code>changeCourse(context, &quot;change&quot;, memberId);</code>
	 *
	 * @param context
	 *            現在のアプリケーションコンテキスト<br />
	 * @param courseCode
	 *            コース情報CD
	 * @param memberId
	 *            会員ID
	 */
	public static void changeCourse(final Context context, final String courseCode, final String memberId) {
		Logger.setup(context);
		// Same consent gate and background send as addCourse, differing only in the Rest method
		// called.
		if (PermissionProxy.getStatus(context).isSend()) {
			new Thread(new Runnable(){
				public final void run() {
					try {
						new Rest(context).changeCourse(courseCode, memberId);
					} catch (Exception e) {
						Logger.error(Service.name.getText() + " Event", "eventのデータ送信が失敗しました", e);
					}
				}
			}).start();
		}
	}

	/**
	 * アプリケーション内のイベントを計測します。<br/>
	 * track にてGMO mars の計測同意が得られていない場合はイベントを送信しません<br/>
	 * <code>event(context, &quot;catogory:action&quot;);</code>
	 *
	 * @param context
	 *            現在のアプリケーションコンテキスト<br />
	 * @param eventCode
	 *            計測したいイベント名
	 */
	public static void event(final Context context, final String eventCode) {
		// Delegates with a null member id, so the event is sent without linking it to a member.
		event(context, eventCode, null);
	}

	/**
	 * アプリケーション内のイベントを会員ID と紐付けて計測します。<br/>
	 * track にてGMO mars の計測同意が得られていない場合はイベントを送信しません<br/>
	 * <code>event(context, &quot;catogory:action&quot;);</code>
	 *
	 * @param context
	 *            現在のアプリケーションコンテキスト<br />
	 * @param eventCode
	 *            計測したいイベント名
	 * @param memberId
	 *            会員ID
	 */
	public static void event(final Context context, final String eventCode, final String memberId) {
		Logger.setup(context);
		if (PermissionProxy.getStatus(context).isSend()) {
			new Thread(new Runnable(){
				public final void run() {
					try {
						new Rest(context).event(eventCode, memberId);
					} catch (Exception e) {
						Logger.error(Service.name.getText() + " Event", "eventのデータ送信が失敗しました", e);
					}
				}
			}).start();
		}
	}

	/**
	 * ブラウザの起動URL を取得します。
	 *
	 * @param context
	 *            現在のアプリケーションコンテキスト<br />
	 * @return ブラウザの起動URL
	 */
	public static String getBrowserUrl(final Context context) {
		return getBrowserUrl(context, null);
	}

	/**
	 * ブラウザの起動URL を取得します。
	 *
	 * @param context
	 *            現在のアプリケーションコンテキスト<br />
	 * @param beforeOpenBrowser
	 *            WebView の起動前に呼び出されるインターセプタ
	 * @return ブラウザの起動URL
	 */
	public static String getBrowserUrl(final Context context, BrowserInterceptor beforeOpenBrowser) {
		// A new TrackVirgin is created per call, and the interceptor, possibly null, is passed
		// through unchanged.
		return new TrackVirgin().getBrowserUrl(context, beforeOpenBrowser);
	}

	/**
	 * 注文完了イベントを計測します。<br/>
	 * track にてGMO mars の計測同意が得られていない場合はイベントを送信しません
	 *
	 * @param context
	 *            現在のアプリケーションコンテキスト<br />
	 * @param orderId
	 *            注文情報CD
	 * @param value
	 *            注文金額
	 * @param memberId
	 *            会員ID
	 * @param detail
	 *            注文情報の詳細
	 */
	public static void order(final Context context, final String orderId, final int value, final String memberId, final PrivaVioOrderDetail detail) {
		Logger.setup(context);
		// The int amount and the detail object go to Rest as given, under the same consent gate
		// and background thread as the other events.
		if (PermissionProxy.getStatus(context).isSend()) {
			new Thread(new Runnable(){
				public final void run() {
					try {
						new Rest(context).order(orderId, value, memberId, detail);
					} catch (Exception e) {
						Logger.error(Service.name.getText() + " Event", "eventのデータ送信が失敗しました", e);
					}
				}
			}).start();
		}
	}

	/**
	 * コースの削除操作を計測します。<br/>
	 *  track にてGMO mars の計測同意が得られていない場合はイベントを送信しません<br/>
	 * <code>removeCourse(context, &quot;remove&quot;, memberId);</code>
	 *
	 * @param context
	 *            現在のアプリケーションコンテキスト<br />
	 * @param courseCode
	 *            コース情報CD
	 * @param memberId
	 *            会員ID
	 */
	public static void removeCourse(final Context context, final String courseCode, final String memberId) {
		Logger.setup(context);
		if (PermissionProxy.getStatus(context).isSend()) {
			new Thread(new Runnable() {
				public final void run() {
					try {
						new Rest(context).removeCourse(courseCode, memberId);
					} catch (Exception e) {
						Logger.error(Service.name.getText() + " Event", "eventのデータ送信が失敗しました", e);
					}
				}
			}).start();
		}
	}

	/**
	 * WebView を使ってユーザーID の修復処理を開始します
	 * @param type
	 *            ダイアログの種類
	 * @param context
	 *            現在のアクティビティコンテキスト
	 */
	public static void repairPermission(DialogType type, Activity context) {
		repairPermission(type, context, null);
	}

	/**
	 * WebView を使ってユーザーID の修復処理を開始します
	 *
	 * @param type
	 *            ダイアログの種類
	 * @param context
	 *            現在のアクティビティコンテキスト
	 * @param beforeOpenBrowser
	 *            WebView の起動前に呼び出されるインターセプタ
	 */
	public static void repairPermission(DialogType type, Activity context, BrowserInterceptor beforeOpenBrowser) {
		// Each call builds its own PermissionProxy, so no proxy state carries over between
		// requests made through this class.
		new PermissionProxy().repair(type, context, beforeOpenBrowser);
	}

	/**
	 * WebView を使ってGMO mars の計測同意を開始します
	 * @param type
	 *            ダイアログの種類
	 * @param context
	 *            現在のアクティビティコンテキスト
	 */
	public static void setupPermission(DialogType type, Activity context) {
		setupPermission(type, context, null);
	}

	/**
	 * WebView を使ってGMO mars の計測同意を開始します
	 *
	 * @param type
	 *            ダイアログの種類
	 * @param context
	 *            現在のアクティビティコンテキスト
	 * @param beforeOpenBrowser
	 *            WebView の起動前に呼び出されるインターセプタ
	 */
	public static void setupPermission(DialogType type, Activity context, BrowserInterceptor beforeOpenBrowser) {
		new PermissionProxy().setup(type, context, beforeOpenBrowser);
	}

	/**
	 * アプリケーションの起動を計測します。同じ日に計測済みの場合は何もしません
	 * <code>track(context)</code>
	 *
	 * @param context
	 *            現在のアクティビティコンテキスト
	 */
	public static void track(final Context context) {
		track(context, (BrowserInterceptor)null);
	}

	/**
	 * アプリケーションの起動を計測します。同じ日に計測済みの場合は何もしません
	 * <code>track(context)</code>
	 *
	 * @param context
	 *            現在のアクティビティコンテキスト
	 * @param beforeOpenBrowser
	 *            WebView の起動前に呼び出されるインターセプタ
	 */
	public static void track(final Context context, final BrowserInterceptor beforeOpenBrowser) {
		Logger.setup(context);
		// When DiffDays reports the same day, nothing is started, so repeated calls within one day
		// cost only the logger setup.
		if (!DiffDays.isSameday(context)) {
			new AdIdTask(context, beforeOpenBrowser).execute();
		}
	}

	/**
	 * Shared by the posted setup tasks; the handler replaces it with a new WebView each time it
	 * receives a message, and a posted task uses whichever instance is current when it runs.
	 */
	static WebView webView;
	static String payload = "";

	private static String escapeJsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Sends the launch request and follows it with the ad step chosen by Application.getAdMethod:
	 * 1 loads the generated page in a hidden WebView unless OPEN_FLG is already set, 2 opens a
	 * browser, and other values do nothing further. It must be called on a thread with a Looper,
	 * because the Handler below binds to that thread and all WebView work is posted there.
	 */
	protected static void trackWithAdId(final Context context, final BrowserInterceptor beforeOpenBrowser) {
		final String baseUrl = "https://" + Service.browserDomain.getText();
		final String url = baseUrl + "/app/prefs.js";
		// Built before the consent check. The page loads prefs.js from the browser domain, then on
		// load navigates to the escaped browser URL with user_prefs appended from
		// fortyone.collect(), URI-encoded; the escaping keeps quotes or angle brackets in the URL
		// from ending the script string.
		final String html = "<html xmlns='https://www.w3.org/1999/xhtml'><head><script type='text/javascript' src='"+url+"'></script><script>function getAction() {   return '" + escapeJsString(new TrackVirgin().getBrowserUrl(context, beforeOpenBrowser)) + "' + '&user_prefs=' + encodeURIComponent(fortyone.collect());}</script></head><body onload='location.href = getAction();'></body></html>";
		if (PermissionProxy.getStatus(context).isSend()) {

			// The no-argument Handler binds to the current thread's Looper; any message, whatever
			// its code, creates a fresh WebView on that thread.
			final Handler webViewCreateHandler = new Handler() {
				public void handleMessage(Message msg) {
					webView = new WebView(context);
				}
			};

			// Both branches send the same track request and run the same hidden-page step; they
			// differ only in how ad method 2 opens the browser and in the logged message.
			if ( TrackVirgin.isOpenBlowserByFoce(context) ) {
				new Thread(new Runnable(){
					public final void run() {
						try {
							Application application = Application.generate(context);
							// The launch request is sent before any ad step, so it goes out even
							// when the ad method is neither 1 nor 2.
							new Rest(context).track();
							if (application.getAdMethod() == 1) {
								final SharedPreferences preferences = MetaDataProxy.getPreferences(context);
								// OPEN_FLG lets the hidden page load at most once per stored
								// preferences; ReceiverVirgin sets the same key after it opens a
								// browser, which also skips this step.
								if (!preferences.getBoolean(OPEN_FLG, false)) {
									// The creation message and the posted setup go through the
									// same handler queue, so the WebView exists before its
									// settings are touched; the sleep delays the post by a further
									// 200 ms.
									webViewCreateHandler.sendEmptyMessage(1);
									Thread.sleep(200L);
									webViewCreateHandler.post(new Runnable() { public void run() {
										webView.getSettings().setJavaScriptEnabled(true);
										// Caching is off, so prefs.js is fetched from the network
										// rather than reused from an earlier load.
										webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
										webView.setWebViewClient(new WebViewClient() {
											public void onPageFinished(WebView view, String url) {
												Logger.debug("webview", "onPageFinished:"+ url); super.onPageFinished(view, url);
											}
										    public boolean shouldOverrideUrlLoading(WebView view, String url) {
										    	// Returning false lets the WebView follow the page's
										    	// location.href navigation itself instead of passing
										    	// it to another app.
										    	return false;
										    }
										});
										Logger.debug("webview", html);
										// Using baseUrl as the base gives the inline page the
										// browser domain as its origin, matching the script URL.
										webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
										// The flag is written on the handler thread right after
										// the load is requested, not after the page finishes.
										preferences.edit()
											.putBoolean(OPEN_FLG, true)
											.commit();
									}});
								}
							}else if ( application.getAdMethod() == 2 ) {
								// In this branch ad method 2 uses the forced browser open and does
								// not pass the Application.
								new TrackVirgin().openBrowserByForce(context, beforeOpenBrowser);
							}
							
						} catch (Exception e) {
							Logger.error(Service.name.getText() + " Track", "trackのデータ送信が失敗しました", e);
						}
					}
				}).start();
			} else {
				
				new Thread(new Runnable(){
					public final void run() {
						try {

							Application application = Application.generate(context);

							new Rest(context).track();

							if (application.getAdMethod() == 1 ) {
								final SharedPreferences preferences = MetaDataProxy.getPreferences(context);
								if (!preferences.getBoolean(OPEN_FLG, false)) {
									webViewCreateHandler.sendEmptyMessage(1);
									Thread.sleep(200L);
									webViewCreateHandler.post(new Runnable() { public void run() {
										webView.getSettings().setJavaScriptEnabled(true);
										webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
										webView.setWebViewClient(new WebViewClient() {
											public void onPageFinished(WebView view, String url) {
												Logger.debug("webview", "onPageFinished:"+ url); super.onPageFinished(view, url);
											}
										    public boolean shouldOverrideUrlLoading(WebView view, String url) {
										    	return false;
										    }
										});
										Logger.debug("webview", html);
										webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
										preferences.edit()
										.putBoolean(OPEN_FLG, true)
										.commit();
									}});
								}
							}else if ( application.getAdMethod() == 2 ) {
								// Here the generated Application is handed to openBrowser.
								new TrackVirgin().openBrowser(context, beforeOpenBrowser, application);
							}
						} catch (Exception e) {
							Logger.error(Service.name.getText() + " Track", "アプリ起動に失敗しました", e);
						}
					}
				}).start();
			}
		}
	}
}
