/*
 * Declares no methods, so any class can implement it as a marker type.
 */
package com.norratro.purchase.listener;

public interface PurchaseListener {
}
