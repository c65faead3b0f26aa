/*
 * Shows a SocialGameWebView as the whole screen and loads a web game page for the app id from the
 * intent. Page messages go through a Handler to PageMessages, which can launch games through a
 * TicketController set up with SnsGameData. The page URL is built from KeyValueStore's server URL
 * at index 2, and the post data says whether the alarm extra was set.
 */
package com.norratro.webgame;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import com.norratro.core.AppConfig;
import com.norratro.core.KeyValueStore;
import com.norratro.sns.PageMessages;
import com.norratro.sns.SnsGameData;
import com.norratro.sns.SocialGameWebView;
import com.norratro.ticket.TicketController;
import com.norratro.ticket.TicketGameLauncher;

/**
 * アプリ内で遊ぶWebゲームの画面です(appid の extra のゲーム。alarm はお知らせから開いたとき)。
 */
public class TrialActivity extends Activity {
  SocialGameWebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new SocialGameWebView(this);
    webView.setActivity(this);
    setContentView(webView);
    String appId = getIntent().getStringExtra("appid");
    TicketController controller = new TicketController(this);
    controller.setListeners(null, new SnsGameData());
    PageMessages pageMessages = new PageMessages(this, new TicketGameLauncher(this, controller), webView);
    webView.set(new Handler(pageMessages), appId, "portrait", AppConfig.getInstance().getLoginUrl(), new ProgressBar(this));
    // The value is the text "true" or "false", and it defaults to false when the extra is absent.
    webView.setAddPostData("alarm=" + getIntent().getBooleanExtra("alarm", false));
    // For example, app id "g1" loads the server URL followed by
    // "jacket/1.0.0/view/webgame/g1.html".
    webView.loadUrlAddData(KeyValueStore.getInstance().getServerUrl(2) + "jacket/1.0.0/view/webgame/" + appId + ".html");
  }
}
