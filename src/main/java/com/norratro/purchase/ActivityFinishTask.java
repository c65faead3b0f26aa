package com.norratro.purchase;

import com.norratro.utils.android.Logger2;

/**
 * Timeout worker. It clears the in-progress flag first, then posts the dialog to the activity's
 * handler.
 */
final class ActivityFinishTask extends Thread
{
    final InAppBillingV3Activity activity;
    
    private ActivityFinishTask(final InAppBillingV3Activity activity) {
        super();
        this.activity = activity;
    }
    
    /**
     * The byte argument is ignored; it only selects this constructor.
     */
    ActivityFinishTask(final InAppBillingV3Activity activity, final byte marker) {
        this(activity);
    }
    
    @Override
    public final void run() {
        Logger2.info("ActivityFinishTask: Time out.");
        InAppBillingV3Activity.setInProgress(this.activity, false);
        this.activity.handler.post(new ActivityFinishTask$1(this));
    }
}
