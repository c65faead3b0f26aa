package com.norratro.purchase;

final class InAppBillingCallback$1 implements Runnable {
    final InAppBillingCallback owner;
    
    InAppBillingCallback$1(final InAppBillingCallback owner) {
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
