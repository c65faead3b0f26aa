package com.norratro.purchase;

import android.content.Intent;

final class InAppBillingCallback$2 implements Runnable {
    final InAppBillingCallback owner;
    final String coinBalance;
    final String returnUrl;
    
    InAppBillingCallback$2(final InAppBillingCallback owner, final String coinBalance, final String returnUrl) {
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
