/*
 * Holds the game's numbered string attributes for one root tag at a time and persists them to a
 * per-tag file as a count followed by id/UTF pairs. Switching tags first saves the old tag's set
 * and then loads the new one. update() writes the current set, and applyTo passes the view state
 * and each attribute on to a tracker.
 */
package com.norratro.utils.service;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * ゲームが設定する属性です。setAttribute は上書き、assignAttribute は未設定のときだけ設定し、
 * ルートタグごとにアプリのファイルに保存します。Callers hold TrackingManager's lock.
 */
final class AttributeStore {
	private static String rootTag = null;
	/**
	 * TreeMap keeps the ids in ascending order, so both the file and the tracker calls list
	 * attributes by id.
	 */
	private static final Map<Integer, String> attributes = new TreeMap<Integer, String>();

	static void setRootTag(String tag) {
		// update() runs while rootTag is still the old tag, so the outgoing set is saved to its
		// own file before being cleared.
		update();
		rootTag = tag;
		attributes.clear();
		if (tag != null) {
			try {
				DataInputStream in = new DataInputStream(TrackingManager.openFileInput(fileName()));
				// A missing or short file throws into the empty catch; entries read before the
				// failure stay, and with no file the set starts empty.
				for (int count = in.readInt(); count > 0; count--) {
					attributes.put(in.readInt(), in.readUTF());
				}
				in.close();
			} catch (Exception noSavedAttributes) {
			}
		}
	}

	static void setAttribute(int tableId, String name) {
		attributes.put(tableId, name);
	}

	static void assignAttribute(int tableId, String name) {
		if (!attributes.containsKey(tableId)) {
			attributes.put(tableId, name);
		}
	}

	static void removeAttribute(int tableId) {
		attributes.remove(tableId);
	}

	/** Saves the attributes of the current root tag. */
	static void update() {
		// Without a root tag there is no file name to write to, so nothing is saved.
		if (rootTag == null) {
			return;
		}
		try {
			DataOutputStream out = new DataOutputStream(TrackingManager.openFileOutput(fileName()));
			out.writeInt(attributes.size());
			for (Map.Entry<Integer, String> entry : attributes.entrySet()) {
				out.writeInt(entry.getKey());
				out.writeUTF(entry.getValue());
			}
			out.close();
		} catch (Exception e) {
		}
	}

	/** Hands the usage state and every attribute to the tracker, attribute table id as slot. */
	static void applyTo(Tracker2 tracker) {
		ViewState.applyTo(tracker);
		for (Map.Entry<Integer, String> entry : attributes.entrySet()) {
			// The slot name is "attr" plus the id, so id 5 becomes "attr5" in slot 5.
			tracker.setAttributeString(true, entry.getKey(), "attr" + entry.getKey(), entry.getValue());
		}
	}

	private static String fileName() {
		return "attributes_" + rootTag;
	}
}
