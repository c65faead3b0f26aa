/*
 * Holds the C2D message permission name as a string constant.
 */
package com.facebook.android;

public final class Manifest
{

    public static final class permission
    {

        public static final String C2D_MESSAGE = "com.norratro.vividruntime.game_ticket_1678.permission.C2D_MESSAGE";

        public permission()
        {
        }
    }
}
