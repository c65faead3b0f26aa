/*
 * The start screen puts a ticket web view beneath the layout's other children. It hands that view
 * the launch intent, a controller and a launcher, shows the default menu, and then lays a splash
 * over everything until the splash reports it has finished. When the game screen started with
 * REQUEST_GAME returns the trial-expired result, the controller is told that the trial ended.
 */
package com.norratro.ticket;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.galsanix.vividruntime.launcher.RuntimeActivity;
import com.norratro.core.AppConfig;
import com.norratro.sns.GameMenuSplash;
import com.norratro.sns.GameMenuSplashFinishListener;
import com.norratro.utils.ActivityBase;
import com.norratro.vividruntime.game_ticket_1678.R;

/**
 * アプリの起動画面です。チケット画面を表示し、メニューを開きます。
 */
public class TicketActivity extends ActivityBase {
  /**
   * The request code that TicketGameLauncher.launch uses, matched again in onActivityResult.
   */
  static final int REQUEST_GAME = 1;
  TicketLoaderWebView ticketView;
  GameMenuSplash splash;

  @Override
  public String getPageName() {
    return "ticket";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ticket);
    // Adding at index 0 places the web view behind the progress bar and anything else the layout
    // holds.
    ticketView = new TicketLoaderWebView(this);
    ((FrameLayout) findViewById(R.id.ticket_root)).addView(ticketView, 0,
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    TicketController controller = new TicketController(this);
    ticketView.load(getIntent(), AppConfig.getInstance().getAppId(), (ProgressBar) findViewById(R.id.ticket_progress),
        controller, new TicketGameLauncher(this, controller));
    ticketView.showDefaultMenu();
    showSplash();
  }

  /** The start splash, over the ticket view until it has ended. */
  private void showSplash() {
    final FrameLayout root = (FrameLayout) findViewById(R.id.ticket_root);
    // Inflating with the root but without attaching gives the splash the root's layout params.
    // addView then puts it on top as the last child.
    splash = (GameMenuSplash) getLayoutInflater().inflate(R.layout.ggee_game_menu_splash, root, false);
    root.addView(splash);
    // Comparing from the literal gives false rather than an exception when the extra is missing.
    if ("direct".equals(getIntent().getStringExtra("playtype"))) {
      splash.setDirectGame();
    }
    splash.setFinishListener(new GameMenuSplashFinishListener() {
      public void onSplashFinishStart() {
      }

      public void onSplashFinished() {
        root.removeView(splash);
      }
    });
    splash.start();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_GAME && resultCode == RuntimeActivity.RESULT_TRIAL_EXPIRED) {
      // expireTrial calls onTicketFeedExpired on that controller's ticket listener.
      ticketView.controller.expireTrial();
    }
  }
}
