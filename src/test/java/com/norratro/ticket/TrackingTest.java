package com.norratro.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.norratro.stub.StandInServer;
import com.norratro.testing.FixedHostRoute;
import com.norratro.utils.service.TrackingManager;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
  /**
   * Receives the network requests; tests look up the latest one for a path.
   */
  private StandInServer server;
  /**
   * Its hits are read through getHits and emptied through clearHits.
   */
  private Tracker ga;
  /**
   * Built for each test and paused in leaveTheScreen.
   */
  private ActivityController<TicketActivity> screen;

  @Before
  public void setUp() throws Exception {
    FixedHostRoute.install();
    // Moves the Robolectric clock from its start to the current wall-clock time, so code reading
    // the shadow clock sees a present-day time.
    ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
    server = StandInServer.start();
    ga = GoogleAnalytics.getInstance(null).getTracker("UA-1678-1");
    // Coming back to the page shown last is no new page view.
    TrackingManager.trackPageView("elsewhere");
    // Drops the hits made so far, so lastScreenView finds only what the screen's startup and the
    // test itself send.
    ga.clearHits();
    // setup() takes the activity through create, start and resume.
    screen = Robolectric.buildActivity(TicketActivity.class).setup();
    // Runs work posted to the main looper, so tracking done on resume has happened before a test
    // reads the hits.
    ShadowLooper.idleMainLooper();
  }

  @After
  public void leaveTheScreen() {
    // Each test ends with the screen paused; tests that pause it themselves resume it before
    // returning.
    screen.pause();
    // System properties outlast a test, so the sns mode a test sets must not leak into the next
    // one.
    System.clearProperty("app.sns_mode");
  }

  /**
   * Walks the hits newest first and returns the latest whose hit type is appview, or null if there
   * is none; item and other hits are skipped.
   */
  private Map<String, String> lastScreenView() {
    List<Map<String, String>> hits = ga.getHits();
    for (int i = hits.size() - 1; i >= 0; i--) {
      if ("appview".equals(hits.get(i).get(Fields.HIT_TYPE))) {
        return hits.get(i);
      }
    }
    return null;
  }

  /**
   * Polls at most 100 times at 30 ms each, about 3 seconds, idling the main looper every round so
   * posted work can run; returns null if the path never arrived.
   */
  private StandInServer.Request await(String path) throws InterruptedException {
    for (int i = 0; i < 100 && server.last(path) == null; i++) {
      Thread.sleep(30);
      ShadowLooper.idleMainLooper();
    }
    return server.last(path);
  }

  @Test
  public void screensSendTheirPageViewsOnlyWhileALockIsHeld() throws Exception {
    // setUp's screen has already sent its page view, named ticket.
    assertEquals("ticket", lastScreenView().get(Fields.SCREEN_NAME));

    // With the sns mode property on, showMenu(false) reports the sns screen.
    System.setProperty("app.sns_mode", "true");
    screen.get().ticketView.showMenu(false);
    assertEquals("sns", lastScreenView().get(Fields.SCREEN_NAME));

    shadowOf(screen.get().getApplication()).checkActivities(true);
    // Launching another package with playtype=inapp names the view after that package followed by
    // start_inapp_webgame.
    screen.get().ticketView.launcher.launchDirectRuntime("com.other.game", new String[] {"playtype=inapp"});
    assertEquals("com.other.game/start_inapp_webgame", lastScreenView().get(Fields.SCREEN_NAME));

    // Screens of earlier tests are never paused; only this screen's lock is left.
    java.lang.reflect.Field locks = TrackingManager.class.getDeclaredField("lockCount");
    // The static field is written with a null target, so the pause below is expected to release
    // the last lock.
    locks.setAccessible(true);
    locks.setInt(null, 1);
    screen.pause();
    // With the hits cleared, a null from lastScreenView shows that the page view below was not
    // sent.
    ga.clearHits();
    TrackingManager.trackPageView("nobody");
    assertNull(lastScreenView());
    // Resumed so that leaveTheScreen pauses a resumed activity.
    screen.resume();
  }

  /**
   * Reads ViewState's private static playSeconds; the class is loaded by name.
   */
  private static long playSeconds() throws Exception {
    java.lang.reflect.Field seconds = Class.forName("com.norratro.utils.service.ViewState").getDeclaredField("playSeconds");
    seconds.setAccessible(true);
    return seconds.getLong(null);
  }

  @Test
  public void aPausedScreenCountsNoPlayTimeAndItsLastUnlockSendsWhatIsPending() throws Exception {
    // A game launch and a page view leave play time pending when the screen pauses.
    TrackingManager.launchGame();
    TrackingManager.trackPageView("ticket");
    java.lang.reflect.Field locks = TrackingManager.class.getDeclaredField("lockCount");
    locks.setAccessible(true);
    locks.setInt(null, 1);
    // Clears the log, so the search below finds only what the pause writes.
    ShadowLog.clear();
    screen.pause();
    long paused = playSeconds();
    List<String> log = ShadowLog.getLogsForTag("VividRuntime").stream().map(item -> item.msg).collect(Collectors.toList());
    // Finds the first ticket unlock with ref=0 and requires the very next message to be
    // dispatch(); get() throws if no such unlock was logged.
    int unlock = log.indexOf(log.stream().filter(m -> m.startsWith("unlock(ticket) ref=0")).findFirst().get());
    assertTrue(log.toString(), log.get(unlock + 1).startsWith("dispatch()"));

    // Play time is kept in whole seconds of the wall clock.
    Thread.sleep(1100);
    // After more than a second paused, resuming must not add to the count.
    screen.resume();
    assertEquals(paused, playSeconds());
    // A new launch, more than a second and a page view must add play time.
    TrackingManager.launchGame();
    Thread.sleep(1100);
    TrackingManager.trackPageView("ticket");
    assertTrue(playSeconds() > paused);
  }

  @Test
  public void attributesBecomeCustomDimensionsOfTheNextPageView() {
    // Slot 2 is set to gold and then assigned silver, yet gold is what the page view carries; slot
    // 3 had no value and takes knight.
    TrackingManager.setAttribute(2, "gold");
    TrackingManager.assignAttribute(2, "silver");
    TrackingManager.assignAttribute(3, "knight");
    TrackingManager.trackPageView("status");
    Map<String, String> view = lastScreenView();
    // Slots 2 and 3 appear in custom dimensions 13 and 14, and dimension 1 carries a value
    // starting with launches:.
    assertEquals("attr2:gold", view.get(Fields.customDimension(13)));
    assertEquals("attr3:knight", view.get(Fields.customDimension(14)));
    assertTrue(view.get(Fields.customDimension(1)), view.get(Fields.customDimension(1)).startsWith("launches:"));

    // Removing slot 2 empties dimension 13 on the next page view, while slot 3 stays.
    TrackingManager.removeAttribute(2);
    TrackingManager.trackPageView("status2");
    assertNull(lastScreenView().get(Fields.customDimension(13)));
    assertEquals("attr3:knight", lastScreenView().get(Fields.customDimension(14)));
  }

  @Test
  public void itemPurchasesReachGaAndMars() throws Exception {
    // One purchase call produces both an item hit, which becomes the newest hit, and an event
    // request whose eventCode is compared verbatim.
    TrackingManager.trackPurchaseItem("JPY", "sword", 300, 7, "tx1");
    Map<String, String> item = ga.getHits().get(ga.getHits().size() - 1);
    assertEquals("item", item.get(Fields.HIT_TYPE));
    assertEquals("sword", item.get(Fields.ITEM_NAME));
    assertEquals("tx1", item.get(Fields.TRANSACTION_ID));
    assertEquals("G1678I0000000007G300", FixedHostRoute.params(await("/app/event")).get("eventCode"));
  }

  @Test
  public void marsAppInfoForPages() throws Exception {
    // The object the web view exposes to page scripts under the name vividruntime.
    TicketLoaderWebView.VIVIDRuntimeJsObj page = (TicketLoaderWebView.VIVIDRuntimeJsObj) shadowOf(screen.get().ticketView)
        .getJavascriptInterface("vividruntime");
    // With argument 1 it returns JSON of the access code and the device id; with 2 it returns an
    // empty string, and so it does with 1 once the access code is empty.
    assertEquals("{\"accessCode\":\"MARS1678\",\"udid\":\"" + PrivaVioDevice.getId(screen.get()) + "\"}",
        page.ticket_getAppInfo("1"));
    assertEquals("", page.ticket_getAppInfo("2"));
    MetaDataProxy.putString(screen.get(), MetaData.AccessCode, "");
    assertEquals("", page.ticket_getAppInfo("1"));
  }

  /** Forgets the day of the last start, in the context the trackers were given. */
  private void newDay() throws Exception {
    // The static context is read with a null target; commit writes synchronously, so the next
    // tracking call sees the cleared preferences.
    java.lang.reflect.Field context = TrackingManager.class.getDeclaredField("context");
    context.setAccessible(true);
    android.preference.PreferenceManager.getDefaultSharedPreferences((android.content.Context) context.get(null))
        .edit().clear().commit();
  }

  @Test
  public void launchAndInitialEventsTrackThroughMars() throws Exception {
    // Clearing before each call makes each one a start on a new day, so each sends a track
    // request.
    newDay();
    TrackingManager.launchGame();
    assertNotNull(await("/app/track"));
    newDay();
    // Reset so the await below finds only the request from trackInitialStartup.
    server.reset();
    TrackingManager.trackInitialStartup();
    assertNotNull(await("/app/track"));
    assertEquals("start", FixedHostRoute.params(server.last("/app/track")).get("eventType"));
  }
}
