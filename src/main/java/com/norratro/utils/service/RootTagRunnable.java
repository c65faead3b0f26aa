/*
 * Sets the captured root tag on one tracker, so that several trackers can be updated on parallel
 * threads.
 */
package com.norratro.utils.service;

final class RootTagRunnable implements Runnable {
	private Tracker2 tracker = null;
	private String rootTag = null;
	public RootTagRunnable(Tracker2 tracker2, String tag) {
		tracker = tracker2;
		rootTag = tag;
	}
	@Override
	public final void run() {
		tracker.setRootTag(rootTag);
	}
}
