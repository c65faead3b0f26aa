/*
 * Forwards the app's analytics calls to a set of Tracker2 implementations and keeps page and view
 * state consistent across them. Every public method synchronizes on one shared lock, and the
 * private helpers rely on the caller holding it. Trackers are created by reflection and started
 * only once a context, a root tag and at least one lock() are all present. The started flag then
 * gates every forward, and when unlock() brings the count to zero the trackers are flushed and
 * their sessions stopped.
 */
package com.norratro.utils.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;

import com.norratro.utils.android.Logger2;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
  * アクセス解析用のクラスです。
  */
public final class TrackingManager {

	private static Object lock = new Object();
	
	private static Context context	= null;
	private static String rootTag	= null;
	/**
	 * Built once and kept across stop and restart; holds only the classes that loaded, in list
	 * order.
	 */
	private static Tracker2[] trackers = null;
	/**
	 * Aliases into trackers for calls sent to a single tracker; each stays null if its class
	 * failed to load.
	 */
	private static Tracker2 crashTracker = null;
	private static Tracker2 marsTracker = null;
	private static Tracker2 originalTracker = null;
	/**
	 * Nesting count of lock() minus unlock(), never left below zero; trackers only start while it
	 * is positive.
	 */
	private static int lockCount = 0;
	private static boolean started = false;
	private static String versionName = null;
	/**
	 * Last page sent as a page view; repeating it toggles the active state instead of sending
	 * another view.
	 */
	private static String currentPage = null;
	/**
	 * Last game page entered, already prefixed with "game/"; it is restored by trackGameView(null)
	 * and reset to game/top when the root tag changes.
	 */
	private static String gameView = "game/top";

	/**
	 * Ascending thresholds, in seconds going by the labels, each paired with a display label; the
	 * final -1 entry labels the open-ended range.
	 */
	static final TimeBucket[] elapsedBuckets = {
		new TimeBucket(4, "0-3 secs"),
		new TimeBucket(10, "3-10 secs"),
		new TimeBucket(30, "10-30 secs"),
		new TimeBucket(60, "30-60 secs"),
		new TimeBucket(3*60, "1-3 mins"),
		new TimeBucket(10*60, "3-10 mins"),
		new TimeBucket(30*60, "10-30 mins"),
		new TimeBucket(60*60, "30-60 mins"),
		new TimeBucket(3*3600, "1-3 hours"),
		new TimeBucket(8*3600, "3-8 hours"),
		new TimeBucket(12*3600, "8-12 hours"),
		new TimeBucket(86400, "12-24 hours"),
		new TimeBucket(3*86400, "1-3 days"),
		new TimeBucket(7*86400, "3-7 days"),
		new TimeBucket(30*86400, "7-30 days"),
		new TimeBucket(-1, "30days-")
	};
	static final TimeBucket[] countBuckets = {
		new TimeBucket(1, "0"),
		new TimeBucket(2, "1"),
		new TimeBucket(3, "2"),
		new TimeBucket(4, "3"),
		new TimeBucket(10, "4-9"),
		new TimeBucket(30, "10-29"),
		new TimeBucket(100, "30-99"),
		new TimeBucket(300, "100-299"),
		new TimeBucket(1000, "300-1000"),
		new TimeBucket(10000, "1-10 K"),
		new TimeBucket(100000, "10-100 K"),
		new TimeBucket(1000000, "100-1000 K"),
		new TimeBucket(10000000, "1-10 M"),
		new TimeBucket(100000000, "10-100 M"),
		new TimeBucket(1000000000, "100-1000 M"),
		new TimeBucket(-1, "1 G-")
	};

	
	public static void launchGame() {
		synchronized (lock) {
			Logger2.log("launchGame()");
			ViewState.launch();
			enterGameView("top");
			
			// Sent whenever this tracker exists, without checking started.
			if(marsTracker != null) {
				marsTracker.trackEvent("launch");
			}
		}
	}

