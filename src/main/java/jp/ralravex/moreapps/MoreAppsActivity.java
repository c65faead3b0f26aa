/*
 * Shows a web page of promoted apps for one zone and records clicks on apps that are not
 * installed. onCreate reads the zone and header-bar options from the Intent, builds the layout,
 * opens the per-zone click database and starts AppListFetchTask on a CSV list. onAppListReceived
 * parses that list into maps keyed by ad id, collects the ids of listed apps that are already
 * installed, and loads the page with them. Its WebViewClient keeps moreApps pages inside the view
 * and sends other links to outside apps. onRestart runs MoreAppsIntentService and fetches the list
 * again.
 */
package jp.ralravex.moreapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({ "SetJavaScriptEnabled", "SimpleDateFormat" })
public class MoreAppsActivity extends Activity implements AppListListener {
	ProgressDialog dialog = null;
	// Filled by getInstalledApplications only when the parsed list is non-empty, and read again
	// when an ad link is clicked.
	List installedApps = null;
	WebView webView;
	boolean headerBarEnabled;
	private int backgroundColor;
	// Drawable resource id for the header bar; -1 means no resource, so only the plain color is
	// used.
	private int background;
	private String buttonText;
	private LinearLayout rootLayout;
	// The one spinner shown while an in-page navigation loads. It is set to null after every
	// dismiss, so null means no spinner is showing.
	static ProgressDialog progressDialog;
	// All three maps are keyed by the ad id string: packageNames maps it to a package name, and
	// types and flags map it to numeric strings from the same CSV record.
	HashMap packageNames;
	HashMap types;
	HashMap flags;
	private ClickStatusDbHelper dbHelper;
	public SQLiteDatabase database;
	// True from loadUrl or onPageStarted until the page finishes or fails. While it is true, the
	// back key and the close button do not finish the activity.
	Boolean loading;
	static String zoneId;

