/*
 * Drives TicketActivity's game download through the JavaScript bridge object the ticket page sees,
 * against the StandInServer, whose data properties inject delays, cut-offs and faults. Each test
 * calls a bridge method and waits with awaitEnd for the controller to stop downloading. It then
 * checks the requests the server recorded, the file written under StoragePaths.baseDir, the page
 * the view ends on, the reported error code and the activity launched. Store type and build number
 * come from package meta-data and a system property, and they decide whether the body is fetched
 * from the server at all.
 */
package com.norratro.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.licensing.LicensingServiceStandIn;
import com.norratro.core.StoragePaths;
import com.norratro.stub.StandInServer;
import com.norratro.testing.PostingWebViewShadow;
import com.norratro.utils.service.ServiceHelper;

import java.io.File;
import java.nio.file.Files;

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
public class DownloadTest {
  static final String ERROR_PAGE = "file:///android_asset/ggee/webview/en/view/error.html";
  private StandInServer server;
  private TicketActivity activity;
  private TicketLoaderWebView.VIVIDRuntimeJsObj page;

  @Before
  public void setUp() throws Exception {
    server = StandInServer.start();
    activity = Robolectric.buildActivity(TicketActivity.class).setup().get();
    ShadowLooper.idleMainLooper();
    // The bridge object is registered on the ticket view under the name vividruntime; tests call
    // its methods as the page's script would.
    page = (TicketLoaderWebView.VIVIDRuntimeJsObj) view().getJavascriptInterface("vividruntime");
  }

  @After
  public void clearSettings() {
    // System properties are JVM-wide, so the build number set by assertBundled would otherwise
    // reach later tests.
    System.clearProperty("ticket.build_num");
  }

  private PostingWebViewShadow view() {
    return Shadow.extract(activity.ticketView);
  }

  private File rpk() {
    return new File(StoragePaths.baseDir + "game1678.rpk");
  }

