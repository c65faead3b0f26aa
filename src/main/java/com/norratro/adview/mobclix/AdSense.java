/*
 * Answers every UpdateChecker query with RelativeLayout's WRAP_CONTENT constant, whatever the
 * arguments are. The static release method does nothing.
 */
package com.norratro.adview.mobclix;

import android.widget.RelativeLayout;

import com.norratro.adview.UpdateChecker;

public class AdSense extends RelativeLayout implements UpdateChecker{
    
    @Override
    public final int getStatus() {return LayoutParams.WRAP_CONTENT;}
    @Override
    public final int getUpdateState(int i) {return LayoutParams.WRAP_CONTENT;}
    @Override
    public final int checkVersion(int i) {return LayoutParams.WRAP_CONTENT;}
    @Override
    public final int compareVersions(int i, int j) {return LayoutParams.WRAP_CONTENT;}
    public static void release(){}
    @Override
    public final int checkVersions(int ai[]) {return LayoutParams.WRAP_CONTENT;}

    /**
     * Protected and given a null context, so only subclasses and this package can construct an
     * instance.
     */
    protected AdSense(){super(null);};
}
