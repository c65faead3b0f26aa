/*
 * Robolectric tests of coin purchases. PurchaseManager calls run through Engine.call, which
 * returns a Future. The purchase starts a store screen that Engine.nextScreen hands back, and the
 * test builds that screen as an activity. InAppBillingV3Activity binds Google Play's billing
 * service, asks the server for an in-app key and finishes; Engine.finish then returns the call's
 * integer result. playBilling registers InAppBillingServiceStandIn so that the bind resolves, and
 * a test that skips it exercises the path where binding fails.
 */
package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.norratro.core.AppConfig;
import com.norratro.purchase.billing.InAppBillingV3;
import com.norratro.stub.StandInServer;
import com.norratro.testing.Engine;
import com.norratro.utils.CryptoUtil;
import com.norratro.utils.android.PrefStorage;
import com.norratro.utils.service.CookieStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Coin purchases through Google Play's billing service (its stand-in, where a test registers it) and their recovery. */
@RunWith(RobolectricTestRunner.class)
public class PlayBillingTest {
  /**
   * Request code used when storeAnswers delivers the store's result to the activity's
   * onActivityResult.
   */
  private static final int BUY_REQUEST = 93761;
  private StandInServer server;
  private Engine engine;
  private PurchaseManager purchase;
  private Application app;
  /**
   * call holds the pending result of the purchase method, and started holds the intent it
   * launched; Engine.finish takes both.
   */
  private Future<Integer> call;
  private Intent started;

  @Before
  public void setUp() throws Exception {
    server = StandInServer.start();
    app = RuntimeEnvironment.getApplication();
    engine = new Engine();
    purchase = engine.purchase();
  }

