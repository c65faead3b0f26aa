/*
 * Robolectric tests for an ad wall and a more-apps screen. AdWallLauncher picks which screen to
 * start from the server status, which a test switches through the server.status system property.
 * AdWallActivity shows its title, orientation and empty message. MoreAppsActivity loads a zone's
 * page into a WebView and records clicks in a clickstatus SQLite table, which
 * MoreAppsIntentService later reports to the server and empties. Each test gets a fresh
 * StandInServer and a bare host Activity that serves as the launcher's arguments and as the
 * context of explicit intents.
 */
package com.norratro.adview.adwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.norratro.stub.StandInServer;
import com.norratro.testing.FixedHostRoute;
import com.norratro.vividruntime.game_ticket_1678.R;

import java.time.Duration;

import jp.ralravex.moreapps.MoreAppsActivity;
import jp.ralravex.moreapps.MoreAppsIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdWallTest {
  /**
   * Started in setUp for each test; tests read the last request it got on a path with last(path),
   * and its query parameters with param.
   */
  private StandInServer server;
  /**
   * A plain Activity, built and set up for each test. Its shadow records the activities that the
   * launcher or a test starts from it.
   */
  private Activity menu;

  @Before
  public void setUp() throws Exception {
    FixedHostRoute.install();
    server = StandInServer.start();
    menu = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void clearSettings() {
    // Only the status property is cleared, so a later test does not inherit the "0" that
    // theLauncherOpensTheWallTheStatusAsksFor sets.
    System.clearProperty("server.status");
  }

  /**
   * Starts the launcher for appId with a fixed cookie URL and ad type 2, and drains the main
   * looper so any posted start runs. It returns the next activity the host started, or null when
   * none was started.
   */
  private Intent opened(String appId) {
    new AdWallLauncher(menu, menu).start(appId, "http://127.0.0.1:18678/game/", 2);
    ShadowLooper.idleMainLooper();
    return shadowOf(menu).getNextStartedActivity();
  }

  @Test
  public void theLauncherOpensTheWallTheStatusAsksFor() {
    // setOrientation is called on the class before launching, and the portrait choice comes back
    // as the adwall_portrait extra of the started intent.
    AdWallLauncher.setOrientation("portrait");
    Intent wall = opened("1678");
    assertEquals(AdWallActivity.class.getName(), wall.getComponent().getClassName());
    assertEquals("1678", wall.getStringExtra("appid"));
    assertEquals("Game Ticket", wall.getStringExtra("title"));
    assertEquals("http://127.0.0.1:18678/game/", wall.getStringExtra("cookie_url"));
    assertEquals(2, wall.getIntExtra("adwall_adtype", 0));
    assertTrue(wall.getBooleanExtra("adwall_portrait", false));

    // With status "0" the same call starts MoreAppsActivity instead of the wall, passing a
    // MoreAppsZoneId extra.
    System.setProperty("server.status", "0");
    Intent moreApps = opened("1678");
    assertEquals(MoreAppsActivity.class.getName(), moreApps.getComponent().getClassName());
    assertEquals("YOUR_MOREAPPS_ZONE_ID", moreApps.getStringExtra("MoreAppsZoneId"));

    // A null app id starts nothing, so opened returns null.
    assertNull(opened(null));
  }

  @Test
  public void theAdWallShowsItsTitleOrientationAndEmptyMessage() {
    // The extras are set by hand, so the activity runs without the launcher; adwall_portrait false
    // leads to a landscape orientation request.
    Intent intent = new Intent(menu, AdWallActivity.class).putExtra("appid", "1678").putExtra("adwall_adtype", 2)
        .putExtra("adwall_portrait", false);
    AdWallActivity wall = Robolectric.buildActivity(AdWallActivity.class, intent).setup().get();
    assertEquals("Get free coins", ((TextView) wall.findViewById(R.id.adwallTitle)).getText().toString());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, wall.getRequestedOrientation());
    // Advancing the main looper by five seconds lets delayed work run before the status message is
    // read.
    ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
    assertEquals("No offers right now.", ((TextView) wall.findViewById(R.id.statusMessage)).getText().toString());
    ((Button) wall.findViewById(R.id.okButton)).performClick();
    assertTrue(wall.isFinishing());
  }

  /**
   * Polls up to 100 times, sleeping 30 ms and draining the main looper each time (about three
   * seconds in all), for the view tagged MOREAPPS_WEB_VIEW in the content view. It returns that
   * view, or null if it never appeared.
   */
  private WebView awaitWall(MoreAppsActivity activity) throws InterruptedException {
    for (int i = 0; i < 100 && activity.findViewById(android.R.id.content).findViewWithTag("MOREAPPS_WEB_VIEW") == null; i++) {
      Thread.sleep(30);
      ShadowLooper.idleMainLooper();
    }
    return (WebView) activity.findViewById(android.R.id.content).findViewWithTag("MOREAPPS_WEB_VIEW");
  }

  @Test
  public void moreAppsListsTheZoneAndRecordsClicks() throws Exception {
    ActivityController<MoreAppsActivity> controller = Robolectric.buildActivity(MoreAppsActivity.class,
        new Intent(menu, MoreAppsActivity.class).putExtra("MoreAppsZoneId", "ZONE1")).setup();
    MoreAppsActivity activity = controller.get();
    WebView wall = awaitWall(activity);
    // The zone id from the intent reaches the server as the zoneId parameter of the data request,
    // and the WebView loads the page URL for that zone.
    assertEquals("ZONE1", server.last("/moreApps/dataCSV2.php").param("zoneId"));
    assertEquals("https://ad.adnetwork.example/moreApps/2/ZONE1/android/?h=13", shadowOf(wall).getLastLoadedUrl());

    // The client consumes a click URL by returning true, and the activity starts an outside intent
    // whose u parameter matches moreApps-ZONE1 followed by a 14-digit and a 6-digit group.
    assertTrue(shadowOf(wall).getWebViewClient().shouldOverrideUrlLoading(wall, "https://ad.adnetwork.example/click?adid=11"));
    Uri outside = shadowOf(activity).getNextStartedActivity().getData();
    String token = outside.getQueryParameter("u");
    assertTrue(token, token.matches("moreApps-ZONE1-\\d{14}-\\d{6}"));
    // The click is stored under id com.ad.one. Column 1 holds adid 11 from the click URL, column 2
    // holds status 1, and column 6 holds the same token sent outside.
    Cursor row = activity.database.query("clickstatus", null, "id = ?", new String[] {"com.ad.one"}, null, null, null);
    assertTrue(row.moveToFirst());
    assertEquals(11, row.getInt(1));
    assertEquals(1, row.getInt(2));
    assertEquals(token, row.getString(6));

    // A URL containing refreshMoreApps reloads the WebView exactly once; one containing
    // closeMoreApps finishes the activity.
    shadowOf(wall).getWebViewClient().shouldOverrideUrlLoading(wall, "https://ad.adnetwork.example/moreApps/x?refreshMoreApps");
    assertEquals(1, shadowOf(wall).getReloadInvocations());
    shadowOf(wall).getWebViewClient().shouldOverrideUrlLoading(wall, "https://ad.adnetwork.example/moreApps/x?closeMoreApps");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void withoutAZoneItSaysSo() {
    // Without a MoreAppsZoneId extra, the activity shows an alert dialog with this message instead
    // of loading.
    Robolectric.buildActivity(MoreAppsActivity.class, new Intent(menu, MoreAppsActivity.class)).setup();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("ZONE_IDが設定されていません", shadowOf(dialog).getMessage());
  }

  @Test
  public void theServiceReportsInstallsAndForgetsOldClicks() throws Exception {
    ActivityController<MoreAppsActivity> controller = Robolectric.buildActivity(MoreAppsActivity.class,
        new Intent(menu, MoreAppsActivity.class).putExtra("MoreAppsZoneId", "ZONE1")).setup();
    // The activity's database field is the store the service reads. Two clicks are inserted
    // directly, one with a click time far in the future and one long past.
    SQLiteDatabase database = controller.get().database;
    database.insert("clickstatus", null, click("com.ad.one", 11, "1", "2099-01-01 10:00:00", "tok-one"));
    database.insert("clickstatus", null, click("com.ad.old", 14, "1", "2000-01-01 10:00:00", "tok-old"));
    // Only com.ad.one is registered as installed; com.ad.old is not.
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.ad.one";
    installed.applicationInfo = new ApplicationInfo();
    installed.applicationInfo.packageName = "com.ad.one";
    shadowOf(menu.getPackageManager()).installPackage(installed);

    // Stopping and restarting the activity starts MoreAppsIntentService with the zone id, and the
    // test then runs its handler synchronously.
    controller.stop().restart();
    Intent service = shadowOf(controller.get()).getNextStartedService();
    assertEquals("ZONE1", service.getStringExtra("MoreAppsZoneId"));
    Robolectric.buildIntentService(MoreAppsIntentService.class, service).create().handleIntent();

    // The installed app's click is reported with its adid, zone, token and click time. Afterwards
    // both rows are gone: the reported one and the old one whose app is not installed.
    StandInServer.Request ping = server.last("/ping/moreapps");
    assertEquals("11", ping.param("adid"));
    assertEquals("ZONE1", ping.param("zoneid"));
    assertEquals("tok-one", ping.param("u"));
    assertEquals("2099-01-01 10:00:00", ping.param("click"));
    Cursor left = controller.get().database.query("clickstatus", null, null, null, null, null, null);
    assertEquals(0, left.getCount());
  }

  /**
   * Builds a clickstatus row with status 1 and the given id, adid, type, click time and token.
   */
  private static ContentValues click(String id, int adid, String type, String clicklog, String token) {
    ContentValues values = new ContentValues();
    values.put("id", id);
    values.put("adid", adid);
    values.put("status", 1);
    values.put("type", type);
    values.put("clicklog", clicklog);
    values.put("token", token);
    return values;
  }
}
