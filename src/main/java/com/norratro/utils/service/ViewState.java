/*
 * Keeps per-root-tag usage counters in static fields (launches, whole seconds of play, coin
 * purchase count and summed item prices) and saves them to a per-tag file as int, long, int, long.
 * Play time advances only in update(), which adds the elapsed wall-clock time while the game is
 * active and not paused. setPaused and setGameActive call update() before changing state, so the
 * time up to a switch is counted under the old state.
 */
package com.norratro.utils.service;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * ルートタグごとの利用状況(起動回数、プレイ時間、購入)です。アプリのファイルに保存します。
 * Callers hold TrackingManager's lock.
 */
final class ViewState {
	/**
	 * This is null until a tag is set, and save() writes nothing while it is null.
	 */
	private static String rootTag = null;
	private static int launches;
	private static long playSeconds;
	private static int coinPurchases;
	private static long itemSpent;
	private static long lastUpdate;
	private static boolean paused;
	private static boolean gameActive;

	static void setRootTag(String tag) {
		// Selecting the current tag again leaves the in-memory counters and the clock untouched; a
		// null tag always resets them.
		if (tag != null && tag.equals(rootTag)) {
			return;
		}
		// save() runs while rootTag is still the outgoing tag, so its counters go to its own file.
		save();
		rootTag = tag;
		launches = 0;
		playSeconds = 0;
		coinPurchases = 0;
		itemSpent = 0;
		// Resetting lastUpdate keeps time spent under the old tag from being added to the new one.
		lastUpdate = System.currentTimeMillis();
		if (tag != null) {
			try {
				DataInputStream in = new DataInputStream(TrackingManager.openFileInput(fileName()));
				launches = in.readInt();
				playSeconds = in.readLong();
				coinPurchases = in.readInt();
				itemSpent = in.readLong();
				in.close();
			} catch (Exception noSavedState) {
			}
		}
	}

	static void launch() {
		launches++;
		gameActive = true;
		// Saving at once keeps the launch count even if no later save happens.
		save();
	}

	/** Entering a page ends a pause, as does the game view becoming active or inactive. */
	static void startPage() {
		lastUpdate = System.currentTimeMillis();
		paused = false;
	}

	/** Adds the time since the last update to the play time while the game is shown. */
	static void update() {
		long now = System.currentTimeMillis();
		if (gameActive && !paused) {
			// Integer division drops the remainder on each call: an update 1500 ms after the last
			// adds 1 second, and the leftover 500 ms is lost because lastUpdate moves to now.
			playSeconds += (now - lastUpdate) / 1000;
		}
		lastUpdate = now;
	}

	static void setPaused(boolean enable) {
		update();
		paused = enable;
		save();
	}

	static void setGameActive(boolean enable) {
		update();
		gameActive = enable;
		// Becoming active or inactive also clears paused, so a pause set earlier never carries
		// over.
		paused = false;
	}

	static void onPurchaseCoin(int featureID) {
		coinPurchases++;
		save();
	}

	static void onPurchaseItem(int price) {
		itemSpent += price;
		save();
	}

	/** Session attributes: 0 launches, 1 play time, 2 coin purchases, 3 item spending. */
	static void applyTo(Tracker2 tracker) {
		// The last argument is the launch count for all four attributes; play time is bucketed
		// with elapsedBuckets and the counts with countBuckets.
		tracker.setAttributeInt(true, 0, "launches", new AttributeValue(launches, TrackingManager.countBuckets), launches);
		tracker.setAttributeInt(true, 1, "playtime", new AttributeValue(playSeconds, TrackingManager.elapsedBuckets), launches);
		tracker.setAttributeInt(true, 2, "coins", new AttributeValue(coinPurchases, TrackingManager.countBuckets), launches);
		tracker.setAttributeInt(true, 3, "items", new AttributeValue(itemSpent, TrackingManager.countBuckets), launches);
	}

	private static String fileName() {
		return "viewstate_" + rootTag;
	}

	private static void save() {
		if (rootTag == null) {
			return;
		}
		try {
			DataOutputStream out = new DataOutputStream(TrackingManager.openFileOutput(fileName()));
			// The order of the fields here must match the read order in setRootTag, or loading
			// would misread the file.
			out.writeInt(launches);
			out.writeLong(playSeconds);
			out.writeInt(coinPurchases);
			out.writeLong(itemSpent);
			out.close();
		} catch (Exception e) {
		}
	}
}
