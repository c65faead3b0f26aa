/*
 * Hosts the ticket and menu pages in a WebView and wires them to a TicketController and a
 * GameLauncher. load() must run before the other methods: it sets the controller, the launcher and
 * the POST body, enables JavaScript, exposes VIVIDRuntimeJsObj as "vividruntime" and registers the
 * listeners with the controller. Controller callbacks and page calls choose the next page or
 * action, and page loads from those callbacks are posted to the handler. lastErrorCode is written
 * by the ticket listener and read back by the page.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.norratro.core.AppConfig;
import com.norratro.core.ResourceResolver;
import com.norratro.sns.ProgressChromeClient;
import com.norratro.ticket.util.UrlHelper;
import com.norratro.utils.FileUtils;
import com.norratro.utils.android.DialogHelper;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.DeviceIds;
import com.norratro.utils.service.ServiceHelper;
import com.norratro.utils.service.SignedParams;
import com.norratro.utils.service.TrackerMars;
import com.norratro.utils.service.TrackingManager;

import org.apache.http.util.EncodingUtils;

import java.io.File;

public class TicketLoaderWebView extends WebView {
  /**
   * Both URLs are read from AppConfig when the class is first loaded, so its configuration has to
   * be ready before then.
   */
  private static final String baseUrl = AppConfig.getInstance().getBaseUrl() ;
  private static final String loginUrl = AppConfig.getInstance().getLoginUrl();

  private static final String trialOvertimeUrl = baseUrl + "view/ticket/trialOvertime.html";

  TicketController controller;
  private String postData;
  /**
   * Starts empty so loadPage can append it before load() has run; load() replaces it with the
   * encoded launch query.
   */
  private String extraData = "";

  String appId;

  /**
   * Set to 0 when a feed starts and to 100 plus the error kind after a feed error.
   */
  int lastErrorCode = 0;
  TicketWebViewClient webViewClient = null;

  protected boolean backPressed = false;
  /**
   * Created at construction, so it posts to the Looper of the thread that built the view.
   */
  Handler handler = new Handler();


  GameLauncher launcher;

  public TicketLoaderWebView(Context context) {
    super(context);
    {
      webViewClient = new TicketWebViewClient();
      setWebViewClient(webViewClient);
      setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
      requestFocus();
      setFocusable(true);
      setClickable(true);
    }
  }

  /**
   * The body is a local copy of postData, plus "&" and extraData when extraData is non-empty; for
   * example "a=1" and "b=2" give "a=1&b=2". The fields stay unchanged, so repeated loads do not
   * pile up parameters.
   */
  void loadPage(String url) {
    try {
      String postData = this.postData;

      try {
        if (extraData.length() > 0) {
          postData += "&" + extraData;
        }
      }catch (Exception e) {
      }

      // pages on a host get the post data, local pages are loaded directly
      boolean hasHost = Uri.parse(url).getHost().length() != 0;
      if (hasHost) {
        postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
      }
      else {
        loadUrl(url);
      }
    }
    catch (Exception e) {
      Logger2.info("wrong url: " + e.getMessage());
    }
  }

  private boolean isErrorPageShown() {
    boolean r = false;
    try {
      r = webViewClient.isErrorPage();
    }
    catch (Exception e) {
      Logger2.error(e.toString());
    }
    return r;
  }

  public void loadLogin() {
    Logger2.info("loadLogin");
    loadPage(loginUrl);
  }

  public void load(Intent intent, String appId, ProgressBar progressBar, TicketController controller, GameLauncher launcher) {
    this.appId = appId;
    this.controller = controller;
    this.launcher = launcher;

    String userAgent = ServiceHelper.getUserAgent();
    // JavaScript has to be on for the page to reach the vividruntime bridge; caching is off, so
    // each page is fetched fresh.
    getSettings().setJavaScriptEnabled(true);
    getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    getSettings().setUserAgentString(userAgent);

    setWebChromeClient(new ProgressChromeClient(progressBar));
    addJavascriptInterface(new VIVIDRuntimeJsObj(this), "vividruntime");

    {
      TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

      this.postData = ServiceHelper.getQuery() + "&imei=" + DeviceIds.getImei(getContext()) + "&applicationId=" + appId+ "&imsi=" + DeviceIds.getImsi(tm);

      String reportUrl = UrlHelper.getBaseUrl() + "/data";
      extraData = ServiceHelper.encodeParams(AppConfig.getInstance().buildLaunchQuery(intent, reportUrl));
    }
    
    controller.setListeners(loadUrlListener, gameDataListener);
    controller.setTicketListener(ticketListener);
  }

  /**
   * Maps the controller's load type to an action: 0 launches the game at once and 1 shows the menu
   * page under baseUrl. For 2 and 3 the downloading page is shown while a download runs; otherwise
   * 2 shows the local error page and 3 the download-cancel page. Any other type does nothing.
   */
  private LoadUrlListener loadUrlListener = new LoadUrlListener() {
    @Override
    public final void onLoadUrl(final int type) {
      try {
        Logger2.info("GameDataListener.OnloadUrlListener type:" + type);
        switch (type) {
          case 0:
            launcher.launch();
            break;
          case 1:
            // Posted to the handler so the WebView is touched only on the thread that created it.
            handler.post(new Runnable() {
              public void run() {
                loadPage(baseUrl + "view/menu.html");
              }
            });
            break;
          case 2:
          case 3:
            if (controller.isDownloading()) {
              handler.post(new Runnable() {
                public void run() {
                  // loadUrl is used directly, so the downloading page gets no POST body.
                  loadUrl(baseUrl + "view/downloading.html");
                }
              });
              return;
            }

            if (type == 2) {
              final String url = UrlHelper.localize(getContext(), "file:///android_asset/ggee/webview/%locale%/view/error.html");
              handler.post(new Runnable() {
                public void run() {
                  loadPage(url);
                }
              });
            }
            else if (type == 3) {
              final String url = UrlHelper.localize(getContext(), "file:///android_asset/ggee/webview/%locale%/view/download_cancel.html");
              handler.post(new Runnable() {
                public void run() {
                  loadPage(url);
                }
              });
            }
            break;
        }
      }
      catch (Exception e) {
        Logger2.error("load error type:" + type + " e:" + e.toString());
      }
    }
  };



  /**
   * Supplies the same data for any game id: service "SNS", language 1 and the WebView's current
   * user agent.
   */
  private GameDataListener gameDataListener = new GameDataListener() {
    public final Bundle onGetGameData(String gameId) {
      Bundle params = new Bundle();
      params.putString("serviceApp", "SNS");
      params.putInt("language", 1);
      String userAgent = getSettings().getUserAgentString();
      params.putString("userAgent", userAgent);
      return params;
    }
  };

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    boolean r = false;
    Logger2.info("TicketLoaderWebView dispatchKeyEvent:" + event.getKeyCode() + " " + event);
    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_BACK:
        // Only a first, non-repeat press arms the flag, so holding Back does not re-arm it, and a
        // release with no prior press seen here is ignored.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
          backPressed = true;
        }

        if (event.getAction() == KeyEvent.ACTION_UP && backPressed) {
          backPressed = false;
          // On an error page the history is skipped and the activity is finished, so Back leaves
          // instead of returning to the page that failed.
          if (canGoBack() && !isErrorPageShown()) {
            Logger2.info("goBack");
            goBack();
          }
          else {
            // A context that is not an Activity makes the cast throw, and that exception is
            // swallowed.
            try {
              ((Activity)getContext()).finish();
            }catch (Exception e) {
            }
          }
        }

        r = true;
        break;

      default:
        r = super.dispatchKeyEvent(event);
        break;
    }
    return r;
  }

  /**
   * Outside SNS mode, a single-task build starts a download while the game is running, then shows
   * the local menu page marked visible; in SNS mode the launcher opens its own menu with the pause
   * choice.
   */
  public void showMenu(boolean withPause) {
    Logger2.info("loadMenu");
    if (!AppConfig.getInstance().isSnsMode()) {
      if (AppConfig.getInstance().isSingleTask()) {
        if (controller.isGameRunning()) {
          controller.startDownload();
        }
      }
      UrlHelper.setupMenuHandler(getContext(), handler);

      controller.setMenuVisible(true);
      String url = UrlHelper.localize(getContext(), "file:///android_asset/ggee/webview/%locale%/view/menu.html");
      loadPage(url);

      return;
    }

    TrackingManager.trackPageView("sns");
    launcher.openMenu(withPause);
  }

  public void showDefaultMenu() {
    showMenu(true);
  }

  /**
   * Feeds ticket state back: a start clears lastErrorCode, and an error stores 100 plus the kind,
   * so kind 3 gives 103. The end checks the version unless a download is running, and expiry
   * reloads the login page.
   */
  private TicketListener ticketListener = new TicketListener() {
    public void onTicketFeedStart() {
      lastErrorCode = 0;
    }

    public void onTicketFeedEnd() {
      if (!controller.isDownloading()) {
        controller.checkVersion();
      }
    }

    public void onTicketFeedError(int errorKind, String msg) {
      lastErrorCode = 100 + errorKind;
    }

    public void onTicketFeedExpired() {
      Logger2.error("trial expire!");
      loadLogin();
    }
  };

  static class VIVIDRuntimeJsObj implements noProguardInterface {
    final TicketLoaderWebView ticketView;

    public VIVIDRuntimeJsObj(TicketLoaderWebView ticketView) {
      this.ticketView = ticketView;
    }

    @JavascriptInterface
    public void ticket_accountSetting() {
      Logger2.info("ticket_accountSetting");
      final String url = UrlHelper.localize(ticketView.getContext(), AppConfig.getInstance().getAccountSettingUrl());
      ticketView.handler.post(new Runnable() {
        public void run() {
          ticketView.loadPage(url);
        }
      });
    }

    @JavascriptInterface
    public void ticket_deleteGame() {
      Logger2.info("ticket_deleteGame");
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          Logger2.info("delete");
          ticketView.controller.triggerDeleteGame();
        }
      };

      // Deletion runs only from the confirm listener; the other button is given no listener.
      DialogHelper.showConfirm(ticketView.handler, ticketView.getContext()
          , ResourceResolver.getInstance().getId("string", "ggee_ticket_rpk_delete_confirm")
          , listener, null);
    }

    @JavascriptInterface
    public void ticket_downloadRpk() {
      Logger2.info("ticket_downloadRpk");
      ticketView.controller.startDownload();
    }

    @JavascriptInterface
    public void ticket_finish() {
      Logger2.info("ticket_finish");
      try {
        ((Activity)ticketView.getContext()).finish();
      }
      catch (Exception e) {
      }
    }

    @JavascriptInterface
    public String ticket_getAppInfo(String typeStr) {
      Logger2.info("ticket_getAppInfo:" + typeStr);

      String appInfo = "";
      try {
        // Only type "1" returns data; any other number, or a string that is not a number, returns
        // the empty string.
        int type = Integer.parseInt(typeStr);

        switch (type) {
          case 1:
            appInfo = TrackerMars.getAppInfo(ticketView.getContext());
            break;
          default:
            Logger2.warn("unknown type:" + typeStr);
            break;
        }
      }catch (Exception e) {
        Logger2.info("ticket_getAppInfo error e:" + e.toString());
      }

      return appInfo;
    }

    @JavascriptInterface
    public String ticket_getDeviceTokenForPayPal() {
      Logger2.info("ticket_getDeviceTokenForPayPal");
      try {
        if (AppConfig.getInstance().isPayPalEnabled()) {
          ticketView.getContext();
          ticketView.getContext().getString(ResourceResolver.getInstance().getId("string", "ggee_main_wait_message"));
        }
      }
      catch (Exception e) {
        Logger2.error("getDeviceTokenForPayPal error:" + e.toString());
      }
      return "";
    }

    @JavascriptInterface
    public int ticket_getDownloadApplicationGetLastErrorCode() {
      Logger2.info("ticket_getDownloadApplicationGetLastErrorCode");
      // Read after the ticket listener has set it; 0 means no error since the last feed start.
      return ticketView.lastErrorCode;
    }

    @JavascriptInterface
    public void ticket_launchBrowser(String address) {
      Logger2.info("ticket_launchBrowser");
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        // FLAG_ACTIVITY_NEW_TASK lets the context start an external activity even when it is not
        // an Activity; failures such as having no browser are ignored.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ticketView.getContext().startActivity(intent);
      }
      catch (Exception e) {
      }
    }

    @JavascriptInterface
    public void ticket_launchGame() {
      try {
        Logger2.info("ticket_launchGame");
        ticketView.launcher.launch();
      }catch (Exception e) {
        Logger2.error("playGame error");
      }
    }

    @JavascriptInterface
    public void ticket_playTrialApp(int limitTime, int limitCount) {
      ticketView.controller.retryTrial();
    }

    @JavascriptInterface
    public void ticket_reTrialApp() {
      ticketView.controller.retryTrial();
    }

    @JavascriptInterface
    public void ticket_showGameMenu() {
      Logger2.info("ticket_showGameMenu");
      final String url = UrlHelper.localize(ticketView.getContext(), "file:///android_asset/ggee/webview/%locale%/view/menu.html");

      ticketView.handler.post(new Runnable() {
        public void run() {
          ticketView.loadPage(url);
        }
      });
    }

    @JavascriptInterface
    public void ticket_showGamecenterWeb() {
      Logger2.info("ticket_showGamecenterWeb");
      try {
        Logger2.info("ticket_showGamecenterWeb");
        try {
          // The component string holds a package and a class separated by one space, for example
          // "pkg cls". A missing part or an absent activity throws and falls back to the store
          // page built for this app and appId.
          String[] split = AppConfig.getInstance().getGameCenterComponent().split(" ");

          Intent intent = new Intent(Intent.ACTION_MAIN);
          intent.setClassName(split[0], split[1]);
          ticketView.getContext().startActivity(intent);
        }catch (Exception e) {
          String address = AppConfig.getInstance().buildStoreUrl(ticketView.getContext().getPackageName(), ticketView.appId);

          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
          ticketView.getContext().startActivity(intent);
        }
      }
      catch (Exception e) {
      }
    }

    @JavascriptInterface
    public void ticket_updateUserInfo(String typeStr, String value) {
      Logger2.info("ticket_updateUserInfo type:" + typeStr);

      int type = 0;
      try {
        // A value that is not a number leaves type 0, which matches no case.
        type = Integer.parseInt(typeStr);
      }catch (Exception e) {
      }

      SignedParams params = new SignedParams("/");
      switch (type) {
        case 1:// email
          params.put("email", value, "<ENCRYPTION_KEY>");
          break;
        case 2:// lsik
          params.put("lsik", value, SignedParams.getSalt());

          try {
          // When the client reports no lite data, the avatar data directory is deleted; errors
          // during deletion are ignored.
          if (!ticketView.webViewClient.hasLiteData()) {
            Logger2.info("delete Avatar lite data");
            // delete lite file
            String path = AppConfig.getInstance().getDataPath("avatar");
            Logger2.info("dir:" + path);
            FileUtils.delete(new File(path));
          }
        }catch (Exception e) {
        }
          break;
        case 3:// member_code
          params.put("member_code", value, "<ENCRYPTION_KEY>");
          break;
      }
    }

    @JavascriptInterface
    public void ticket_versionCheck() {
      Logger2.info("ticket_versionCheck");
      ticketView.controller.checkVersion();
    }
  }
}