	public static void removeAttribute(int tableID) {
		synchronized (lock) {
			Logger2.log("removeAttribute(" + tableID + ")");
			AttributeStore.removeAttribute(tableID);
		}
	}

	public static void assignAttribute(int tableID, String name) {
		synchronized (lock) {
			Logger2.log("assignAttribute(" + tableID + "," + name + ")");
			AttributeStore.assignAttribute(tableID, name);
		}
	}
	
	public static void setContext(Context contextLocal) {
		synchronized (lock) {
			Logger2.log("setContext()");
			// Only the first context is kept; later calls just retry starting the trackers.
			if (context == null) {
				context = contextLocal;
			}
			initTrackers();
		}
	}
	
	public static void setRootTag(String rootTagLocal) {
		synchronized (lock) {
			try {
				Logger2.log("setRootTag(" + rootTagLocal + ")");
				// A null tag that differs from the current one is ignored.
				if (!equalsNullable(rootTag, rootTagLocal)) {
					if (rootTagLocal != null) {
						rootTag = rootTagLocal;
						// Page state is reset and the old tag is cleared from ViewState and
						// AttributeStore before the trackers change; the new tag is set on both
						// afterwards.
						currentPage = null;
						gameView = "game/top";
						ViewState.setRootTag(null);
						AttributeStore.setRootTag((String)null);
						// Running trackers just get the new tag on parallel threads; otherwise the
						// tag may complete the start conditions, and initTrackers then pushes the
						// tag itself.
						if (started) {
							startDispatchThreads();
						} else {
							initTrackers();
						}
						
						ViewState.setRootTag(rootTag);
						AttributeStore.setRootTag(rootTag);
					}
				} else if (equalsNullable(rootTag, rootTagLocal)) {
					ViewState.setRootTag(rootTag);
				}
			} catch (Throwable error) {
				Logger2.logError(error);
			}
		}
	}

	public static void trackPurchaseCoin(String currencyCode, int timeToPurchase, int featureID, String transactionID) {
		synchronized (lock) {
			Logger2.log("trackPurchaseCoin(" + currencyCode + "," + timeToPurchase + "," + featureID + "," + transactionID + ")");
			
			ViewState.onPurchaseCoin(featureID);
					
			if (started) {
				try {
					for (Tracker2 tracker:trackers) {
						// Only marsTracker receives timeToPurchase; the other trackers get
						// featureID in that argument. An exception ends the loop, so any later
						// trackers miss the purchase.
						if(marsTracker != null && tracker == marsTracker) {
							tracker.trackPurchaseCoin(currencyCode, timeToPurchase, transactionID);
						} else {
							tracker.trackPurchaseCoin(currencyCode, featureID, transactionID);
						}
					}
				} catch (Exception e) {
						Logger2.logError(e);
				}
			}
		}
	}
	public static void trackPurchaseCoinSingle(String currencyCode, int timeToPurchase, String transactionID) {
		// Passes timeToPurchase as featureID too, so every tracker receives the same number.
		trackPurchaseCoin(currencyCode, timeToPurchase, timeToPurchase, transactionID);
	}
	
	public static void trackEvent(String eventPath, String eventValue) {
		synchronized (lock) {
			Logger2.log("trackEvent(" + eventPath + "," + eventValue + ")");
			
			trackEventWithString(eventPath, eventValue);

		}
	}
	public static void trackPurchaseItem(String currencyCode, String item, int price, int featureID, String transactionID) {
		synchronized (lock) {
			Logger2.log("trackPurchaseItem(" + currencyCode + "," + item + "," + price + "," + featureID + "," + transactionID + ")");
			
			ViewState.onPurchaseItem(price);
			
			if (started) {
				// Unlike trackPurchaseCoin, a tracker exception here propagates to the caller and
				// skips any later trackers.
				for (Tracker2 tracker:trackers) {
					tracker.trackPurchaseItem(currencyCode, item, price, featureID, transactionID);
				}
			}
		}
	}
	private static void setSuspended(boolean enable) {
		ViewState.setPaused(enable);
		AttributeStore.update();
		dispatch();
	}
	public static void pauseGameView() {
		synchronized (lock) {
			Logger2.log("pauseGameView()");
			
			// Pauses only while the last game page is still the current page.
			if (equalsNullable(currentPage, gameView)) {
				setSuspended(true);
			}
		}
	}
	public static void setAttribute(int tableId, String name) {
		synchronized (lock) {
			Logger2.log("setAttribute(" + tableId + "," + name + ")");
		
			AttributeStore.setAttribute(tableId, name);
		}
	}

