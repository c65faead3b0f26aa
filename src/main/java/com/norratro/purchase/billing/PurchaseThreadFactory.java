/*
 * Names each thread "PurchaseThread"; the single-thread executor in InAppBillingV3 uses it.
 */
package com.norratro.purchase.billing;

import java.util.concurrent.ThreadFactory;

/**
 * スレッド
 *
 */
final class  PurchaseThreadFactory implements ThreadFactory
{
    @Override
    public final Thread newThread(Runnable pRunnable)
    {
        return new Thread(pRunnable, "PurchaseThread");
    }
}
