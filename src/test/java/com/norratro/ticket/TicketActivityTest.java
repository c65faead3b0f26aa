/*
 * Exercises TicketActivity's ticket WebView and the JavaScript bridge object it registers under
 * vividruntime, against the StandInServer. Each test builds the activity with start and calls
 * bridge or launcher methods directly. It then checks the last URL and post data that
 * PostingWebViewShadow recorded, dialogs from the version check, and the intents started. Server
 * answers are steered through the server's data properties, and app settings through system
 * properties that clearSettings removes after each test.
 */
package com.norratro.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;

import com.norratro.stub.StandInServer;
import com.norratro.testing.PostingWebViewShadow;
import com.norratro.utils.android.PrefStorage;
import com.norratro.utils.service.ServiceHelper;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebViewShadow.class)
public class TicketActivityTest {
  static final String MENU = "file:///android_asset/ggee/webview/en/view/menu.html";
  private StandInServer server;
  private TicketActivity activity;
  private TicketLoaderWebView.VIVIDRuntimeJsObj page;

  @Before
  public void setUp() throws Exception {
    server = StandInServer.start();
  }

  @After
  public void clearSettings() {
    // These properties are JVM-wide, so a value set by one test would otherwise reach every later
    // test.
    System.clearProperty("app.sns_mode");
    System.clearProperty("server.rest");
    System.clearProperty("store.gamecenter_component");
    System.clearProperty("service.platform_type");
  }

  private void start() {
    activity = Robolectric.buildActivity(TicketActivity.class).setup().get();
    // Idling runs the work the activity posted at start, so the first page load has happened
    // before view() is read.
    ShadowLooper.idleMainLooper();
    page = (TicketLoaderWebView.VIVIDRuntimeJsObj) view().getJavascriptInterface("vividruntime");
  }

  private PostingWebViewShadow view() {
    return Shadow.extract(activity.ticketView);
  }

  private Intent started() {
    // getNextStartedActivity removes the intent it returns, so consecutive calls walk through the
    // launches in order.
    return shadowOf(activity).getNextStartedActivity();
  }

