package com.norratro.ticket.util;

import android.content.Context;
import android.os.Handler;

import com.norratro.core.AppConfig;
import com.norratro.utils.service.ServiceHelper;

/**
 * チケット画面のURLです。
 */
public final class UrlHelper {

  public static String localize(Context context, String url) {
    return ServiceHelper.replaceLocale(context, url);
  }

  /** The ticket server's base URL without its trailing "/". */
  public static String getBaseUrl() {
    String url = AppConfig.getInstance().getBaseUrl();
    return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }

  /** Before the local menu shows, the web cache is cleared once for each app version. */
  public static void setupMenuHandler(final Context context, Handler handler) {
    handler.post(new Runnable() {
      public void run() {
        ServiceHelper.clearWebCache(context, "ticket_webcache");
      }
    });
  }
}