	public static void lock(String cause) {
		synchronized (lock) {
			// The logged ref is the count before this increment; traffic figures are bytes since
			// the first logged call.
			Logger2.log("lock(" + cause + ") ref=" + lockCount +  getTrafficStats());
			
			lockCount ++;
			// The first lock can complete the start conditions, since initTrackers returns early
			// while the count is zero.
			initTrackers();
			
		}
	}
	
	public static void trackUserEventWithValue(String eventName, String value) {
		synchronized (lock) {
			StringBuilder keyBuilder = new StringBuilder();
			keyBuilder.append("trackUserEventWithValue(");	
			keyBuilder.append(eventName);
			keyBuilder.append(",");
			keyBuilder.append(value);
			keyBuilder.append(")");
			
			Logger2.log(keyBuilder.toString());
			trackEventWithString("user/" + eventName, value);
		}
	}

	private static void setGameActive(boolean enable) {
		ViewState.setGameActive(enable);
		dispatch();
	}

	public static void trackInitialStartup() {
		synchronized (lock) {
			Logger2.log("trackInitialStartup()");

			if(started == true) {
				if(marsTracker != null) {
					marsTracker.trackEvent("initial");
				}
			}
		}
	}

	public static void unlock(String cause) {
		synchronized (lock) {
			lockCount --;
			Logger2.log("unlock(" + cause + ") ref=" + lockCount + getTrafficStats());
			
			// Example: lock, lock, unlock leaves 1 and the trackers keep running; the next unlock
			// reaches 0 and stops them. Extra unlocks are clamped back to 0.
			if (lockCount <= 0) {
				stopTrackers();
				lockCount = 0;
			}
			
			Logger2.log(".. unlock(" + cause + ") done" + getTrafficStats());
		}
	}

	private static void trackEventWithString(String eventName, String eventValue) {
		// ViewState is updated even when the trackers are not running.
		ViewState.update();
		if (started) {
			for (Tracker2 tracker:trackers) {
				tracker.trackEventWithString(eventName, eventValue);
			}
		}
	}

	private static void startDispatchThreads() {
		try {
			// One thread per tracker applies rootTag, and the joins block, with the lock held,
			// until every tracker has it. An interrupted join is logged and the remaining threads
			// are not awaited.
			Thread[] threads = new Thread[trackers.length];

			for (int i = 0; i < trackers.length; i++) {
				threads[i] = new Thread(new RootTagRunnable(trackers[i], rootTag));
				threads[i].start();
			}
			
			for (Thread thread:threads) {
				thread.join();
			}
		} catch (Throwable error) {
			Logger2.logError(error);
		}
	}

	public static void trackPageView(String pageID) {
		synchronized (lock) {
			Logger2.log("trackPageView(" + pageID + ")" + " src=" + currentPage);
			
			// Example: after trackGameView("map"), trackPageView("game/map") marks the game
			// inactive instead of sending a view; any other id opens a new page.
			if (equalsNullable(currentPage, pageID)) {
				setGameActive(false);
			} else {
				enterPage(pageID);
			}
		}
	}
	private static final boolean equalsNullable(String left, String right) {
		return ((left == null && right == null) || (left != null && right != null && left.equals(right)));
	}
	
