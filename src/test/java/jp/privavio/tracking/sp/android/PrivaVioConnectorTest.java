package jp.privavio.tracking.sp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.norratro.stub.StandInServer;
import com.norratro.testing.FixedHostRoute;

import java.time.Duration;
import java.util.Map;

import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.code.PacketStatus;
import jp.privavio.tracking.sp.android.entity.PrivaVioOrderDetail;
import jp.privavio.tracking.sp.android.flash.FlashConnector;
import jp.privavio.tracking.sp.android.permission.DialogType;
import jp.privavio.tracking.sp.android.unity.UnityConnector;
import jp.privavio.tracking.sp.android.utils.Crypto;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PrivaVioConnectorTest {
  private StandInServer server;
  private Application app;
  /**
   * The SDK's own preferences, holding googleAdId, packetStatus, sendData and Mark.
   */
  private SharedPreferences sdk;

  @Before
  public void setUp() throws Exception {
    FixedHostRoute.install();
    // The SDK sends only when the device clock is past 2010; Robolectric's clock starts in 1970.
    ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
    server = StandInServer.start();
    app = RuntimeEnvironment.getApplication();
    sdk = MetaDataProxy.getPreferences(app);
  }

  /**
   * Counts every recorded request to the path, for checks that a send was not repeated.
   */
  private long count(String path) {
    return server.requests().stream().filter(r -> r.path.equals(path)).count();
  }

  /** Runs the main looper until the server got the path, or for a while. */
  private StandInServer.Request await(String path) throws InterruptedException {
    // At most 100 rounds of 30 ms, about 3 seconds; returns null if the path never came.
    for (int i = 0; i < 100 && server.last(path) == null; i++) {
      Thread.sleep(30);
      ShadowLooper.idleMainLooper();
    }
    return server.last(path);
  }

  /**
   * Waits a fixed 600 ms while idling the looper, for checks that something was not sent and so
   * has no request to wait for.
   */
  private void settle() throws InterruptedException {
    for (int i = 0; i < 20; i++) {
      Thread.sleep(30);
      ShadowLooper.idleMainLooper();
    }
  }

  /**
   * Fills in every consent dialog text; with these set, track sends nothing before an answer, and
   * setupPermission shows a dialog.
   */
  private void configureConsent() {
    MetaDataProxy.putString(app, MetaData.alertTitle, "Send usage data?");
    MetaDataProxy.putString(app, MetaData.alertDescription, "Helps us improve.");
    MetaDataProxy.putString(app, MetaData.alertButtonYes, "Yes");
    MetaDataProxy.putString(app, MetaData.alertButtonNo, "No");
    MetaDataProxy.putString(app, MetaData.alertButtonClose, "Close");
    MetaDataProxy.putString(app, MetaData.alertDenySelection, "Don't send");
  }

  @Test
  public void trackSendsTheStartOncePerDayAndOnlyWithConsent() throws Exception {
    // The first track of the day requests /app/status, sends the start request and stores
    // googleAdId in the SDK preferences.
    PrivaVioConnector.track(app);
    Map<String, String> start = FixedHostRoute.params(await("/app/track"));
    assertNotNull(server.last("/app/status"));
    assertEquals("000000000000000", sdk.getString("googleAdId", null));
    assertEquals("start", start.get("eventType"));
    assertEquals("MARS1678", start.get("accessCode"));
    assertEquals(PrivaVioDevice.getId(app), start.get("udid"));
    // The ad id is sent MD5-hashed, while the stored copy is kept as is.
    assertEquals(Crypto.encryptMd5("000000000000000"), start.get("googleAdId"));
    assertEquals("1.0.0", start.get("appVersion"));
    assertEquals("android", start.get("deviceType"));
    assertEquals("4.17.0", start.get("sdkVersion"));

    // A second track on the same day sends nothing more.
    PrivaVioConnector.track(app);
    settle();
    assertEquals(1, count("/app/track"));

    // Clearing the default preferences forgets the day, so only the consent texts now hold the
    // send back.
    android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
    configureConsent();
    PrivaVioConnector.track(app);
    settle();
    assertEquals(1, count("/app/track"));
  }

  @Test
  public void eventsCoursesAndOrdersSendTheirPaths() throws Exception {
    PrivaVioConnector.event(app, "stage:clear", "m1");
    Map<String, String> event = FixedHostRoute.params(await("/app/event"));
    assertEquals("custom", event.get("eventType"));
    assertEquals("stage:clear", event.get("eventCode"));
    assertEquals("m1", event.get("memberId"));

    // Each course call sends its own eventType; the reset between calls makes await find the
    // newest request.
    String[] types = {"courseAdd", "courseChange", "courseRemove"};
    PrivaVioConnector.addCourse(app, "c1", "m1");
    assertEquals(types[0], FixedHostRoute.params(await("/app/course")).get("eventType"));
    server.reset();
    PrivaVioConnector.changeCourse(app, "c2", "m1");
    assertEquals(types[1], FixedHostRoute.params(await("/app/course")).get("eventType"));
    server.reset();
    PrivaVioConnector.removeCourse(app, "c3", "m1");
    Map<String, String> course = FixedHostRoute.params(await("/app/course"));
    assertEquals(types[2], course.get("eventType"));
    assertEquals("c3", course.get("eventCode"));

    PrivaVioOrderDetail detail = new PrivaVioOrderDetail();
    detail.add("item1", "Sword", 300, 2);
    // od is compared with the detail's parameter value decoded, matching the decoded form
    // parameters.
    PrivaVioConnector.order(app, "o1", 600, "m1", detail);
    Map<String, String> order = FixedHostRoute.params(await("/app/order"));
    assertEquals("itemOrder", order.get("eventType"));
    assertEquals("o1", order.get("eventCode"));
    assertEquals("600", order.get("total"));
    assertEquals(java.net.URLDecoder.decode(detail.getParameterValeu(), "UTF-8"), order.get("od"));
    // Writing the detail to an object stream throws if it is not serializable.
    new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(detail);
  }

  @Test
  public void storedValuesHoldWhereServerAndManifestGiveNone() throws Exception {
    // With stop stored and the server reporting browserStatus unknown, generate still gives stop.
    sdk.edit().putString("packetStatus", "stop").commit();
    server.data().setProperty("app.browserStatus", "unknown");
    assertEquals(PacketStatus.stop, jp.privavio.tracking.sp.android.Application.generate(app).getPacketStatus());

    // With the manifest metadata removed, no access code is found after track.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
    PrivaVioConnector.track(app);
    assertNull(MetaDataProxy.getString(app, MetaData.AccessCode));
  }

  @Test
  public void browserUrlAndDeviceIdComeFromTheDeviceAndSettings() throws Exception {
    MetaDataProxy.putString(app, MetaData.RedirectUrl, "http://example.test/back");
    // The browser URL carries one xa parameter whose decoded value is itself a query: a is the
    // access code, r the redirect URL and u the device id.
    String url = PrivaVioConnector.getBrowserUrl(app);
    assertTrue(url, url.startsWith("https://sp.log.tracking.example/app/virgin?xa="));
    Map<String, String> virgin = FixedHostRoute.params(java.net.URLDecoder.decode(url.substring(url.indexOf("xa=") + 3), "UTF-8"));
    assertEquals("MARS1678", virgin.get("a"));
    assertEquals("http://example.test/back", virgin.get("r"));
    assertEquals(PrivaVioDevice.getId(app), virgin.get("u"));

    // By default the id is the MD5 of the value also sent as googleAdId; hash false gives that
    // value unhashed, and deviceId uuid gives a 36-character id that repeats on later calls.
    assertEquals(Crypto.encryptMd5("000000000000000"), PrivaVioDevice.getId(app));
    MetaDataProxy.putBoolean(app, MetaData.hash, false);
    assertEquals("000000000000000", PrivaVioDevice.getId(app));
    MetaDataProxy.putString(app, MetaData.deviceId, "uuid");
    String uuid = PrivaVioDevice.getId(app);
    assertEquals(36, uuid.length());
    assertEquals(uuid, PrivaVioDevice.getId(app));
  }

  @Test
  public void consentDialogsStoreTheAnswer() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    PrivaVioConnector.setupPermission(DialogType.button, activity);
    // Without consent texts no dialog is shown.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    configureConsent();
    PrivaVioConnector.setupPermission(DialogType.button, activity);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Send usage data?", shadowOf(dialog).getTitle());
    // Pressing the negative button stores sendData false.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(sdk.getBoolean("sendData", true));

    ShadowAlertDialog.reset();
    // Once answered, setupPermission no longer asks, but repairPermission does; pressing the
    // positive button stores true, and a track goes out.
    PrivaVioConnector.setupPermission(DialogType.button, activity);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    PrivaVioConnector.repairPermission(DialogType.button, activity);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(sdk.getBoolean("sendData", false));
    assertNotNull(await("/app/track"));

    ShadowAlertDialog.reset();
    PrivaVioConnector.repairPermission(DialogType.checkbox, activity);
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The dialog's view is a LinearLayout; checking the box at index 1 and then pressing the
    // positive button still stores sendData false.
    LinearLayout content = (LinearLayout) shadowOf(dialog).getView();
    ((CheckBox) content.getChildAt(1)).setChecked(true);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(sdk.getBoolean("sendData", true));
  }

  @Test
  public void installReferrerIsStoredAndItsMarkSent() throws Exception {
    // The text between the two leading # marks becomes the mark camp1, and the rest becomes the
    // referrer.
    Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
    referrer.putExtra("referrer", "#camp1#utm_source=news");
    app.sendBroadcast(referrer);
    Map<String, String> sent = FixedHostRoute.params(await("/app/referrer"));
    assertEquals("camp1", sent.get("mk"));
    assertEquals("camp1", sdk.getString("Mark", null));
    // The referrer is kept URL-encoded, and the next track sends it as publisherKey prefixed with
    // referrer=.
    assertEquals("utm_source%3Dnews", PrivaVioInstallReceiver.getReferrer(app));

    PrivaVioConnector.track(app);
    assertEquals("referrer=utm_source%3Dnews", FixedHostRoute.params(await("/app/track")).get("publisherKey"));
  }

  @Test
  public void unityAndAirEntryPointsSendThroughTheSdk() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The Unity entry point sends the access code it is given, UNITY1.
    UnityConnector.event(activity, "UNITY1", "boss");
    Map<String, String> event = FixedHostRoute.params(await("/app/event"));
    assertEquals("UNITY1", event.get("accessCode"));
    assertEquals("boss", event.get("eventCode"));

    // The AIR context named mars offers 9 functions by name; the test sets the activity here, in
    // place of the AIR host.
    FREContext context = new FlashConnector().createContext("mars");
    context.setActivity(activity);
    Map functions = context.getFunctions();
    assertEquals(9, functions.size());
    server.reset();
    ((FREFunction) functions.get("event")).call(context, new FREObject[] {FREObject.newObject("air:start")});
    assertEquals("air:start", FixedHostRoute.params(await("/app/event")).get("eventCode"));
    FREObject id = ((FREFunction) functions.get("getDeviceId")).call(context, new FREObject[0]);
    assertEquals(PrivaVioDevice.getId(activity), id.getAsString());
  }
}
