package com.norratro.ticket;

/**
 * ダウンロードの状態に応じてページを切り替える通知です。
 */
public interface LoadUrlListener {
  /**
   * @param type 0 launch the game, 1 the menu, 2 the error page, 3 the cancel page
   */
  void onLoadUrl(int type);
}
