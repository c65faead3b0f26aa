package com.norratro.ticket;

import android.app.Activity;
import android.content.Intent;

import com.norratro.sns.SnsActivity;

/**
 * このアプリのゲームとメニューを開きます。
 */
public final class TicketGameLauncher extends AbstractGameLauncher {
  private final Activity activity;
  private final TicketController controller;

  public TicketGameLauncher(Activity activity, TicketController controller) {
    super(activity);
    this.activity = activity;
    this.controller = controller;
  }

  /** Runs the own game on the VIVID runtime screen. */
  @Override
  public void launch() {
    activity.startActivityForResult(controller.gameIntent(), TicketActivity.REQUEST_GAME);
  }

  /** Opens the SNS menu screen; with finish the ticket screen closes behind it. */
  @Override
  public void openMenu(boolean finish) {
    activity.startActivity(new Intent(activity, SnsActivity.class));
    if (finish) {
      activity.finish();
    }
  }
}
