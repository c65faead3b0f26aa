package com.norratro.purchase;

import android.content.Intent;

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
        this.activity.handler.post(new CancelTask(this));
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
        this.activity.handler.post(new ErrorDialogTask(this, dialogId));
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
        this.activity.handler.post(new ResultTask(this, status, messageForDebug));
    }

    static final class CancelTask implements Runnable {
        final InAppBillingCallback owner;

        CancelTask(final InAppBillingCallback owner) {
            this.owner = owner;
        }

        /**
         * Ends the billing activity with code 0; it carries no state of its own.
         */
        @Override
        public final void run() {
            this.owner.activity.finishWithCode(0);
        }
    }

    static final class ResultTask implements Runnable {
        final InAppBillingCallback owner;
        final String coinBalance;
        final String returnUrl;

        ResultTask(final InAppBillingCallback owner, final String coinBalance, final String returnUrl) {
            this.owner = owner;
            this.coinBalance = coinBalance;
            this.returnUrl = returnUrl;
        }

        /**
         * Progress is dismissed before finishing. coinBalance travels as a String extra, and returnUrl
         * goes to finishWithResult.
         */
        @Override
        public final void run() {
            final Intent intent = new Intent();
            intent.putExtra("coinBalance", this.coinBalance);
            this.owner.activity.dismissProgress();
            this.owner.activity.finishWithResult(intent, this.returnUrl);
        }
    }

    static final class ErrorDialogTask implements Runnable {
        final InAppBillingCallback owner;
        final ErrorDialogId errorType;

        ErrorDialogTask(final InAppBillingCallback owner, final ErrorDialogId errorType) {
            this.owner = owner;
            this.errorType = errorType;
        }

        @Override
        public final void run() {
            // Maps each ErrorDialogId to a dialog id. Unlisted values show nothing, and a null
            // errorType throws NullPointerException from the switch.
            switch (this.errorType) {
                case DIALOG_ID_OTHER_ERROR: {
                    this.owner.activity.showDialog(1006);
                    break;
                }
                case DIALOG_ID_CONNECTION_ERROR: {
                    this.owner.activity.showDialog(1001);
                    break;
                }
                case DIALOG_ID_OTHER_ERROR_ALL_FINISH: {
                    this.owner.activity.showDialog(1206);
                    break;
                }
                case DIALOG_ID_COMMNICATION_ERROR: {
                    this.owner.activity.showDialog(1000);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
}
