package com.norratro.purchase;

import com.norratro.purchase.billing.BillingLog;

final class ActivityFinishTask$1 implements Runnable {
    final ActivityFinishTask owner;
    
    ActivityFinishTask$1(final ActivityFinishTask owner) {
        this.owner = owner;
    }
    
    /**
     * Posted by ActivityFinishTask so the log reset and dialog 1203 happen on the handler's
     * thread.
     */
    @Override
    public final void run() {
        BillingLog.reset();
        this.owner.activity.showDialog(1203);
    }
}
