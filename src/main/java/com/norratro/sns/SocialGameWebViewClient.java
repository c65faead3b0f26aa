/*
 * WebView client for SocialGameWebView that logs each page event and delegates it to
 * BaseWebViewClient. On top of the base it adds a bundled error page, a URL check run before the
 * base loading rule, and a close action sent through the view's handler.
 */
package com.norratro.sns;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.norratro.core.ErrorPageData;
import com.norratro.utils.CloseableClient;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.service.ServiceHelper;

final class SocialGameWebViewClient extends BaseWebViewClient implements CloseableClient {


    /**
     * SocialGameWebView
     */
    final SocialGameWebView webView;

    /**
     * @see com.norratro.sns.BaseWebViewClient#BaseWebViewClient(webView,
     *      context)
     * @param webView
     * @param context
     */
    public SocialGameWebViewClient(final SocialGameWebView webView,
                                   final Context context) {
        super(webView, context);
        this.webView = webView;
    }

    /**
     * @see com.norratro.sns.BaseWebViewClient#onPageFinished(android.webkit.WebView,
     *      java.lang.String)
     * @param view
     * @param url
     */
    @Override
    public final void onPageFinished(final WebView view, final String url) {
        Logger2.debug("onPageFinished() url:" + url);

        super.onPageFinished(view, url);
    }

    /**
     * @see com.norratro.sns.BaseWebViewClient#onPageStarted(android.webkit.WebView,
     *      java.lang.String, android.graphics.Bitmap)
     * @param view
     * @param url
     * @param favicon
     */
    @Override
    public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        Logger2.debug("onPageStarted() url:" + url);

        super.onPageStarted(view, url, favicon);
    }

    /**
     * @see com.norratro.sns.BaseWebViewClient#onReceivedError(android.webkit.WebView,
     *      int, java.lang.String, java.lang.String)
     * @param view
     * @param errorCode
     * @param description
     * @param failingUrl
     */
    @Override
    public final void onReceivedError(final WebView view, final int errorCode,
        final String description, final String failingUrl) {
        Logger2.debug("onReceivedError() ecode:" + errorCode + ", url:" + failingUrl);

        // The base class gets the first chance at the error. Only when it declines is the view
        // flagged as failed and sent to the bundled error page.
        if (!super.handleError(view, errorCode)) {
            webView.setReceivedError(true);

            // The %locale% marker in the asset path is filled in by ServiceHelper using the view's
            // context.
            String url = ServiceHelper.replaceLocale(webView.getContext(),
                "file:///android_asset/ggee/jacket/%locale%/view/error_nojacket.html");

            webView.loadAssetsErrorPage(url, ErrorPageData.get());
            // clearCache(true) also deletes the WebView's disk cache files, so failed content is
            // not served from cache on the next load.
            webView.clearCache(true);
        }
    }

    /**
     * @see com.norratro.sns.BaseWebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
     *      java.lang.String)
     * @param view
     * @param url
     * @return true or false
     */
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        Logger2.debug("shouldOverrideUrlLoading() url:" + url);

        // When SocialGameWebView's check claims the URL, returning true stops the WebView from
        // loading it; otherwise the base class decides.
        if (webView.checkLoadingUrl(url)) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    /** The page's close command ends the screen. */
    @Override
    public void close() {
        // The close request is queued as message 6 on the view's handler rather than acted on
        // here, so the handling runs on that handler's thread.
        webView.mHandler.sendMessage(webView.mHandler.obtainMessage(6));
    }

}
