/*
 * Stops one tracker's session on its own thread, so that all trackers can stop in parallel.
 */
package com.norratro.utils.service;

final class StopSessionRunnable implements Runnable {
	private Tracker2 tracker = null;
	
	public StopSessionRunnable(Tracker2 tracker2) {
		super();
		tracker = tracker2;
	}
	
	@Override
	public final void run() {
		tracker.stopSession();
	}
}
