// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android): builds one hit's fields.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public final class MapBuilder {
	private final Map<String, String> fields = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		return new MapBuilder().set(Fields.HIT_TYPE, "appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set(Fields.HIT_TYPE, "event").set(Fields.EVENT_CATEGORY, category)
				.set(Fields.EVENT_ACTION, action).set(Fields.EVENT_LABEL, label)
				.set(Fields.EVENT_VALUE, value == null ? null : value.toString());
	}

	/**
	 * Takes no category or quantity, unlike the Google Analytics v3 createItem, whose parameters
	 * also include a category string and a Long quantity.
	 */
	public static MapBuilder createItem(String transactionId, String name, String sku, Double price, String currencyCode) {
		return new MapBuilder().set(Fields.HIT_TYPE, "item").set(Fields.TRANSACTION_ID, transactionId)
				.set(Fields.ITEM_NAME, name).set(Fields.ITEM_SKU, sku)
				.set(Fields.ITEM_PRICE, price == null ? null : price.toString()).set(Fields.CURRENCY_CODE, currencyCode);
	}

	public MapBuilder set(String name, String value) {
		if (value != null) {
			fields.put(name, value);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(fields);
	}
}
