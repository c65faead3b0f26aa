/*
 * Copies layout resource IDs from the app's generated R class into constants of this package; each
 * equals its R.layout value, and several take new names, e.g. adwallItem for adwall_item.
 */
package com.galsanix.vividruntime.launcher;

import com.norratro.vividruntime.game_ticket_1678.R;

/**
 * レイアウトのリソースIDです。
 */
public final class LayoutIds {
  public static final int volume_dialog = R.layout.volume_dialog;
  public static final int toggle_dialog = R.layout.toggle_dialog;
  public static final int billing = R.layout.billing;
  public static final int adwall = R.layout.adwall;
  public static final int adwallItem = R.layout.adwall_item;
  public static final int webViewLayout = R.layout.purchase_webview;
}
