/*
 * Tests that PurchaseManager's blocking web-API calls, run on the engine's worker thread through
 * Engine.call, return the engine's integer codes and leave their parsed output in getters read
 * afterwards. Each test starts a StandInServer and a fresh Engine, then takes the engine's
 * PurchaseManager. Server failures are set through the server's "purchase.fault" data property and
 * cleared by setting it to an empty string. A failed call empties the output that an earlier call
 * left, so each getter must be read right after the call it belongs to.
 */
package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.norratro.stub.StandInServer;
import com.norratro.testing.Engine;
import com.norratro.ticket.TicketActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The engine's blocking calls to the purchase web API, made on its worker thread. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseApiTest {
  /**
   * Started again before every test; its data properties set the faults and balances the calls
   * see.
   */
  private StandInServer server;
  private Engine engine;
  private PurchaseManager purchase;

  @Before
  public void setUp() throws Exception {
    server = StandInServer.start();
    engine = new Engine();
    purchase = engine.purchase();
  }

  /**
   * Hands the call to the engine's worker thread and blocks for its result; a call still running
   * after ten seconds fails the test with a TimeoutException instead of hanging it.
   */
  private int run(Callable<Integer> call) throws Exception {
    return engine.call(call).get(10, TimeUnit.SECONDS);
  }

  @Test
  public void listsAndBalancesComeFromTheServer() throws Exception {
    // A successful call returns 0, and the body getter then holds the server's JSON, which is
    // parsed here to check one field.
    assertEquals(0, run(() -> purchase.purchaseGetItemList2("tok1")));
    assertEquals("Sword", new JSONObject(purchase.getPurchaseWebAPIOutputBody2()).getJSONArray("items").getJSONObject(0).get("name"));
    assertEquals(0, run(() -> purchase.purchaseGetItemInfo2("tok1", "castle")));
    assertEquals(500, new JSONObject(purchase.getPurchaseWebAPIOutputBody2()).getJSONObject("item").getInt("price"));
    assertEquals(0, run(() -> purchase.purchaseGetCoinList2("tok1", "castle", "1")));
    assertEquals(2, new JSONObject(purchase.getPurchaseWebAPIOutputBody2()).getJSONArray("coins").length());
    assertEquals(0, run(() -> purchase.purchaseGetPurchaseOption2("tok1")));
    assertEquals("8", new JSONObject(purchase.getPurchaseWebAPIOutputBody2()).getJSONArray("options").getJSONObject(0).get("settlementType"));
    assertEquals(0, run(() -> purchase.purchaseGetUserCoinBalance2("tok1")));
    // The balance getter returns a string, so it is compared as "100", not as a number.
    assertEquals("100", purchase.getPurchaseWebAPIOutputCoinBalance2());
    assertEquals(0, run(() -> purchase.purchaseGetPaymentId2("tok1", "sword")));
    assertTrue(purchase.getPurchaseWebAPIOutputPaymentId2().startsWith("PAY"));
    // last returns the newest request the server received on that path, so this check must come
    // before any later call to the same path.
    StandInServer.Request request = server.last("/purchase/1.0.0/rest/paymentId");
    assertEquals("POST", request.method);
    assertEquals("sword", request.param("itemCode"));
  }

  @Test
  public void failuresBecomeTheEnginesErrorCodes() throws Exception {
    // An empty token yields -5 and a token the server does not know yields -7.
    assertEquals(-5, run(() -> purchase.purchaseGetItemList2("")));
    assertEquals(-7, run(() -> purchase.purchaseGetItemList2("stranger")));
    // While the fault property is set, purchase requests fail with that code; P63 becomes -100 and
    // P99 becomes -199.
    server.data().setProperty("purchase.fault", "P63");
    assertEquals(-100, run(() -> purchase.purchaseGetItemList2("tok1")));
    // The failed call leaves an empty body instead of the previous call's output.
    assertEquals("", purchase.getPurchaseWebAPIOutputBody2());
    server.data().setProperty("purchase.fault", "P99");
    assertEquals(-199, run(() -> purchase.purchaseGetUserCoinBalance2("tok1")));
    // An HTTP status fault such as 500 gives -6, the same code that no network gives below.
    server.data().setProperty("purchase.fault", "500");
    assertEquals(-6, run(() -> purchase.purchaseGetCoinList2("tok1", "sword", "1")));
    // Clearing the fault first shows that the -6 below comes from the missing network, not from
    // the server.
    server.data().setProperty("purchase.fault", "");
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network info, the ConnectivityManager reports the device as offline.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    assertEquals(-6, run(() -> purchase.purchaseGetPaymentId2("tok1", "sword")));
  }

  @Test
  public void anItemBoughtWithCoinsLowersTheBalanceAndIsTracked() throws Exception {
    // Tracking runs while a tracked screen is up.
    ActivityController<TicketActivity> ticket = Robolectric.buildActivity(TicketActivity.class).setup();
    // The tracker's recorded hits are cleared so that the last hit read below belongs to this
    // purchase.
    Tracker ga = GoogleAnalytics.getInstance(null).getTracker("UA-1678-1");
    ga.clearHits();
    assertEquals(0, run(() -> purchase.purchaseStartItemPurchase2("tok1", "sword")));
    // Status 0 means the balance covers the item, unlike the castle at the end of the test.
    assertEquals(0, purchase.getPurchaseWebAPIOutputCoinStatus2());
    assertEquals(0, run(() -> purchase.purchaseCompleteItemPurchase("tok1", "sword", "PAY7")));
    assertEquals(0, run(() -> purchase.purchaseGetUserCoinBalance2("tok1")));
    // The balance starts at 100 (see the first test), and the sword costs 30 coins, so 70 remain.
    assertEquals("70", purchase.getPurchaseWebAPIOutputCoinBalance2());
    List<Map<String, String>> hits = ga.getHits();
    // The newest hit must be the item hit of the completed purchase, carrying the payment id as
    // its transaction id.
    Map<String, String> item = hits.get(hits.size() - 1);
    assertEquals("item", item.get(Fields.HIT_TYPE));
    assertEquals("PAY7", item.get(Fields.TRANSACTION_ID));
    assertEquals("sword", item.get(Fields.ITEM_NAME));
    // Pausing the ticket screen takes the tracked screen away for the rest of the test.
    ticket.pause();
    // Too few coins for the castle.
    assertEquals(0, run(() -> purchase.purchaseStartItemPurchase2("tok1", "castle")));
    // The castle costs 500 coins (see the item info in the first test) and only 70 are left, so
    // the status is 1.
    assertEquals(1, purchase.getPurchaseWebAPIOutputCoinStatus2());
  }

  @Test
  public void recoveryInfoAndOutputAreKeptForTheEngine() throws Exception {
    // A successful fetch stores the token and purchase id as pending recovery info.
    assertEquals(0, run(() -> purchase.fetchPurchaseInfo("tok1", "cookie9")));
    assertTrue(purchase.isRecoveryPending());
    assertEquals("tok1", purchase.getRecoveryAccessToken());
    assertEquals("cookie9", purchase.getRecoveryPurchaseId());
    server.data().setProperty("purchase.fault", "503");
    // A failed fetch keeps the earlier recovery info, so the id stays cookie9, not cookie10.
    assertEquals(-6, run(() -> purchase.fetchPurchaseInfo("tok1", "cookie10")));
    assertEquals("cookie9", purchase.getRecoveryPurchaseId());
    server.data().setProperty("purchase.fault", "");
    // An empty third argument with 2 yields -5, while "week" with 1 succeeds and leaves JSON that
    // names the target.
    assertEquals(-5, run(() -> purchase.requestOutput("tok1", "ranking", "", 2)));
    assertEquals(0, run(() -> purchase.requestOutput("tok1", "ranking", "week", 1)));
    JSONObject output = new JSONObject(purchase.getOutput());
    assertEquals("ranking", output.get("target"));
    // The flag comes back as the string "true", not as a boolean.
    assertEquals("true", output.get("flag"));
    // An unknown token yields -7 and clears the output left by the previous successful call.
    assertEquals(-7, run(() -> purchase.requestOutput("stranger", "ranking", "", 0)));
    assertEquals("", purchase.getOutput());
  }
}
