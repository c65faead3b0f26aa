/*
 * Asks the version server whether this build may keep running and blocks it with a dialog when
 * not. checkForUpdate builds the request from the server URL, platform type, package name and
 * versionCode, then fetches the body with fetchResponse. It parses the body into UpdateInfo and
 * compares versions, and an app or SDK update wins over a maintenance notice. Both dialogs are
 * posted with runOnUiThread and end by finishing the activity, so the check itself can run off the
 * UI thread.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.norratro.core.AppConfig;
import com.norratro.core.KeyValueStore;
import com.norratro.core.ResourceResolver;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.service.HttpConnection;

import java.io.ByteArrayOutputStream;

public final class UpdateChecker {


  /**
   * Returns the body decoded as UTF-8, or the empty string when connect returns non-zero, the
   * status is outside 2xx, or anything throws.
   */
  private static String fetchResponse(Activity activity, String url) {
    String content = "";
    try {

      HttpConnection httpUtil = new HttpConnection(0);
      httpUtil.setSubType(-1);
      httpUtil.setContext(activity);
      httpUtil.setTimeouts(5000, 10000);

      if (httpUtil.connect(url, 0, 0) != 0) {
        Logger2.info("httpUtil init error");
        return content;
      }

      httpUtil.execute();
      // Integer division keeps the class of the status: 204 / 100 is 2, but 304 / 100 is 3.
      if (httpUtil.getResponseCode() / 100 != 2) {
        return content;
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The body arrives in chunks; each getBody() is appended and readNextBody() advances until
      // the read size reaches 0.
      while (httpUtil.getReadSize() > 0) {
        baos.write(httpUtil.getBody());
        httpUtil.readNextBody();
      }

      content = new String(baos.toByteArray(), "UTF-8");
    }
    catch (Exception e) {
      Logger2.error("getResponse error", e);
    }
    return content;
  }

  private static void showUpdateDialog(UpdateChecker updateChecker, Activity activity) {
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      // The dialog is not cancelable and the key listener consumes Back, so it stays until its
      // button sends the user to the store.
      builder.setCancelable(false);
      builder.setOnKeyListener(new OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode,
            KeyEvent event) {
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
          }
          return false;
        }
      });
      // Both the %%market_name%% token in the message and the button label take the market name
      // from AppConfig.
      builder.setMessage(activity.getString(ResourceResolver.getInstance().getId("string", "ggee_ticket_loader_init_error"))
          .replaceAll("%%market_name%%", AppConfig.getInstance().getMarketName()));
      builder.setPositiveButton(AppConfig.getInstance().getMarketName(), new StoreOpenListener(updateChecker, activity));
      builder.show();
    }
    catch (Exception e) {
      Logger2.info(e);
    }
  }

  private static void showMaintenanceDialog(UpdateChecker updateChecker, final Activity activity, String message) {
    try {
      LayoutInflater factory = activity.getLayoutInflater();
      View textEntryView = factory.inflate(ResourceResolver.getInstance().getId("layout", "ggee_maintenance_layout"), null);
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setView(textEntryView);
      builder.setCancelable(false);
      builder.setOnKeyListener(new OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode,
            KeyEvent event) {
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
          }
          return false;
        }
      });
      builder.setMessage(message);
      builder.setPositiveButton(ResourceResolver.getInstance().getId("string", "ggee_MainFinish_OKButton"),
          new OnClickListener() {
        // The OK button is the only way out and ends the activity, so the app cannot be used
        // during maintenance.
        public void onClick(DialogInterface dialog, int which) {
          try {
           dialog.dismiss();
           activity.finish();
          }
          catch (Exception ex) {
            Logger2.info(ex);
          }
        }
      });

      AlertDialog alert = builder.create();
      alert.show();
    }
    catch (Exception e) {
      Logger2.info(e);
    }
  }


  private static boolean isSdkUpdateNeeded(Activity activity, int sdkVersion) {
    try {
      Logger2.info("isUpdateSdkVersion: " + sdkVersion);
      PackageManager pm = activity.getPackageManager();
      PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
      // All non-digits are stripped before parsing, so versionName "1.2.3" becomes 123 and is
      // compared with sdkVersion as a plain integer. A name with no digits throws and counts as no
      // update.
      String temp = packageInfo.versionName.replaceAll("[^0-9]", "");
      int myVersion = Integer.parseInt(temp);

      Logger2.info("sdkVersion: " + myVersion);

      if (myVersion < sdkVersion) {
        return true;
      }
    }
    catch (Exception e) {
      Logger2.error("isUpdateSdkVersion error", e);
    }
    return false;
  }
  
  private static boolean isAppUpdateNeeded(Activity activity, String appVersion) {
    try {
      Logger2.info("isUpdateAppVersion: " + appVersion);
      int newVersion = 0;
      // A null or empty value stays 0, which asks for no update; a non-numeric value throws and
      // also gives false.
      if (appVersion != null && appVersion.length() != 0) {
        newVersion = Integer.parseInt(appVersion);
      }

      PackageManager packageManager = activity.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
      Logger2.info("packageInfo.versionCode: " + packageInfo.versionCode);

      if (packageInfo.versionCode < newVersion) {
        return true;
      }
    }
    catch (Exception e) {
      Logger2.error("isUpdateAppVersion error", e);
    }
    
    return false;
  }
  
  public boolean checkForUpdate(final Activity activity) {
    try {
      PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
      // For example, server URL "s/", platform type 1, package "p" and versionCode 5 give
      // "s/jacket/1.0.0/rest/versionInfo/1/p/5".
      final String url = KeyValueStore.getInstance().getServerUrl(1) + "jacket/1.0.0/rest/versionInfo/"
          + AppConfig.getInstance().getPlatformType() + "/" +
          AppConfig.getInstance().getPackageName() + "/" + packageInfo.versionCode;
      Logger2.info("check url:" + url);
      String response = fetchResponse(activity, url);
      Logger2.info("json:" + response);

      final UpdateInfo updateInfo = new UpdateInfo(this, response);
      updateInfo.parse();
      
      // both checks run so that both versions get logged
      if (isAppUpdateNeeded(activity, updateInfo.getAppVersion()) |
          isSdkUpdateNeeded(activity, updateInfo.getSdkVersion())) {
        activity.runOnUiThread(new Runnable() {
          public void run() {
            showUpdateDialog(UpdateChecker.this, activity);
          }
        });
        // False means a blocking dialog is coming; true means the caller may go on, which also
        // happens when the request or parsing failed.
        return false;
      }
      else if (updateInfo.getNoticeType() != 0) {
        // A non-zero notice type shows the maintenance message only when no update is needed.
        activity.runOnUiThread(new Runnable() {
          public void run() {
            showMaintenanceDialog(UpdateChecker.this, activity, updateInfo.getMaintenanceMessage());
          }
        });
        return false;
      }
    }catch (Exception e) {
      Logger2.error("check AppVersion error", e);
    }
    return true;
  }
}
