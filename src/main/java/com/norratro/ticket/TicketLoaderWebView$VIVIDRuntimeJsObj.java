package com.norratro.ticket;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.norratro.core.AppConfig;
import com.norratro.core.ResourceResolver;
import com.norratro.ticket.util.UrlHelper;
import com.norratro.utils.FileUtils;
import com.norratro.utils.android.DialogHelper;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.SignedParams;
import com.norratro.utils.service.TrackerMars;

import java.io.File;

class TicketLoaderWebView$VIVIDRuntimeJsObj implements noProguardInterface {
  final TicketLoaderWebView ticketView;
  
  public TicketLoaderWebView$VIVIDRuntimeJsObj(TicketLoaderWebView ticketView) {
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
    OnClickListener listener = new OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        Logger2.info("delete");
        ticketView.controller.triggerDeleteGame();
      }
    };
    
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
        Handler handler = ticketView.handler;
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
    return ticketView.lastErrorCode;
  }
  
  @JavascriptInterface
  public void ticket_launchBrowser(String address) {
    Logger2.info("ticket_launchBrowser");
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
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
