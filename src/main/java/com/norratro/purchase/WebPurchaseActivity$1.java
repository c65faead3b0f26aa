package com.norratro.purchase;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Key listener of the close confirmation: the back key closes the dialog as its Cancel does.
 */
final class WebPurchaseActivity$1 implements DialogInterface.OnKeyListener {
    final WebPurchaseActivity activity;

    WebPurchaseActivity$1(final WebPurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            dialog.dismiss();
        }
        return true;
    }
}
