package com.norratro.purchase;

import com.norratro.purchase.billing.BillingResult2;
import com.norratro.purchase.billing.ErrorDialogId;
import com.norratro.purchase.billing.PurchaseView;

/**
 * Shows the billing session's events on InAppBillingV3Activity. They may come from the purchase
 * worker, so what touches the screen is posted to its handler.
 */
final class InAppBillingCallback implements PurchaseView {
    final InAppBillingV3Activity activity;

    InAppBillingCallback(final InAppBillingV3Activity activity) {
        this.activity = activity;
    }

    /** The store's purchase flow came back without a purchase: the user canceled it. */
    @Override
    public void showProgress() {
        this.activity.handler.post(new InAppBillingCallback$1(this));
    }

    /** The store's purchase flow takes over the screen. */
    @Override
    public void hideProgress() {
        this.activity.handler.removeCallbacks(this.activity.timeout);
        this.activity.dismissProgress();
    }

    /** An error ends the purchase, so its timeout is dropped. */
    @Override
    public void showDialog(final ErrorDialogId dialogId) {
        this.activity.handler.removeCallbacks(this.activity.timeout);
        this.activity.handler.post(new InAppBillingCallback$3(this, dialogId));
    }

    /** The setup's result: billing is ready, or the error ends the screen. */
    @Override
    public void showScreen(final BillingResult2 screen) {
        if (screen == BillingResult2.RESULT_OK) {
            this.activity.startPurchase();
        } else {
            showDialog(ErrorDialogId.DIALOG_ID_COMMNICATION_ERROR);
        }
    }

    /** A purchase completed; the values go with the screen's result. */
    @Override
    public void showMessage(final String status, final String messageForDebug) {
        this.activity.handler.post(new InAppBillingCallback$2(this, status, messageForDebug));
    }
}
