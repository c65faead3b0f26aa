package com.norratro.purchase;

import com.norratro.purchase.billing.ErrorDialogId;

final class InAppBillingCallback$3 implements Runnable {
    final InAppBillingCallback owner;
    final ErrorDialogId errorType;
    
    InAppBillingCallback$3(final InAppBillingCallback owner, final ErrorDialogId errorType) {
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