  /**
   * Polls for at most 300 rounds of 50 ms (about 15 s) while the controller reports a download. It
   * then idles once more after 200 ms, so that work posted when the download ends, such as the
   * game launch or the error page load, has run.
   */
  private void awaitEnd() throws InterruptedException {
    for (int i = 0; i < 300 && activity.ticketView.controller.isDownloading(); i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    Thread.sleep(200);
    ShadowLooper.idleMainLooper();
  }

  /**
   * getNextStartedActivity removes the intent it returns, so each call sees the next launch; null
   * means nothing was started.
   */
  private String launched() {
    Intent intent = shadowOf(activity).getNextStartedActivity();
    return intent == null ? null : intent.getComponent().getClassName();
  }

  private void assertWholeBody() throws Exception {
    byte[] bytes = Files.readAllBytes(rpk().toPath());
    assertEquals(150000, bytes.length);
    for (int i = 0; i < bytes.length; i++) {
      // The & 0xff turns each signed byte into 0..255 so it can match the value bodyByte gives for
      // that offset.
      assertEquals(StandInServer.bodyByte(i), bytes[i] & 0xff);
    }
  }

  private void setMetaData(String name, int value) throws Exception {
    android.content.pm.ApplicationInfo info = shadowOf(activity.getPackageManager())
        .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
    // An app without meta-data has a null bundle, so one is created before the first value is put.
    if (info.metaData == null) {
      info.metaData = new Bundle();
    }
    info.metaData.putInt(name, value);
  }

  @Test
  public void downloadWritesTheBodyAndLaunchesTheGame() throws Exception {
    // The delay keeps the download running long enough for isDownloading and the menu check below
    // to see it in progress.
    server.data().setProperty("ro.delayMs", "300");
    page.ticket_downloadRpk();
    assertTrue(activity.ticketView.controller.isDownloading());
    activity.ticketView.showMenu(true);
    ShadowLooper.idleMainLooper();
    assertEquals("http://127.0.0.1:18678/ticket/view/downloading.html", view().getLastLoadedUrl());

    awaitEnd();
    StandInServer.Request ro = server.last("/ro/request");
    assertTrue(ro.body, ro.body.startsWith(ServiceHelper.getQuery() + "&serviceid=gamecenter&imei="));
    assertEquals("1678", ro.param("appid"));
    assertEquals("1", ro.param("buildnum"));
    assertEquals("dGlja2V0MTY3OGtleQ==", ro.param("encryptkey"));
    assertEquals(null, ro.param("trial"));
    assertWholeBody();
    assertEquals("com.galsanix.vividruntime.launcher.RuntimeActivity", launched());
    assertTrue(server.last("/jacket/1.0.0/rest/versionInfo/") != null);
  }

  @Test
  public void aCutOffDownloadResumesFromTheBytesWritten() throws Exception {
    server.data().setProperty("ro.cutAt", "50000");
    page.ticket_downloadRpk();
    awaitEnd();
    StandInServer.Request resumed = server.last("/ro/body/");
    // The body is cut after 50000 bytes, so the retry asks for the range from byte 50000 on, and
    // the body is requested exactly twice.
    assertEquals("bytes=50000-", resumed.headers.get("range"));
    assertEquals(2, server.requests().stream().filter(r -> r.path.startsWith("/ro/body/")).count());
    assertWholeBody();
    assertEquals("com.galsanix.vividruntime.launcher.RuntimeActivity", launched());
  }

  private void assertRoError(String fault, int code) throws Exception {
    server.data().setProperty("ro.fault", fault);
    page.ticket_downloadRpk();
    awaitEnd();
    assertEquals(ERROR_PAGE, view().getLastLoadedUrl());
    // The bridge reports the fault's code plus 100.
    assertEquals(100 + code, page.ticket_getDownloadApplicationGetLastErrorCode());
  }

  @Test
  public void roErrorsShowTheErrorPageWithTheirCode() throws Exception {
    assertRoError("http500", 1114112 + 500);
    // The server is not reset between the calls, so this count of /ro/request calls comes from the
    // http500 case alone.
    assertEquals(10, server.requests().stream().filter(r -> r.path.equals("/ro/request")).count());
    assertRoError("badtype", 1179648);
    assertRoError("count2", 1310720);
    assertFalse(rpk().exists());
  }

  @Test
  public void deleteGameAsksThenDeletesTheData() throws Exception {
    page.ticket_downloadRpk();
    awaitEnd();
    assertTrue(rpk().exists());

    page.ticket_deleteGame();
    ShadowLooper.idleMainLooper();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Delete the downloaded game data?", shadowOf(dialog).getMessage());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(rpk().exists());
    assertEquals("http://127.0.0.1:18678/ticket/view/menu.html", view().getLastLoadedUrl());
  }

  @Test
  public void trialDownloadsAskForTheTrial() throws Exception {
    page.ticket_playTrialApp(60, 1);
    awaitEnd();
    assertEquals("1", server.last("/ro/request").param("trial"));
    server.reset();
    page.ticket_reTrialApp();
    awaitEnd();
    assertEquals("1", server.last("/ro/request").param("trial"));
  }

  private void assertBundled(String buildNum, int errorCode) throws Exception {
    System.setProperty("ticket.build_num", buildNum);
    page.ticket_downloadRpk();
    awaitEnd();
    // An expected code of 0 means success and is compared as 0, not as 100.
    assertEquals(errorCode == 0 ? 0 : 100 + errorCode, page.ticket_getDownloadApplicationGetLastErrorCode());
  }

  @Test
  public void storeTypesTakeTheBundledBodyOrTheLicensedExpansionFile() throws Exception {
    setMetaData("ggee_store_type", 2);
    setMetaData("ggee_expansion_file_version", 3);
    assertBundled("5", 2102784);
    assertBundled("2", 2103040);
    assertBundled("3", 0);
    assertEquals("com.galsanix.vividruntime.launcher.RuntimeActivity", launched());
    // The game launched without any /ro/body/ request, so with store type 2 the body was not
    // fetched from the server.
    assertTrue(server.last("/ro/body/") == null);

    setMetaData("ggee_store_type", 1);
    Intent licensing = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(licensing,
        new ComponentName("com.android.vending", "LicensingService"), new LicensingServiceStandIn());
    // With store type 1 and the licensing service bound to LicensingServiceStandIn, build 3 ends
    // on the error page with its code and still makes no body request.
    assertBundled("3", 2101760 + 1);
    assertEquals(ERROR_PAGE, view().getLastLoadedUrl());
    assertTrue(server.last("/ro/body/") == null);
  }
}
