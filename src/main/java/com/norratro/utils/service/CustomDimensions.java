/*
 * Keeps up to twenty key/value pairs in a flat vector, two slots per dimension, and writes each
 * complete pair to a Google Analytics tracker as a 1-based custom dimension. Session numbers 0-9
 * use dimensions 0-9 and other numbers are shifted up by ten; apply calls AttributeStore.applyTo
 * first, then pushes every filled pair.
 */
package com.norratro.utils.service;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.Tracker;

import java.util.Vector;

final class CustomDimensions {
	final TrackerGA owner;
	private String rootTag;
	private int dimensionCount;
	private Vector dimensions;
	private int sessionSlots;
	
	CustomDimensions(TrackerGA owner) {
		this.owner = owner;
		this.rootTag = null;
		this.dimensionCount = 20;
		this.dimensions = new Vector(dimensionCount * 2);
		this.sessionSlots = 10;
		
		// setSize fills the vector with nulls, so set() can write any slot from 0 to 39 without an
		// index error.
		dimensions.setSize(dimensionCount * 2);
	}
	
	final void clear() {
		rootTag = null;
		for (int i = 0; i < dimensions.size(); i ++) {
			dimensions.set(i, null);
		}
	}
	
	final void apply(String pageView, String rootTag, TrackerGA owner, Tracker tracker) {
		this.rootTag = rootTag;
		AttributeStore.applyTo(owner);
		for (int i = 0; i < dimensionCount; i ++) {
			String key = (String)dimensions.get((i * 2));
			String value = (String)dimensions.get((i * 2) + 1);
			if (key != null && value != null) {
				String entry = key + ":" + value;	
				//dimensionは1個から
				tracker.set(Fields.customDimension(i + 1), entry);
			}
		}
	}
	
	final void setDimension(boolean isSession, int number, String attributeKey, String attributeValue) {
		int index;
		if (isSession) {
			if (number >= sessionSlots) {
				return;
			}
			index = number;
		}
		else {
			// Example: non-session number 3 gives index 13, stored in slots 26 and 27 and sent as
			// dimension 14; numbers of 10 or more fail the check below and are dropped.
			index = sessionSlots + number;
		}
				
		if (index < dimensionCount) {
			dimensions.set((index * 2), attributeKey);
			dimensions.set((index * 2) + 1, attributeValue);
		}
	}
}
