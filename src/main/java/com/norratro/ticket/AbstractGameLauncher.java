/*
 * Routes a game start by package name: the app's own package goes to the subclass's launch(), and
 * other packages go to a deep link on the configured app scheme. When no activity takes that link,
 * it falls back to an in-app web trial or a store page. The Context given to the constructor
 * starts every intent, and subclasses supply launch() and openMenu().
 */
package com.norratro.ticket;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.norratro.core.AppConfig;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.service.TrackingManager;
import com.norratro.webgame.TrialActivity;

public abstract class AbstractGameLauncher implements GameLauncher {
  private Context context;

  protected AbstractGameLauncher(Context context) {
    this.context = context;
  }

  /**
   * バージョン文字列を取得する
   */
  @Override
  public final String getVersionName(Context context) {
    String version = "";
    try {
      version = context
          .getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
    } catch (Exception e) {
    }

    return version;
  }

  /**
   * True only once TrialActivity has started with the id in "appid" and a page view has been
   * recorded; unlisted platform types, or any exception, give false and send the caller on to the
   * store.
   */
  private boolean launchInAppWebGame(String appId) {
    try {
      int platformType = AppConfig.getInstance().getPlatformType();
      if (platformType == 1
          || platformType == 6
          || platformType == 11
          || platformType == 12
      ) {
        Intent intent = new Intent(context, TrialActivity.class);
        intent.putExtra("appid", appId);
        TrackingManager.trackPageView(appId + "/start_inapp_webgame");
        context.startActivity(intent);
        return true;
      }
    }catch (Exception e) {
      Logger2.error("launchDirectWebGame error", e);
    }

    return false;
  }

  /**
   * ゲームを起動する。
   *
   * @param packageName ゲームのパッケージ名
   * @param arguments 起動時のパラメータ
   */
  @Override
  public final void launchGame(String packageName, String[] arguments) {
    // Only an exact match takes the local launch() path, which does not use the arguments.
    if (AppConfig.getInstance().getPackageName().equals(packageName)) {
      launch();
    }
    else {
      launchDirectRuntime(packageName, arguments);
    }
  }

  /**
   * runtimeを使用して、ゲームを起動する
   *
   * @param packageName ゲームのパッケージ名
   * @param arguments 起動時のパラメータ
   */
  @Override
  public final void launchDirectRuntime(String packageName, String[] arguments) {
    // An argument equal to "playtype=inapp" sets this flag and clears the whole array, so no
    // intent below gets arguments; the for-each loop still walks the original array because it
    // holds its own reference.
    boolean isInAppPlaytype = false;

    try {
      if (null != arguments) {
        for (String argument : arguments) {
          if (argument.equals("playtype=inapp")) {
            isInAppPlaytype = true;
            arguments = null;
          }
        }
      }
    } catch (Exception e) {
      Logger2.error("params error", e);
    }

    try {
      Logger2.info("launchDirectRuntime:" + packageName);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(AppConfig.getInstance().getAppScheme() + "://launch/" + packageName + "/"));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("playtype", "direct");
      if (arguments != null) {
          intent.putExtra("arguments", arguments);
      }
      context.startActivity(intent);
    }
    catch (Exception e) {
      // Reached when startActivity throws, for example when no activity handles the link; the
      // in-app web game is tried first only after the inapp marker was seen, otherwise the store
      // is opened.
      if (isInAppPlaytype && launchInAppWebGame(packageName)) {
        return;
      }
      launchDirectMarket(packageName, arguments);
    }
  }

  /**
   * Marketからゲームをダウンロードする
   *
   * @param packageName ゲームのパッケージ名
   * @param arguments 起動時のパラメータ
   */
  @Override
  public final void launchDirectMarket(String packageName, String[] arguments) {
    try {
      Logger2.info("launchDirectMarket:" + packageName);
      Intent intent;
      // The check uses the configured name but the URL uses the context's own package; other
      // packages get the store flavor between the URL prefix and the package name.
      if (AppConfig.getInstance().getPackageName().equals(packageName)) {
    	  intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getInstance().getStoreUrlPrefix() + context.getPackageName()));
      }
      else {
        StringBuilder buf = new StringBuilder();
        buf.append(PackageUtils.getStoreFlavor(context)).append(packageName);
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getInstance().getStoreUrlPrefix() + buf.toString()));
      }
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      }
      if (arguments != null) {
        intent.putExtra("arguments", arguments);
      }
      
      // Any failure to open the store is swallowed, and there is no further fallback.
      context.startActivity(intent);
    }
    catch (Exception e) {
    }
  }
}
