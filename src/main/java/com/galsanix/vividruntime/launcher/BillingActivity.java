/*
 * Shows a payment page in a WebView by POSTing form data to the billing_url from the launching
 * intent. The page reaches BillingJsInterface as "vividruntime" and uses it to report a status and
 * payment id and to close the screen. finishWithResult hands both values back to the caller. The
 * back key asks for confirmation before leaving unless closeRequested is set.
 */
package com.galsanix.vividruntime.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.norratro.core.AppConfig;
import com.norratro.utils.ActivityBase;
import com.norratro.utils.android.DialogHelper;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.service.ServiceHelper;

import org.apache.http.util.EncodingUtils;

public class BillingActivity extends ActivityBase
{
    private WebView webView;
    private boolean backPressed = false;
    /**
     * Stays -1 until the page reports a status through the bridge, so the caller can tell an
     * unreported result apart.
     */
    int statusCode;
    String paymentId;
    /**
     * When true, back finishes at once with no confirmation dialog.
     */
    boolean closeRequested;
    final Handler handler = new Handler();

    /**
     * Always sets RESULT_OK; the outcome is carried only in the "status" and "paymentid" extras.
     * It is reached from the bridge's close, from the dialog's OK button and from back when
     * closeRequested is set.
     */
    final void finishWithResult()
    {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("status", this.statusCode);
        resultIntent.putExtra("paymentid", this.paymentId);
        setResult(RESULT_OK, resultIntent);
        Logger2.debug("web_finish");
        finish();
    }

    @Override
    public String getPageName()
    {
        return "billing";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger2.debug("BillingActivity onCreate");

        // Window features must be requested before setContentView, so these calls stay above it.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.closeRequested = false;
        this.statusCode = -1;
        this.paymentId = "";
        setContentView(LayoutIds.billing);

        this.webView = ((WebView)findViewById(ViewIds.billing_webview));
        this.webView.clearCache(true);
        this.webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                if (BillingActivity.this.webView == null) {
                    return;
                }

                // The window progress scale runs from 0 to 10000, so a page progress of 42 becomes
                // 4200.
                if (progress < 100)
                {
                    BillingActivity.this.setProgressBarVisibility(true);
                    BillingActivity.this.setProgress(progress * 100);
                }
                else
                {
                    BillingActivity.this.setProgressBarVisibility(false);
                    BillingActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
        this.webView.setWebViewClient(new BillingWebViewClient(this));
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        setProgressBarVisibility(true);
        BillingJsInterface jsObject = new BillingJsInterface(this);
        // Page scripts call the bridge as window.vividruntime; only its @JavascriptInterface
        // methods are exposed.
        this.webView.addJavascriptInterface(jsObject, "vividruntime");

        String postData = "";
        String url = "";
        try
            {
                Intent intent = getIntent();
                url = intent.getStringExtra("billing_url");
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.removeExpiredCookie();

                String accessToken = intent.getStringExtra("access_token");
                // A missing extra gives null, and the NPE jumps to the catch, skipping the
                // remaining fields; the page is then posted with what was built so far.
                if (accessToken.length() != 0)
                    postData = "accessToken=" + accessToken;

                String paymentId = intent.getStringExtra("payment_id");
                if (paymentId.length() != 0)
                {
                    // An ampersand is added only when a field already precedes. With token "abc"
                    // and payment "p1" the body so far is "accessToken=abc&paymentId=p1".
                    if (postData.length() != 0)
                        postData = postData + "&";
                    this.paymentId = paymentId;
                    postData = postData + "paymentId=" + paymentId;
                }
                if (AppConfig.getInstance().isLineNumberEnabled())
                {
                  if (postData.length() != 0)
                    postData = postData + "&";
                  String lineNumber = "";
                  try
                  {
                    // The number may come back as null or as the text "null"; both are turned into
                    // "", and any exception also leaves it empty, so "ctn=" is still sent.
                    lineNumber = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
                                        if (lineNumber == null) {
                                                lineNumber = "";
                                        }
                    if (lineNumber.equals("null")) {
                      lineNumber = "";
                    }
                  }
                  catch (Exception ignored) {}

                  postData = postData + "ctn=" + lineNumber;
                }
                if (postData.length() != 0)
                    postData = postData + "&";
                // ServiceHelper's query string is always appended last, even when earlier fields
                // are empty.
                postData = postData + ServiceHelper.getQuery();
            }
            catch (Exception e)
            {
                // the page is still posted with whatever was collected so far
            }
        this.webView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first down event of a press arms the dialog, so key repeats or an up without a
        // matching down do not open it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
            this.backPressed = true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean handled = true;
        Logger2.debug("onKeyUp:" + keyCode + " " + event);
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            // Back is always reported as handled, so the default handler never closes the
            // activity.
            if (this.closeRequested)
            {
                finishWithResult();
            }
            else if (this.backPressed)
            {
                // Cleared before showing, so a later back press has to go through another down
                // event before a second dialog can appear.
                this.backPressed = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                DialogHelper.setup(builder);
                builder.setMessage(StringIds.back_confirm_message);
                builder.setPositiveButton(getString(StringIds.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Loading is stopped before finishing so the page does not keep running
                        // while the activity closes.
                        BillingActivity.this.webView.stopLoading();
                        BillingActivity.this.finishWithResult();
                    }
                });
                builder.setNegativeButton(getString(StringIds.cancel), null);
                // A null negative listener just dismisses the dialog, and since it is not
                // cancelable the user must pick a button.
                builder.setCancelable(false);
                builder.show();
            }
            handled = true;
            break;
        default:
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Logger2.debug("BillingActivity onPause");
    }
}