	private static void initTrackers() {
		// All four conditions must hold, so whichever of setContext, setRootTag or lock comes last
		// performs the start.
		if (started || context == null || rootTag == null || lockCount == 0) {
			return;
		}
		
		try {
			if (trackers == null) {
				String[] classNames = {
					"com.norratro.utils.service.TrackerLog",
					"com.norratro.utils.service.TrackerGA",
					"com.norratro.utils.service.TrackerApsalar",
					"com.norratro.utils.service.TrackerFlurry",
					"com.norratro.utils.service.TrackerMars",
					"com.norratro.utils.service.TrackerGameOriginal",
				};

				Tracker2[] tracking = new Tracker2[classNames.length];
				int index = 0;
				
				// Each class is loaded by name; one that is missing or fails is skipped silently
				// and index does not advance, so two failures, for example, leave four trackers.
				for (String name:classNames) {
					try {
						tracking[index] = (Tracker2)Class.forName(name).newInstance();
						if (tracking[index] != null) {
							tracking[index].setContext(context);
							if(equalsNullable(name, "com.norratro.utils.service.TrackerGA")) {
								crashTracker = tracking[index];
							}
							if(equalsNullable(name, "com.norratro.utils.service.TrackerMars")) {
								marsTracker = tracking[index];
							}
							if(equalsNullable(name, "com.norratro.utils.service.TrackerGameOriginal")) {
								originalTracker = tracking[index];
							}
							index ++;
							Logger2.log("setContext() +" + name);
						}
					} catch (Throwable ignore) {}
				}
				
				trackers = new Tracker2[index];
				System.arraycopy(tracking, 0, trackers, 0, index);
			}
			
			// The version name is read once; a null manager or package info returns without
			// setting started, so a later call retries.
			if (versionName == null) {
				PackageManager manager = context.getPackageManager();
				if (manager == null) {
					return;
				}
				PackageInfo pi = manager.getPackageInfo(context.getPackageName(), 0);
				if (pi == null) {
					return;
				}
				versionName = pi.versionName;
			}
		} catch (Throwable error) {
			Logger2.logError(error);
			return;
		}
		
		// started is set only after every step above has succeeded, and the current tag is then
		// pushed to all trackers.
		started = true;
		startDispatchThreads();
	}
	
	public static void pausePageView(String pageID) {
		synchronized (lock) {
			Logger2.log("pausePageView(" + pageID + ")");
			
			if (equalsNullable(currentPage, pageID)) {
				setSuspended(true);
			}
		}
	}

	private static void stopTrackers() {
		if (started) {
			// Flushing happens while started is still true, since dispatch does nothing once it is
			// false; sessions then stop on parallel threads and are awaited.
			dispatch();
			started = false;
			try {
				Thread[] threads = new Thread[trackers.length];
				for (int i = 0 ; i < trackers.length; i++) {
					threads[i] = new Thread(new StopSessionRunnable(trackers[i]));
					threads[i].start();
				}
								
				for (Thread thread:threads) {
					thread.join();
				}
			} catch (Throwable error) {
				Logger2.logError(error);
			}
		}
	}

	public static void trackGameView(String pageID) {
		synchronized (lock) {
			enterGameView(pageID);
		}
	}

	private static void dispatch() {
		if (started) {
			Logger2.log("dispatch()" +  getTrafficStats());
			for (Tracker2 tracker:trackers) {
				tracker.dispatch();
			}
			Logger2.log(".. dispatch() done" +  getTrafficStats());
		}
	}

	static void sendEvent(String eventPath) {
		ViewState.update();
		if (started) {
			for (Tracker2 tracker:trackers) {
				tracker.trackEvent(eventPath);
			}
		}
	}

