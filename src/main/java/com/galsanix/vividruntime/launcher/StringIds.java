package com.galsanix.vividruntime.launcher;

import com.norratro.vividruntime.game_ticket_1678.R;

/**
 * 文字列のリソースIDです。
 */
public final class StringIds {
  public static final int settings_dialog_title = R.string.settings_dialog_title;
}
