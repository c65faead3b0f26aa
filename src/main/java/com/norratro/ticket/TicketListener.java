/*
 * Callbacks for the start, end, failure and trial expiry of a game data feed.
 */
package com.norratro.ticket;

/**
 * チケット(ゲームデータ)取得の通知です。
 */
public interface TicketListener {
  void onTicketFeedStart();

  void onTicketFeedEnd();

  void onTicketFeedError(int errorKind, String msg);

  void onTicketFeedExpired();
}