  /** Runs the main looper until the version check's dialog shows, or for a while. */
  private AlertDialog awaitDialog() throws InterruptedException {
    // Tries up to 60 rounds of 50 ms (about 3 s) and returns null if no dialog appears by then.
    for (int i = 0; i < 60 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void startShowsTheLocalMenuAndSnsModeOpensTheSnsMenu() {
    start();
    assertEquals(MENU, view().getLastLoadedUrl());
    assertTrue(activity.ticketView.getSettings().getJavaScriptEnabled());
    assertEquals(ServiceHelper.getUserAgent(), activity.ticketView.getSettings().getUserAgentString());

    System.setProperty("app.sns_mode", "true");
    // The second start, with app.sns_mode set, hands off to SnsActivity and finishes instead of
    // showing the menu.
    start();
    assertEquals("com.norratro.sns.SnsActivity", started().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aNewerAppVersionAsksForTheUpdateAndOpensTheStore() throws Exception {
    start();
    // The server reports appVersion 2, which the activity treats as newer and answers with the
    // update dialog.
    server.data().setProperty("version.appVersion", "2");
    page.ticket_versionCheck();
    AlertDialog dialog = awaitDialog();
    assertEquals("A new version is available. Please update the app from Google Play.", shadowOf(dialog).getMessage());
    assertEquals("Google Play", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    // The request path names the package, and its query carries the common ServiceHelper query.
    assertTrue(server.last("/jacket/1.0.0/rest/versionInfo/1/com.norratro.vividruntime.game_ticket_1678/1").query
        .contains(ServiceHelper.getQuery()));

    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // The positive button opens the store page for this package and finishes the activity.
    assertEquals(Uri.parse("market://details?id=com.norratro.vividruntime.game_ticket_1678"), started().getData());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aNewerSdkVersionAlsoAsksForTheUpdate() throws Exception {
    start();
    server.data().setProperty("version.sdkVersion", "101");
    page.ticket_versionCheck();
    assertTrue(shadowOf(awaitDialog()).getMessage().toString().startsWith("A new version"));
  }

  @Test
  public void aNoticeShowsTheMaintenanceDialog() throws Exception {
    start();
    server.data().setProperty("version.noticeType", "1");
    server.data().setProperty("version.maintenanceMessage", "Down for maintenance");
    page.ticket_versionCheck();
    AlertDialog dialog = awaitDialog();
    assertEquals("Down for maintenance", shadowOf(dialog).getMessage());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void currentVersionsOrAnUnreachableServerShowNothing() throws Exception {
    start();
    page.ticket_versionCheck();
    // Waits up to 3 s for the version request, then 300 ms more so the response is handled before
    // checking that no dialog appeared.
    for (int i = 0; i < 60 && server.last("/jacket/") == null; i++) {
      Thread.sleep(50);
    }
    Thread.sleep(300);
    ShadowLooper.idleMainLooper();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    // Nothing is expected to listen on port 1 of the loopback address, so the check's connection
    // fails; after 2.5 s there must still be no dialog.
    System.setProperty("server.rest", "http://127.0.0.1:1/");
    page.ticket_versionCheck();
    Thread.sleep(2500);
    ShadowLooper.idleMainLooper();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void launchingAGame() {
    start();
    GameLauncher launcher = activity.ticketView.launcher;
    launcher.launchGame("com.norratro.vividruntime.game_ticket_1678", null);
    // Launching this app's own package starts RuntimeActivity directly.
    assertEquals("com.galsanix.vividruntime.launcher.RuntimeActivity", started().getComponent().getClassName());

    launcher.launchGame("com.other.game", new String[] {"level=2"});
    Intent other = started();
    // Another package goes through a vividgame1678 URI naming it, with playtype direct and the
    // arguments as a string array extra.
    assertEquals(Uri.parse("vividgame1678://launch/com.other.game/"), other.getData());
    assertEquals("direct", other.getStringExtra("playtype"));
    assertEquals("level=2", other.getStringArrayExtra("arguments")[0]);

    // No app takes the launch: the store opens, or for playtype=inapp the in-app web game.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // With checkActivities(true), Robolectric throws ActivityNotFoundException for intents that
    // resolve to nothing, so the vividgame launch fails. Only the market intent gets a resolver,
    // registered here.
    Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.other.game"));
    ResolveInfo storeApp = new ResolveInfo();
    storeApp.activityInfo = new android.content.pm.ActivityInfo();
    storeApp.activityInfo.packageName = "com.store";
    storeApp.activityInfo.name = "com.store.Main";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, storeApp);
    launcher.launchDirectRuntime("com.other.game", null);
    assertEquals(store.getData(), started().getData());

    launcher.launchDirectRuntime("com.other.game", new String[] {"playtype=inapp"});
    Intent inApp = started();
    // With playtype=inapp the fallback is TrialActivity, given the package as appid.
    assertEquals("com.norratro.webgame.TrialActivity", inApp.getComponent().getClassName());
    assertEquals("com.other.game", inApp.getStringExtra("appid"));

    System.setProperty("service.platform_type", "2");
    // With service.platform_type 2, the inapp argument no longer picks TrialActivity and the store
    // opens.
    launcher.launchDirectRuntime("com.other.game", new String[] {"playtype=inapp"});
    assertEquals(store.getData(), started().getData());
  }

  @Test
  public void accountAndLoginPagesArePostedWithTheTicketData() throws Exception {
    start();
    page.ticket_accountSetting();
    ShadowLooper.idleMainLooper();
    assertEquals("http://127.0.0.1:18678/ticket/en/accountSetting.html", view().getLastLoadedUrl());
    String post = view().lastPostData;
    // The post body starts with the ServiceHelper query and carries the application id and the
    // URL-encoded report address.
    assertTrue(post, post.startsWith(ServiceHelper.getQuery() + "&imei="));
    assertTrue(post, post.contains("&applicationId=1678&imsi="));
    assertTrue(post, post.contains("&reportUrl=" + java.net.URLEncoder.encode("http://127.0.0.1:18678/ticket/data", "UTF-8")));

    // ticketListener is private, so it is read by reflection to fire onTicketFeedExpired as the
    // view would.
    Field field = TicketLoaderWebView.class.getDeclaredField("ticketListener");
    field.setAccessible(true);
    ((TicketListener) field.get(activity.ticketView)).onTicketFeedExpired();
    assertEquals("http://127.0.0.1:18678/ticket/login.html", view().getLastLoadedUrl());
    // The expired feed loads login.html with the same post data as the account page.
    assertEquals(post, view().lastPostData);
  }

  @Test
  public void theRestOfTheBridge() {
    start();
    page.ticket_launchBrowser("http://example.test/help");
    assertEquals(Uri.parse("http://example.test/help"), started().getData());

    page.ticket_showGamecenterWeb();
    assertEquals(Uri.parse("market://details?id=com.norratro.vividruntime.game_ticket_1678"), started().getData());
    System.setProperty("store.gamecenter_component", "com.center com.center.Main");
    page.ticket_showGamecenterWeb();
    // store.gamecenter_component holds a package and a class separated by a space; when set, that
    // component replaces the store page.
    assertEquals(new ComponentName("com.center", "com.center.Main"), started().getComponent());

    // Before any download the last error code is 0.
    assertEquals(0, page.ticket_getDownloadApplicationGetLastErrorCode());

    page.ticket_updateUserInfo("2", "user42");
    String cookie = PrefStorage.getString(activity, "local_lsik", "nvme0oda4tyu3gjs");
    assertTrue(cookie, cookie.startsWith("lsik=user42; lsik_sig="));

    activity.ticketView.loadUrl("http://127.0.0.1:18678/ticket/view/menu.html");
    // From the server's copy of the menu, showGameMenu returns to the local asset menu.
    page.ticket_showGameMenu();
    ShadowLooper.idleMainLooper();
    assertEquals(MENU, view().getLastLoadedUrl());

    page.ticket_finish();
    assertTrue(activity.isFinishing());
  }

  private void pressBack() {
    // A back press is sent to the view as a down and up pair.
    activity.ticketView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.ticketView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void backGoesBackInHistoryButFinishesOnTheErrorPage() {
    start();
    view().setCanGoBack(true);
    pressBack();
    assertEquals(1, view().getGoBackInvocations());
    assertTrue(!activity.isFinishing());

    // Once a page start is signalled for the local error page, back finishes the activity instead
    // of going back, so the goBack count stays at 1.
    view().getWebViewClient().onPageStarted(activity.ticketView, "file:///android_asset/ggee/webview/en/view/error.html", null);
    pressBack();
    assertEquals(1, view().getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }
}
