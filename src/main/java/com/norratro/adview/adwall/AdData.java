/*
 * Supplies the image and the three text values that AdAdapter puts into one ad row.
 */
package com.norratro.adview.adwall;

import android.graphics.Bitmap;

public interface AdData {
	public Bitmap getImage();
	public String getTitle();
	public String getDescription();
	public String getPayout();
}
