package com.galsanix.vividruntime.launcher;

import com.norratro.vividruntime.game_ticket_1678.R;

/**
 * 文字列のリソースIDです。
 */
public final class StringIds {
  public static final int settings_dialog_title = R.string.settings_dialog_title;
  public static final int back_confirm_message = R.string.back_confirm_message;
  public static final int ok = R.string.ok;
  public static final int cancel = R.string.cancel;
  public static final int paypal_message = R.string.paypal_message;
  public static final int adwallTitleType2 = R.string.adwallTitleType2;
  public static final int noAdsMessage = R.string.noAdsMessage;
  public static final int dialogOk = R.string.ok;
  public static final int dialogCancel = R.string.cancel;
  public static final int dialogBackMessage = R.string.dialogBackMessage;
}