	// Returns capture group 1 of the first match, or null when nothing matches. For example,
	// adid=([0-9]+) applied to ...?adid=42&x=1 gives 42.
	public static String matchGroup(String regex, String target) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(target);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}
	
	// The dialog cannot be cancelled, so its single button, which finishes the activity, is the
	// only way out.
	final void showErrorDialog(String title, String err) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(err);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("戻る", new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setCancelable(false);
		AlertDialog d = builder.create();
		d.show();
	}
	
	// ネットワーク接続エラー
	@Override
	public final void onConnectionError() {
		showErrorDialog("エラー", "ネットワークに接続できません");
	}

	// アプリリストの取得完了
	@Override
	public final void onAppListReceived(String content) {
		Log.d("MOREAPPS", content);
		Log.d("MOREAPPS", "GET_APP_LIST START");
		// The maps are rebuilt on every call, so the refetch started in onRestart replaces the
		// previous list.
		packageNames = new HashMap();
		types = new HashMap();
		flags = new HashMap();
		if (content != null && content.length() > 0) {
			// The content is a flat comma list read in groups of four: ad id, package name, type,
			// flag. For example, 5,com.a.b,1,0 maps id 5 to com.a.b with type 1 and flag 0. A
			// later group with the same id overwrites an earlier one.
			String list[] = content.split(",");
			for (int i = 0; i < list.length; i += 4) {
				if (list[i] != null && list[i + 1] != null
						&& list[i + 2] != null && list[i + 3] != null) {
					packageNames.put(list[i], list[i + 1]);
					types.put(list[i], list[i + 2]);
					flags.put(list[i], list[i + 3]);
				}
			}
		}
		Log.d("MOREAPPS", "GET_APP_LIST END");
		// A new WebView is created on each call; its tag lets findViewWithTag return it below.
		final WebView webview = new WebView(this);
		webview.setTag("MOREAPPS_WEB_VIEW");
		rootLayout.removeView(webView);
		// The view is added after the header bar, if there is one, so the page fills the space
		// below it.
		rootLayout.addView(webview, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		String installedIds = "";

		if (packageNames.size() != 0) {
			installedApps = getPackageManager().getInstalledApplications(
					PackageManager.GET_META_DATA);

			// installedIds joins the ids of installed packages with '-', e.g. ids 3 and 7 give
			// "3-7". The order follows HashMap iteration, and it stays empty when none are
			// installed.
			for (Object pname : packageNames.keySet()) {
				for (int i = 0; i < installedApps.size(); i++) {
					if (((String) packageNames.get(pname))
							.equals(((ApplicationInfo) installedApps.get(i)).packageName)) {
						if (installedIds.length() == 0) {
							installedIds += (String) pname;
						} else {
							installedIds += '-' + (String) pname;
						}
					}
				}
			}
		}

		Log.d("MOREAPPS", "WEB_VIEW START");
		// webView now points at the new page, which the key handling uses.
		webView = (WebView) rootLayout.findViewWithTag("MOREAPPS_WEB_VIEW");
		String url = "https://ad.adnetwork.example/moreApps/2/"
				+ zoneId + "/android/?h=" + installedIds;
		
                Log.d("MOREAPPS", "WEB_VIEW URL: " + url);
		webView.setVerticalScrollbarOverlay(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		// Set before loadUrl so the back key and close button are ignored until the first page
		// finishes.
		loading = true;
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Dismisses any spinner started by a navigation inside the page.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				loading = false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loading = true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				showErrorDialog("エラー", "ネットワークに接続できません");
				loading = false;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The branch order decides the outcome. Mail and dial links go to other apps, and
				// close and refresh markers act on the activity. Any URL outside the moreApps path
				// opens in an outside app, while moreApps pages load in place behind a spinner.
				if (url.startsWith("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					return true;
				} else if (url.startsWith("tel:")) {
					// phone call
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					return true;
				} else if (url.indexOf("closeMoreApps") > 0) {
					finish();
				} else if (url.indexOf("refreshMoreApps") > 0) {
					view.reload();
				} else if (!url.startsWith("https://ad.adnetwork.example/moreApps/")
						&& !url.startsWith("http://ad.adnetwork.example/moreApps/")) {
					if (url.startsWith("https://ad.adnetwork.example")
							|| url.startsWith("http://ad.adnetwork.example")) {
						Log.d("MOREAPPS", "OPEN_URL_BEFORE: " + url);
						// A link with no numeric adid is left for the WebView to load.
						String pid = matchGroup("adid=([0-9]+)", url);
						if (pid == null) {
							return false;
						}
						String bundleId = (String) packageNames.get(pid);
						
						Boolean install = false;
						for (int i = 0; i < installedApps.size(); i++) {
							if (bundleId.equals(((ApplicationInfo) installedApps.get(i)).packageName)) {
								install = true;
							}
						}
						
						// A click row is saved only when the app is not installed and its flag is
						// 0. type becomes "2" for any positive type value and "1" otherwise.
						if (!install &&
								Integer.valueOf((String) flags.get(pid)) == 0) {
							Log.d("MOREAPPS", "NOT INSTALLED: " + (String)packageNames.get(pid));
							String type = (Integer.valueOf((String) types
									.get(pid))) > 0 ? "2" : "1";
	
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyyMMddHHmmss");
							Date date = new Date();
							// The token is built from moreApps-, the zone id, a dash, the local
							// time as yyyyMMddHHmmss, a dash and six random digits, e.g. zone Z1
							// gives moreApps-Z1-<14 digits>-<6 digits>. It is appended to the
							// outgoing link and stored with the row.
							String token = "moreApps-" + zoneId + '-'
									+ sdf.format(date) + "-";
							Random rand = new Random();
							for (int c = 0; c < 6; c++) {
								token += Integer.toString(rand.nextInt(10));
							}
							url += "&u=" + token;
							sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							date = new Date();
							ContentValues cv = new ContentValues();
							cv.put("id", bundleId);
							cv.put("status", 1);
							cv.put("adid", pid);
							cv.put("type", type);
							cv.put("clicklog", sdf.format(date));
							cv.put("token", token);
							// replace uses the unique id column, so a second click on the same
							// package overwrites its row with status 1 and a new token.
							// MoreAppsIntentService later moves the row to status 2.
							database.replace("clickstatus", null, cv);
							Log.d("MOREAPPS", "CLICKLOG_SAVED: " + bundleId);
						}
					}
					webView.stopLoading();
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					if (loading) {
						view.stopLoading();
					}
					// The link opens in whatever outside app handles it, after loading in the
					// WebView has been stopped.
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
					Log.d("MOREAPPS", "OPEN_URL: " + url);
					return true;
				} else {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					// A previous spinner is always dismissed first, so only one exists at a time.
					progressDialog = new ProgressDialog(view.getContext());
					progressDialog.setMessage("ネットワーク接続中...");
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
				// Returning false lets the WebView load the URL itself.
				return false;
			}
		});
		
		// The close button exists only when onCreate added the header bar.
		if (headerBarEnabled) {
			Button closeButton = (Button) rootLayout
					.findViewWithTag("MOREAPPS_CLOSE_BUTTON");
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!loading) {
						finish();
					}
				}
			});
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back key-down goes to onKeyDown while the page has history; otherwise it is consumed here
		// and the activity finishes only when no page is loading.
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (webView != null && webView.canGoBack()) {
					break;
				}
				if (!loading) {
					finish();
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("MOREAPPS", "ACTIVITY START");

		// パラメータ準備
		Intent intent = getIntent();
		// HeaderBarを使用するか
		headerBarEnabled = intent.getBooleanExtra("HeaderBar", false);
		// HeaderBarの背景色
		backgroundColor = intent.getIntExtra("BackgroundColor",
				Color.argb(255, 0, 0, 0));
		// HeaderBarの背景リソース
		background = intent.getIntExtra("Background", -1);
		// 閉じるボタン文字
		buttonText = intent.getStringExtra("ButtonText");
		// A missing or empty label falls back to the default text.
		if ((buttonText == null) || "".equals(buttonText)) {
			buttonText = "閉じる";
		}
		zoneId = intent.getStringExtra("MoreAppsZoneId");
		// Without a zone id, only the error dialog is shown; no layout, database or fetch is set
		// up.
		if (zoneId == null) {
			showErrorDialog("エラー", "ZONE_ID" + "が設定されていません");
		} else {
			rootLayout = new LinearLayout(this);
			setContentView(rootLayout);
			rootLayout.setOrientation(LinearLayout.VERTICAL);

			// BarLayoutの生成
			if (headerBarEnabled == true) {
				LinearLayout barLayout = new LinearLayout(this);
				barLayout.setOrientation(LinearLayout.VERTICAL);
				barLayout.setBackgroundColor(backgroundColor);
				if (background != -1) {
					barLayout.setBackgroundResource(background);
				}
				barLayout.setGravity(Gravity.RIGHT);
				rootLayout.addView(barLayout, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				final Button closeButton = new Button(this);
				closeButton.setTag("MOREAPPS_CLOSE_BUTTON");
				closeButton.setText(buttonText);

				// レイアウト設定でボタンの大きさなどを変える
				LinearLayout.LayoutParams btParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				btParams.setMargins(0, 0, 0, -5);
				closeButton.setLayoutParams(btParams);
				barLayout.addView(closeButton);
			}
			// The database file is named per zone, the same name MoreAppsIntentService opens, so
			// both work on the same click rows.
			dbHelper = new ClickStatusDbHelper(this, "moreapps_" + zoneId);
			database = dbHelper.getWritableDatabase();
			// The activity serves both as the context for the spinner and as the listener for the
			// result.
			AppListFetchTask task = new AppListFetchTask(this, this);
			task.execute(new String[] { "https://ad.adnetwork.example/moreApps/dataCSV2.php?zoneId="
					+ zoneId + "&type=android" });
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dbHelper != null)
			dbHelper.close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reached only when dispatchKeyEvent passes a back key-down on, which happens when the
		// page can go back.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onRestart() {
		// Each return to the activity starts the service to update and report saved clicks, then
		// refetches the list, which rebuilds the page through onAppListReceived.
		final Intent service = new Intent(getApplication(),
				MoreAppsIntentService.class);
		service.putExtra("MoreAppsZoneId", zoneId);
		startService(service);
		super.onRestart();
		AppListFetchTask task = new AppListFetchTask(this, this);
		task.execute(new String[] { "https://ad.adnetwork.example/moreApps/dataCSV2.php?zoneId="
				+ zoneId + "&type=android" });
	}

}
