/*
 * Copies the purchase theme's style ID from the generated R class into a constant.
 */
package com.galsanix.vividruntime.launcher;

import com.norratro.vividruntime.game_ticket_1678.R;

/**
 * スタイルのリソースIDです。
 */
public final class StyleIds {
  public static final int purchaseTheme = R.style.purchaseTheme;
}
