/*
 * Copies view resource IDs from the app's generated R class into constants of the same names,
 * grouped by prefix. The volume_ and toggle_ IDs come first, then billing, ad wall and web view
 * IDs.
 */
package com.galsanix.vividruntime.launcher;

import com.norratro.vividruntime.game_ticket_1678.R;

/**
 * ビューのリソースIDです。
 */
public final class ViewIds {
  public static final int volume_dialog_root = R.id.volume_dialog_root;
  public static final int volume_seek_bar = R.id.volume_seek_bar;
  public static final int volume_value_text = R.id.volume_value_text;
  public static final int volume_check_box = R.id.volume_check_box;
  public static final int toggle_dialog_root = R.id.toggle_dialog_root;
  public static final int toggle_button = R.id.toggle_button;
  public static final int billing_webview = R.id.billing_webview;
  public static final int adwallTitle = R.id.adwallTitle;
  public static final int adList = R.id.adList;
  public static final int okButton = R.id.okButton;
  public static final int statusMessage = R.id.statusMessage;
  public static final int adImage = R.id.adImage;
  public static final int adTitle = R.id.adTitle;
  public static final int adDescription = R.id.adDescription;
  public static final int adPayout = R.id.adPayout;
  /**
   * Not the same as billing_webview; each names its own view resource.
   */
  public static final int webView = R.id.webView;
}
