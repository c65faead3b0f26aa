package com.norratro.purchase;

import android.content.DialogInterface;

/**
 * OK of the close confirmation: leaves the purchase page.
 */
final class WebPurchaseActivity$2 implements DialogInterface.OnClickListener {
    final WebPurchaseActivity activity;

    WebPurchaseActivity$2(final WebPurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.activity.finish();
    }
}
