/*
 * A thread that, when run, logs a time-out, clears the billing activity's in-progress flag from
 * its own thread, then posts TimeoutDialogTask to the activity's handler, which resets BillingLog
 * and shows dialog 1203 on the handler's thread.
 */
package com.norratro.purchase;

import com.norratro.purchase.billing.BillingLog;
import com.norratro.utils.android.Logger2;

final class ActivityFinishTask extends Thread
{
    final InAppBillingV3Activity activity;
    
    ActivityFinishTask(final InAppBillingV3Activity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        Logger2.info("ActivityFinishTask: Time out.");
        InAppBillingV3Activity.setInProgress(this.activity, false);
        this.activity.handler.post(new TimeoutDialogTask(this));
    }

    static final class TimeoutDialogTask implements Runnable {
        final ActivityFinishTask owner;

        TimeoutDialogTask(final ActivityFinishTask owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            BillingLog.reset();
            this.owner.activity.showDialog(1203);
        }
    }
}
