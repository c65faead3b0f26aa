// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which can't be had
// here: the field names the app sets on its hits.
package com.google.analytics.tracking.android;

public final class Fields {
	public static final String HIT_TYPE = "&t";
	public static final String SCREEN_NAME = "&cd";
	public static final String EVENT_CATEGORY = "&ec";
	public static final String EVENT_ACTION = "&ea";
	public static final String EVENT_LABEL = "&el";
	public static final String EVENT_VALUE = "&ev";
	public static final String TRANSACTION_ID = "&ti";
	public static final String ITEM_NAME = "&in";
	public static final String ITEM_PRICE = "&ip";
	public static final String ITEM_SKU = "&ic";
	public static final String CURRENCY_CODE = "&cu";
	public static final String SESSION_CONTROL = "&sc";

	public static String customDimension(int index) {
		return "&cd" + index;
	}
}
