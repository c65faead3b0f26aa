/*
 * Keeps a billing WebView on local error pages. The first load error swaps in a localized asset
 * page, and any later error shows plain text, because the activity's closeRequested flag is set
 * after every error. Resubmitted forms are always resent.
 */
package com.galsanix.vividruntime.launcher;

import android.os.Message;
import android.webkit.WebView;

import com.norratro.utils.BaseWebViewClient;
import com.norratro.utils.service.ServiceHelper;

final class BillingWebViewClient extends BaseWebViewClient {

  final BillingActivity billingActivity;

  public BillingWebViewClient(BillingActivity activity) {
    this.billingActivity = activity;
  }

  @Override
  public final void onFormResubmission(WebView view, Message dontResend, Message resend) {
    resend.sendToTarget();
  }

  @Override
  public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    if (!billingActivity.closeRequested) {
      String url = ServiceHelper.replaceLocale(view.getContext(),
          "file:///android_asset/ggee/billing/%locale%/view/error.html");
      view.loadUrl(url);
    } else {
      view.loadData("ERROR: Please back key", "text/plain", "utf8");
    }
    // Set after both branches, so an error raised while loading the error page itself falls to the
    // plain-text branch instead of loading that page again.
    billingActivity.closeRequested = true;
  }
}
