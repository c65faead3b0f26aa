package com.galsanix.vividruntime.launcher;

import android.content.Context;

/**
 * アプリの情報(表示名)です。
 */
public final class RuntimeInfo {
  private static final RuntimeInfo instance = new RuntimeInfo();
  private Context context;

  public static RuntimeInfo getInstance() {
    return instance;
  }

  /** Done once at start, with the app's context. */
  public void init(Context context) {
    this.context = context;
  }

  /** The app's label. */
  public String getAppTitle() {
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
