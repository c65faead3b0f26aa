/*
 * Collects purchases keyed by product id, so a second purchase for the same product replaces the
 * first. getPurchaseList returns a fresh list in no set order.
 */
package com.norratro.purchase.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PurchaseRegistry {

    /**
     * Purchases keyed by product id.
     */
    private Map purchases;

    public PurchaseRegistry() {
        purchases = new HashMap();
    }

    final void addPurchase(PurchaseInfo2 purchaseInfo) {
        purchases.put(purchaseInfo.productId, purchaseInfo);
    }

    final List getPurchaseList() {
        return new ArrayList(purchases.values());
    }
}
