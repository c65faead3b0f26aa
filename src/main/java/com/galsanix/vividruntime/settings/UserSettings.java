/*
 * Keeps three game settings in the private "user_settings" preferences file behind one shared
 * instance. init must run before any getter or setter, because preferences is null until then. The
 * defaults are volume 100 and both options off.
 */
package com.galsanix.vividruntime.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ゲームのユーザー設定(音量 0-100、音量オプション、トグル)です。SharedPreferences に保存します。
 */
public final class UserSettings {
  private static final UserSettings instance = new UserSettings();
  private SharedPreferences preferences;

  public static UserSettings getInstance() {
    return instance;
  }

  /** Done once at start, with the app's context. */
  public void init(Context context) {
    preferences = context.getSharedPreferences("user_settings", Context.MODE_PRIVATE);
  }

  public int getVolume() {
    return preferences.getInt("volume", 100);
  }

  public void setVolume(int volume) {
    // Clamps before saving, so -5 is stored as 0 and 130 as 100. commit writes on the calling
    // thread and waits for the write.
    preferences.edit().putInt("volume", Math.max(0, Math.min(100, volume))).commit();
  }

  public boolean isVolumeOptionEnabled() {
    return preferences.getBoolean("volume_option", false);
  }

  public void setVolumeOptionEnabled(boolean enabled) {
    preferences.edit().putBoolean("volume_option", enabled).commit();
  }

  public boolean isToggleEnabled() {
    return preferences.getBoolean("toggle", false);
  }

  public void setToggleEnabled(boolean enabled) {
    preferences.edit().putBoolean("toggle", enabled).commit();
  }
}
