/*
 * Robolectric tests for the billing screen and for runtime-app APK handling. The billing tests
 * open BillingActivity from a RuntimeActivity with a billing URL, token and payment id. They then
 * check what the PostingWebViewShadow saw: the posted form, the page's result call, the back-key
 * confirmation and the fallback pages after load errors. The other tests put runtime-app folders
 * on external storage, deliver a package-added broadcast straight to the manifest's receivers and
 * check how APKOverspreadReceiver completes activity names. System properties set by a test are
 * cleared after each test.
 */
package com.galsanix.vividruntime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.norratro.stub.StandInServer;
import com.norratro.testing.PostingWebViewShadow;
import com.norratro.utils.service.ServiceHelper;
import com.norratro.vividruntime.game_ticket_1678.R;

import java.io.File;
import java.io.FileWriter;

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
public class BillingAndApkTest {
  private BillingActivity billing;
  private PostingWebViewShadow page;

  @Before
  public void setUp() throws Exception {
    StandInServer.start();
  }

  @After
  public void clearSettings() {
    System.clearProperty("app.line_number");
    System.clearProperty("app.apk_cleanup");
  }

  /** The engine opens the billing page from the game screen. */
  private void openBilling() {
    RuntimeActivity game = Robolectric.buildActivity(RuntimeActivity.class).setup().get();
    Intent request = new Intent(game, BillingActivity.class).putExtra("billing_url", "http://127.0.0.1:18678/billing/pay.html")
        .putExtra("access_token", "tok1").putExtra("payment_id", "P123");
    // Robolectric records the started intent instead of launching it, so the intent is read back
    // and used to build the real BillingActivity.
    game.startActivityForResult(request, 7);
    Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
    billing = Robolectric.buildActivity(BillingActivity.class, started).setup().get();
    page = Shadow.extract(billing.findViewById(R.id.billing_webview));
  }

  private void pressBack() {
    billing.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    billing.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    // Idling the main looper runs whatever the key handling posted, such as showing the dialog.
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void thePageIsPostedAndItsResultEndsTheScreen() {
    // With app.line_number on, the phone's line number is sent as ctn; 09012345678 is set on the
    // shadow TelephonyManager.
    System.setProperty("app.line_number", "true");
    shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
        .setLine1Number("09012345678");
    openBilling();
    assertEquals("http://127.0.0.1:18678/billing/pay.html", page.getLastLoadedUrl());
    // The form fields come in a fixed order: the token, the payment id, the line number and then
    // ServiceHelper's common query.
    assertEquals("accessToken=tok1&paymentId=P123&ctn=09012345678&" + ServiceHelper.getQuery(), page.lastPostData);

    BillingJsInterface js = (BillingJsInterface) page.getJavascriptInterface("vividruntime");
    // The page reports status "1" and a new payment id. The result intent carries status as int 1
    // and the new id P999, not the requested P123.
    js.result("1", "P999");
    js.close();
    assertTrue(billing.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(billing).getResultCode());
    assertEquals(1, shadowOf(billing).getResultIntent().getIntExtra("status", 0));
    assertEquals("P999", shadowOf(billing).getResultIntent().getStringExtra("paymentid"));
  }

  @Test
  public void backAsksBeforeLeaving() {
    openBilling();
    pressBack();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Leave the payment page?", shadowOf(dialog).getMessage());
    // The negative button keeps the page open. After a second back press, the positive button
    // finishes with status -1 and the original payment id.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(billing.isFinishing());

    pressBack();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(billing.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(billing).getResultCode());
    assertEquals(-1, shadowOf(billing).getResultIntent().getIntExtra("status", 0));
    assertEquals("P123", shadowOf(billing).getResultIntent().getStringExtra("paymentid"));
  }

  @Test
  public void aLoadErrorShowsTheBundledPageAndBackThenFinishes() {
    openBilling();
    WebView view = billing.findViewById(R.id.billing_webview);
    // Error -2 on the remote page swaps in the bundled English error page. A second error on that
    // bundled page falls back to inline text rather than reloading the same page.
    page.getWebViewClient().onReceivedError(view, -2, "host lookup", "http://127.0.0.1:18678/billing/pay.html");
    assertEquals("file:///android_asset/ggee/billing/en/view/error.html", page.getLastLoadedUrl());
    page.getWebViewClient().onReceivedError(view, -2, "host lookup", "file:///android_asset/ggee/billing/en/view/error.html");
    assertEquals("ERROR: Please back key", page.getLastLoadData().data);

    // On an error page a single key-up finishes at once, and no confirmation dialog is shown.
    billing.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue(billing.isFinishing());
    assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
  }

  private File runtimeApp(String name, String inf) throws Exception {
    // The folder goes under external storage at RuntimeApps/<name>/res, where the install handling
    // looks for it.
    File res = new File(Environment.getExternalStorageDirectory(), "RuntimeApps/" + name + "/res");
    res.mkdirs();
    // ggee_app.inf holds "package/activity", and the APK is an empty file because only its
    // existence is checked.
    try (FileWriter writer = new FileWriter(new File(res, "ggee_app.inf"))) {
      writer.write(inf);
    }
    File apk = new File(res, "ggee_app.apk");
    apk.createNewFile();
    return apk;
  }

  private void installed(String packageName) {
    Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
    // The system's broadcast (apps may not send it) goes to the receivers the manifest registers.
    for (android.content.BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(added)) {
      receiver.onReceive(RuntimeEnvironment.getApplication(), added);
    }
  }

  @Test
  public void anInstalledRuntimeAppLosesItsApk() throws Exception {
    File one = runtimeApp("one", "com.game.one/Main");
    File two = runtimeApp("two", "com.game.two/.Start");
    // With app.apk_cleanup set to false, the installed app's APK is kept. Once the property is
    // cleared, only the installed package's APK is deleted, so com.game.one's goes and
    // com.game.two's stays.
    System.setProperty("app.apk_cleanup", "false");
    installed("com.game.one");
    assertTrue(one.exists());

    System.clearProperty("app.apk_cleanup");
    installed("com.game.one");
    assertFalse(one.exists());
    assertTrue(two.exists());
  }

  @Test
  public void startGameCompletesTheActivityName() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // A leading dot or a bare class name gets the package prefixed, while a dotted name is kept as
    // is: com.game/Main becomes com.game.Main, and com.game/org.x.Main stays org.x.Main.
    String[][] cases = {{"com.game/.Main", "com.game.Main"}, {"com.game/Main", "com.game.Main"}, {"com.game/org.x.Main", "org.x.Main"}};
    for (String[] c : cases) {
      assertTrue(APKOverspreadReceiver.startGame(activity, c[0]));
      assertEquals(new ComponentName("com.game", c[1]), shadowOf(activity).getNextStartedActivity().getComponent());
    }
    // A name with no slash has no activity part, so startGame returns false.
    assertFalse(APKOverspreadReceiver.startGame(activity, "com.game"));
  }
}
