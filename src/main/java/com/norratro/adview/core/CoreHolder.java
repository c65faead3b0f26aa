/*
 * Empty final class with no members in the core package.
 */
package com.norratro.adview.core;

public final class CoreHolder {
}
