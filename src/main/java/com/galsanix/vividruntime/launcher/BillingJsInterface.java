/*
 * JavaScript bridge given to BillingActivity's WebView; it writes the status and payment id that
 * the activity returns and lets the page close the screen.
 */
package com.galsanix.vividruntime.launcher;

import android.webkit.JavascriptInterface;

import com.norratro.core.AppConfig;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.noProguardInterface;

class BillingJsInterface
        implements noProguardInterface
{
    final BillingActivity activity;

    public BillingJsInterface(BillingActivity activity)
    {
        this.activity = activity;
    }

    @JavascriptInterface
    public void close()
    {
        this.activity.finishWithResult();
    }

    @JavascriptInterface
    public String getDeviceTokenForPayPal()
    {
        try
        {
            if (AppConfig.getInstance().isPayPalEnabled())
                {
                this.activity.getApplicationContext();
                this.activity.getString(StringIds.paypal_message);
            }
        }
        catch (Exception e)
        {
            Logger2.error("getDeviceTokenForPayPal error:" + e.toString(), e);
        }
        // Returns an empty string whatever the PayPal flag is; the calls above only read values.
        return "";
    }

    @JavascriptInterface
    public void result(final String status, final String paymentId)
    {
        try
        {
            // Status must be a decimal integer, e.g. "0" gives 0. A parse failure is swallowed
            // before paymentId is assigned, so both fields keep their old values.
            this.activity.statusCode = Integer.parseInt(status);
            this.activity.paymentId = paymentId;
        }
        catch (Exception e)
        {
        }
    }
}
