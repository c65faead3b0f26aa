/*
 * RelativeLayout subclass whose static size getters each return WRAP_CONTENT and whose update
 * method does nothing.
 */
package com.norratro.adview.layout;

import android.widget.RelativeLayout;

public final class AdLayout extends RelativeLayout {

    public static void update(){}

    public static int getMinHeight(){ return LayoutParams.WRAP_CONTENT; }
    public static int getMinWidth(){ return LayoutParams.WRAP_CONTENT; }
    public static int getWrapHeight(){ return LayoutParams.WRAP_CONTENT; }
    public static int getWrapWidth(){ return LayoutParams.WRAP_CONTENT; }
    
	/**
	 * Protected and given a null context, so only subclasses and this package can call it.
	 */
	protected AdLayout(){super(null);};

}
