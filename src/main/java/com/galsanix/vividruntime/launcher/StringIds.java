/*
 * Copies string resource IDs from the app's generated R class into constants of this package. Each
 * constant equals its R.string value, and most keep the resource's name.
 */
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
  public static final int dialogBackMessage = R.string.dialogBackMessage;
  /**
   * The one name here that differs from its resource, which is ggee_main_wait_message.
   */
  public static final int waitMessage = R.string.ggee_main_wait_message;
  /**
   * Five purchase error strings follow, each pointing to the resource of the same name.
   */
  public static final int purchaseErrorCommunication = R.string.purchaseErrorCommunication;
  public static final int purchaseErrorNetwork = R.string.purchaseErrorNetwork;
  public static final int purchaseErrorOther = R.string.purchaseErrorOther;
  public static final int purchaseErrorTimeout = R.string.purchaseErrorTimeout;
  public static final int purchaseErrorFinish = R.string.purchaseErrorFinish;
  /**
   * Row, balance, option and buy strings keep the purchase prefix of their resources.
   */
  public static final int purchaseItemRow = R.string.purchaseItemRow;
  public static final int purchaseCoinRow = R.string.purchaseCoinRow;
  public static final int purchaseCoinBalance = R.string.purchaseCoinBalance;
  public static final int purchaseOptionTitle = R.string.purchaseOptionTitle;
  public static final int purchaseBuy = R.string.purchaseBuy;
}
