/*
 * Carries context, app id and recovery callback onto the purchase thread, so recoverPurchases,
 * which is synchronized on the class and starts setup, runs off the caller's thread.
 */
package com.norratro.purchase.billing;

import android.content.Context;

final class RecoverTask implements Runnable
{

    final Context mCotext;
    final String mAppId;
    final ResultCallback mRecoveryListener;

    RecoverTask(Context context, String key, ResultCallback recoveryListener)
    {
        mCotext = context;
        mAppId = key;
        mRecoveryListener = recoveryListener;
    }

    @Override
    public final void run()
    {

        InAppBillingV3.recoverPurchases(mCotext, mAppId, mRecoveryListener);
    }

}
