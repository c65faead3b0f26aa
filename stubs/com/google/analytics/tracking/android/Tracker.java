// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android): a tracker that keeps
// the hits it is sent, each with the tracker's fields set at that time, so they can be read back.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
	private final String trackingId;
	private final Map<String, String> fields = new HashMap<String, String>();
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public synchronized void set(String name, String value) {
		if (value == null) {
			fields.remove(name);
		} else {
			fields.put(name, value);
		}
	}

	/** A hit carries the tracker's fields under its own; a session control field lasts one hit. */
	public synchronized void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(fields);
		sent.putAll(hit);
		sent.put("&tid", trackingId);
		hits.add(sent);
		fields.remove(Fields.SESSION_CONTROL);
	}

	/** The hits sent so far, oldest first. */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}

	public synchronized void clearHits() {
		hits.clear();
	}
}
