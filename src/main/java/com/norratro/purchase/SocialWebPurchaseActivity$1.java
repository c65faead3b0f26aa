package com.norratro.purchase;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.norratro.utils.android.Logger2;

// Handles the messages sent by SocialPurchaseJI
final class SocialWebPurchaseActivity$1 extends Handler {
    final SocialWebPurchaseActivity activity;
    
    SocialWebPurchaseActivity$1(final SocialWebPurchaseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void handleMessage(final Message message) {
        // Codes must match the constants posted by SocialPurchaseJI; unknown codes are dropped.
        // Each case runs on the thread the handler was created on.
        switch (message.what) {
            case 458754: {
                Logger2.debug("mHandler() HANDLER_TYPE_PURCHASE_START coinid:" + message.arg1);
                // arg1 is coinId and arg2 the type, which startPurchase maps to a settlement code.
                SocialWebPurchaseActivity.startPurchase(this.activity, this.activity.paymentId, message.arg1, message.arg2);
                break;
            }
            case 458755: {
                Logger2.debug("mHandler() HANDLER_TYPE_PURCHASE_CLOSE url:" + message.obj);
                final Intent intent = new Intent();
                intent.putExtra("returnUrl", (String)message.obj);
                // Returns RESULT_OK with the page's URL as returnUrl. 458757 below does the same
                // with RESULT_CANCELED.
                this.activity.setResult(-1, intent);
                this.activity.finish();
                break;
            }
            case 458756: {
                Logger2.debug("mHandler() HANDLER_TYPE_CLOSE");
                this.activity.finish();
                break;
            }
            case 458757: {
                Logger2.debug("mHandler() HANDLER_TYPE_RETURN");
                final Intent intent = new Intent();
                intent.putExtra("returnUrl", (String)message.obj);
                this.activity.setResult(0, intent);
                this.activity.finish();
                break;
            }
            default: {
                break;
            }
        }
    }
}
