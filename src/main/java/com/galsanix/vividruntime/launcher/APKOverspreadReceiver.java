/*
 * When the cleanup flag in AppConfig is on, each received broadcast is matched against the apps
 * listed in RuntimeAppRegistry. For each app it reads the .inf file kept under external storage at
 * RuntimeApps/<name>/res/. If the package named in that file equals the package in the intent
 * data, it deletes the .apk file next to it. getApkPath and getInfPath build those two paths, and
 * startGame starts an activity from a "package/Class" key.
 */
package com.galsanix.vividruntime.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.norratro.core.AppConfig;
import com.norratro.utils.android.Logger2;

import java.io.File;
import java.io.FileInputStream;

public class APKOverspreadReceiver
  extends BroadcastReceiver
{
  /**
   * Same folder layout as getInfPath, so the .apk and .inf of one app always sit side by side.
   */
  public static String getApkPath(String baseDir, String appName)
  {
    return baseDir + "/" + appName + "/res/ggee_app.apk";
  }
  
  private static void deleteFinishedApk(Context context, Intent intent)
  {
    try
    {
      // For a data URI such as "package:com.example.game" this yields "com.example.game"; a null
      // data URI throws here and is logged by the outer catch.
      String installedPackage = intent.getData().getEncodedSchemeSpecificPart();
      Logger2.debug("install p:" + installedPackage);
      String runtimeAppsDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RuntimeApps";
      int count = RuntimeAppRegistry.getCount(context);
      // Each entry has its own try, so an unreadable entry is logged and the loop moves on to the
      // next one.
      for (int j = 0; j < count; j++)
      {
        try
        {
          RuntimeAppInfo info = RuntimeAppRegistry.get(context, j);
          File infFile = new File(getInfPath(runtimeAppsDir, info.name));
          File apkFile = new File(getApkPath(runtimeAppsDir, info.name));
          if ((infFile.isFile()) && (apkFile.isFile()))
          {
            FileInputStream infStream = new FileInputStream(infFile);
            byte[] buffer = new byte[infStream.available()];
            infStream.read(buffer);
            infStream.close();
            String readString = new String(buffer, "UTF-8");
            Logger2.debug("readString:" + readString);
            // The .inf text has the form "package/Class"; only the part before the first slash is
            // compared.
            String[] packageClass = readString.split("/");
            String packagename = packageClass[0];
            Logger2.debug("inf packagename:" + packagename);
            // Comparison ignores case, and the break means at most one .apk is deleted per
            // broadcast.
            if (packagename.equalsIgnoreCase(installedPackage))
            {
              Logger2.debug("apk delete complete");
              apkFile.delete();
              break;
            }
          }
        }
        catch (Exception e)
        {
          Logger2.error("apk delete error e:" + e.toString(), e);
        }
      }
    }
    catch (Exception e)
    {
      Logger2.error("APKOverspreadReceiver error e:" + e.toString(), e);
    }
  }
  
  /**
   * Returns false instead of throwing, for example when keyName has no slash or the activity
   * cannot be found.
   */
  public static boolean startGame(Context ctx, String keyName)
  {
    boolean started = true;
    try
    {
      String[] packageAndClass = keyName.split("/");
      String realAppName = packageAndClass[1];
      // Class names are resolved against the package: "com.a.game/Main" becomes "com.a.game.Main",
      // "com.a.game/.Main" becomes "com.a.game.Main" at the next check, and
      // "com.a.game/com.b.Main" is left unchanged.
      if (realAppName.indexOf(".") == -1) {
        realAppName = packageAndClass[0] + "." + realAppName;
      }
      if (realAppName.startsWith(".")) {
        realAppName = packageAndClass[0] + realAppName;
      }
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.setClassName(packageAndClass[0], realAppName);
      // NEW_TASK lets this start from a context that is not an Activity, such as the receiver's.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      ctx.startActivity(intent);
    }
    catch (Exception e)
    {
      Logger2.error("startNewGame name:" + keyName + " e:" + e.toString(), e);
      started = false;
    }
    return started;
  }
  
  public static String getInfPath(String baseDir, String appName)
  {
    return baseDir + "/" + appName + "/res/ggee_app.inf";
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    Logger2.debug("onReceive:" + intent.toString());
    if (AppConfig.getInstance().isApkCleanupEnabled()) {
      deleteFinishedApk(context, intent);
    }
  }
}
