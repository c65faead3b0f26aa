/*
 * Empty final class with no members in the support package.
 */
package com.norratro.adview.support;

public final class SupportHolder {
}
