package com.norratro.ticket;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.norratro.utils.BaseWebViewClient;

/**
 * チケット画面の WebViewClient です。同梱のエラーページ、キャンセルページの表示中を覚えます。
 */
final class TicketWebViewClient extends BaseWebViewClient {
  private String currentUrl = "";

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    currentUrl = url;
    super.onPageStarted(view, url, favicon);
  }

  /** True while a bundled error or download-cancel page is shown. */
  boolean isErrorPage() {
    return currentUrl.startsWith("file:///android_asset/")
        && (currentUrl.endsWith("/view/error.html") || currentUrl.endsWith("/view/download_cancel.html"));
  }

  /** True while a page of the lite (avatar) edition is shown, which keeps its avatar data. */
  boolean hasLiteData() {
    return currentUrl.contains("/lite/");
  }
}
