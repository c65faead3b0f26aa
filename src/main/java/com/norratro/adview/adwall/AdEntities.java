/*
 * Empty final class. AdWallActivity creates one when it initialises its ad entities.
 */
package com.norratro.adview.adwall;

public final class AdEntities {
}