  /** Google Play's billing service is on the device. */
  private InAppBillingServiceStandIn playBilling() {
    InAppBillingServiceStandIn play = new InAppBillingServiceStandIn(app);
    Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
    // The package manager must both list the service and match the bind action through a filter
    // for the intent to resolve. The shadow then connects bindService for that intent to play.
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, play);
    return play;
  }

  /** The engine buys coin 1 through Google Play. */
  private InAppBillingV3Activity startCoinPurchase() {
    // Asks for coin 1 with access token tok1 and store "8". The
    // aSocialPurchaseOpensTheStoreOfItsSettlement test shows that "8" opens
    // InAppBillingV3Activity, while "D" and "M" open other store screens.
    call = engine.call(() -> purchase.purchaseStartCoinSelectOption("tok1", "8", 1));
    started = engine.nextScreen();
    return Robolectric.buildActivity(InAppBillingV3Activity.class, started).setup().get();
  }

  /** The store's buy screen ends as the stand-in answered it. */
  private static void storeAnswers(InAppBillingV3Activity screen, InAppBillingServiceStandIn play) {
    Engine.until(() -> play.buyResult() != null);
    screen.onActivityResult(BUY_REQUEST, play.buyResultCode(), play.buyResult());
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void aCoinPurchaseTheUserCancelsInTheStoreEndsCanceled() throws Exception {
    InAppBillingServiceStandIn play = playBilling();
    InAppBillingV3Activity screen = startCoinPurchase();
    // No answerPaid is set, so the store returns no purchase. The key request carries tok1 with
    // social false, the call resolves to -9 and no purchase is registered.
    storeAnswers(screen, play);
    StandInServer.Request key = server.last("/purchase/1.0.0/rest/inAppKey");
    assertEquals("tok1", key.param("accessToken"));
    assertEquals("false", key.param("social"));
    assertEquals(-9, (int) engine.finish(started, screen, call));
    assertNull(server.last("/purchase/1.0.0/rest/registerPurchase"));
  }

  @Test
  public void aPurchaseWithABadSignatureIsRefused() throws Exception {
    InAppBillingServiceStandIn play = playBilling();
    play.answerPaid("{\"orderId\":\"GPA.1\",\"productId\":\"gcoin_1\",\"purchaseToken\":\"t1\",\"developerPayload\":\"x\"}", "c2lnbmVk");
    InAppBillingV3Activity screen = startCoinPurchase();
    storeAnswers(screen, play);
    AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("The purchase failed. The purchase screens will close.", shadowOf(error).getMessage());
    error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(-32768, (int) engine.finish(started, screen, call));
    assertNull(server.last("/purchase/1.0.0/rest/registerPurchase"));
    assertNull(server.last("/purchase/1.0.0/rest/coinPurchaseComplete"));
    assertEquals("100", server.data().getProperty("purchase.balance.tok1"));
  }

  @Test
  public void withoutPlayBillingTheScreenEndsWithTheUnavailableError() throws Exception {
    // Without playBilling the bind does not resolve, so an error dialog appears before any key
    // request and the call ends with -9.
    InAppBillingV3Activity screen = startCoinPurchase();
    ShadowLooper.idleMainLooper();
    AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("A communication error occurred. Please try again later.", shadowOf(error).getMessage());
    error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(-9, (int) engine.finish(started, screen, call));
    assertNull(server.last("/purchase/1.0.0/rest/inAppKey"));
  }

  @Test
  public void aCoinTheStoreDoesNotSellIsABadArgument() throws Exception {
    playBilling();
    // Coin 0 makes the screen finish on its own, before any key request, and the call ends with
    // -5.
    call = engine.call(() -> purchase.purchaseStartCoinSelectOption("tok1", "8", 0));
    started = engine.nextScreen();
    InAppBillingV3Activity screen = Robolectric.buildActivity(InAppBillingV3Activity.class, started).setup().get();
    Engine.until(screen::isFinishing);
    assertEquals(-5, (int) engine.finish(started, screen, call));
    assertNull(server.last("/purchase/1.0.0/rest/inAppKey"));
  }

  /**
   * Reads a private static String of InAppBillingV3 by reflection, so the test writes its record
   * with the same storage name, keys and IV that the code reads.
   */
  private static String constant(String name) throws Exception {
    Field field = InAppBillingV3.class.getDeclaredField(name);
    field.setAccessible(true);
    return (String) field.get(null);
  }

  @Test
  public void aPurchaseSavedBeforeACrashIsRecoveredAndItsBalanceReported() throws Exception {
    // A consumed purchase of 100 coins (coin 1) whose completion did not reach the server.
    String purchaseData = "{\"orderId\":\"GPA.7\",\"productId\":\"gcoin_1\",\"purchaseToken\":\"t7\","
        + "\"developerPayload\":\"tok1,null,8,dummy1,1678,false,true,key-1678\"}";
    // The record has a type, a signature, the consumme flag 0 and, as origin, the purchase data
    // encrypted with RECOVERY_KEY and Base64-encoded. It is stored under its order id in the
    // encrypted preference store.
    JSONObject record = new JSONObject().put("type", "inapp").put("signature", "sig").put("consumme", 0)
        .put("origin", Base64.getEncoder().encodeToString(CryptoUtil.encrypt(purchaseData.getBytes(), constant("RECOVERY_KEY").getBytes())));
    PrefStorage.putString(app, constant("REMOTE_STORAGE_NAME"), new JSONObject().put("GPA.7", record).toString(),
        constant("REMOTE_STORAGE_KEY"), constant("REMOTE_STORAGE_IV"));
    // Play billing is registered because the recovery path runs with the billing service bound.
    playBilling();
    final List<String> reported = new ArrayList<String>();
    purchase.setCallback(result -> reported.add(result));

    // Asking for purchase options also recovers the saved record. The server's itemRecovery
    // receives order GPA.7 and coin id 1, and the callback reports 200, the balance of 100 seen in
    // the bad-signature test plus the 100 recovered coins. The stored map is then left as {}.
    engine.call(() -> purchase.purchaseGetPurchaseOption2("tok1")).get();
    Engine.until(() -> !reported.isEmpty());
    assertEquals("200", reported.get(0));
    StandInServer.Request recovery = server.last("/purchase/1.0.0/rest/itemRecovery");
    assertEquals("GPA.7", recovery.param("orderId"));
    assertEquals("1", recovery.param("coinId"));
    assertEquals("{}", PrefStorage.getString(app, constant("REMOTE_STORAGE_NAME"), constant("REMOTE_STORAGE_KEY"),
        constant("REMOTE_STORAGE_IV")));
  }

  @Test
  public void aSocialPurchaseOpensTheStoreOfItsSettlement() throws Exception {
    List<Class<? extends Activity>> stores = Arrays.asList(AmazonIAPV2Activity.class, MyCardPurchaseActivity.class);
    for (Class<? extends Activity> other : stores) {
      // The settlement argument chooses the store: "D" opens AmazonIAPV2Activity and "M" opens
      // MyCardPurchaseActivity. Each gets the payment id and the social flag, and is answered as
      // canceled through the game activity's shadow.
      purchase.purchaseStartSocialGame2("PAYS3", 1, other == AmazonIAPV2Activity.class ? "D" : "M", "1678");
      Intent started = engine.nextScreen();
      assertEquals(other.getName(), started.getComponent().getClassName());
      assertEquals("PAYS3", started.getStringExtra("paymentId"));
      assertTrue(started.getBooleanExtra("isSocial", false));
      shadowOf(engine.game).receiveResult(started, Activity.RESULT_CANCELED, null);
    }

    InAppBillingServiceStandIn play = playBilling();
    // With a login cookie set, a social purchase through "8" opens InAppBillingV3Activity. Its key
    // request sends social true and the cookie's session value abc123 as the access token.
    CookieStore.setCookie(AppConfig.getInstance().getLoginUrl(), "session=abc123");
    engine.call(() -> purchase.purchaseStartSocialGame2("PAYS2", 2, "8", "1678"));
    Intent store = engine.nextScreen();
    assertEquals(InAppBillingV3Activity.class.getName(), store.getComponent().getClassName());
    assertTrue(store.getBooleanExtra("isSocial", false));
    assertEquals("PAYS2", store.getStringExtra("paymentId"));
    InAppBillingV3Activity screen = Robolectric.buildActivity(InAppBillingV3Activity.class, store).setup().get();
    storeAnswers(screen, play);
    assertEquals("true", server.last("/purchase/1.0.0/rest/inAppKey").param("social"));
    assertEquals("abc123", server.last("/purchase/1.0.0/rest/inAppKey").param("accessToken"));
    assertTrue(screen.isFinishing());
  }
}