	static long baseRxBytes;
	static long baseTxBytes;
	static boolean trafficBaselineSet = false;
	private static String getTrafficStats() {
		String retVal = "";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			retVal = "";
		}
		else {
			int uid = android.os.Process.myUid();
			
			long currentRxBytes = TrafficStats.getUidRxBytes(uid);
			long currentTxBytes = TrafficStats.getUidTxBytes(uid);
			// The first call only records a baseline and returns an empty string; later calls
			// report bytes since then, so a baseline RX of 1000 and a current 1500 gives "
			// RX=500".
			if (trafficBaselineSet == false) {
				baseRxBytes = currentRxBytes;
				baseTxBytes = currentTxBytes;
				trafficBaselineSet = true;
				retVal = "";
			}
			else {
				long diffRxBytes = currentRxBytes - baseRxBytes;
				long diffTxBytes = currentTxBytes - baseTxBytes;
				retVal = " RX=" + diffRxBytes + " TX=" + diffTxBytes;
			}
		}
		
		return retVal;
	}
	
	/**
	 * イベント発生を記録します。
	 * @param name イベント名
	 */
	public static void trackEvent(String name) {
		synchronized (lock) {
			Logger2.log("trackEvent(" + name + ")");
			sendEvent(name);
		}
	}

	
	/**
	 * クラッシュログの送信のための関数になります。
	 * 
	 * @param detailData ログ送信に必要なデータ。
	 */
	public static void sendCrashLog(String detailData)
	{
		synchronized (lock) {
			Logger2.log("sendCrashLog(" + detailData + ")");
			if(started && crashTracker != null)
			{
				//ルートタグをcrashにする
				crashTracker.setRootTag("global.crash");
				crashTracker.trackEvent(detailData);
				// Only the TrackerGA instance sends the crash event, and its root tag is put back
				// to the shared rootTag afterwards.
				crashTracker.setRootTag(rootTag);
			}
		}
	}
	
	static FileInputStream openFileInput(String file) {
		FileInputStream stream = null;
		// Returns null when file or context is null, when the file does not exist (not logged) or
		// on any other error (logged); the caller must close a returned stream.
		if (file != null && context != null) {
			try {
				stream = context.openFileInput(file);
			} catch (FileNotFoundException ignore) {} catch (Throwable error) {
				Logger2.logError(error);
			}
		}
		
		return stream;
	}
	
	static FileOutputStream openFileOutput(String file) {
		FileOutputStream stream = null;
		if (file != null && context != null) {
			try {
				// MODE_PRIVATE replaces any existing file; null is returned on failure.
				stream = context.openFileOutput(file, Context.MODE_PRIVATE);
			} catch (Throwable error) {
				Logger2.logError(error);
			}
		}
		
		return stream;
	}
	
	private static void enterPage(String pageID) {
		currentPage = pageID;
		ViewState.update();
		ViewState.startPage();
		AttributeStore.update();
		
		// Trackers are flushed before the new page view, so earlier hits go out first, and again
		// right after it to send the view.
		dispatch();
		
		// A null pageID still resets the page state but sends no page view.
		if (started && currentPage != null) {
			for (Tracker2 tracker:trackers) {
				tracker.trackPageView(currentPage);
			}
		}
		dispatch();
	}
	private static void enterGameView(String pageID) {
		String realID;
		if (pageID != null) {
			StringBuilder eventBuilder = new StringBuilder();
			eventBuilder.append("game/");
			eventBuilder.append(pageID);
			realID = eventBuilder.toString();
			Logger2.log("trackGameView(" + realID + ")");
		} else {
			realID = gameView;
			Logger2.log("trackGameView(recover " + realID + ")");
		}
		
		// Example: trackGameView("battle") gives game/battle; calling it again while that page is
		// current only marks the game active.
		if (equalsNullable(currentPage, realID)) {
			setGameActive(true);
		} else {
			enterPage(realID);
			// Remembered so that pauseGameView and a null pageID can find this view.
			gameView = realID;
		}
	}
}
