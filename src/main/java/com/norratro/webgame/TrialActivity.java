package com.norratro.webgame;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.norratro.core.KeyValueStore;

/**
 * アプリ内で遊ぶWebゲームの画面です(appid の extra のゲーム)。
 */
public class TrialActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    setContentView(webView);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.loadUrl(KeyValueStore.getInstance().getServerUrl(2) + "webgame/" + getIntent().getStringExtra("appid") + "/");
  }
}
