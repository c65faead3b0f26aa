/*
 * Drives the shop screens that PurchaseManager starts while an engine call blocks on the worker
 * thread, then checks the code the call ends with and the balance the server keeps. Each test
 * starts a call as a Future, takes the Intent the engine was asked to start, and builds that
 * screen by hand with Robolectric. Each later screen is built from the Intent its starter started.
 * Once a screen ends, back hands its result to the screen that started it. engine.finish or
 * engine.cancel then closes the first screen and gives the call's result. The web purchase screen
 * runs under PostingWebViewShadow, so the body it posted can be read.
 */
package com.norratro.purchase;

import static com.norratro.testing.Engine.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norratro.stub.StandInServer;
import com.norratro.testing.Engine;
import com.norratro.testing.PostingWebViewShadow;
import com.norratro.vividruntime.game_ticket_1678.R;

import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The shop screens that PurchaseManager opens for the engine and waits for. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebViewShadow.class)
public class PurchaseShopTest {
  /**
   * Started again for each test; its data properties hold the per-token coin balances checked
   * after a purchase.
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
   * Checks that the Intent names the expected screen before building it, so a wrong screen fails
   * here and not later in a cast or a wait.
   */
  private static <T extends Activity> T open(Class<T> screen, Intent started) {
    assertEquals(screen.getName(), started.getComponent().getClassName());
    return Robolectric.buildActivity(screen, started).setup().get();
  }

  /** The screen the other one started, once it did. */
  private static Intent next(Activity screen) {
    // Waits until the screen has started another for a result, then takes that Intent off the
    // queue so the next call sees the one after it.
    Engine.until(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
    return shadowOf(screen).getNextStartedActivityForResult().intent;
  }

  /** The started screen ended; its result goes back to the screen that started it. */
  private static void back(Activity from, Intent started, Activity ended) {
    // The result is read only once the ended screen is finishing, so its result code and Intent
    // are final.
    Engine.until(ended::isFinishing);
    shadowOf(from).receiveResult(started, shadowOf(ended).getResultCode(), shadowOf(ended).getResultIntent());
  }

  private static void buy(ItemInfoActivity info) {
    // Once loaded, the item info screen's content is a LinearLayout whose second child is the buy
    // control.
    Engine.until(() -> content(info) instanceof LinearLayout);
    ((LinearLayout) content(info)).getChildAt(1).performClick();
  }

  @Test
  public void anItemBoughtOnTheShopScreensEndsTheEnginesCall() throws Exception {
    // The call blocks until the shop screens end, so it runs as a Future while the test drives the
    // screens here.
    Future<Integer> call = engine.call(() -> purchase.purchaseStart2("tok1", "icons"));
    Intent started = engine.nextScreen();
    // The icon directory is the game's files directory, then 1678, then the folder name passed to
    // purchaseStart2.
    assertEquals(engine.game.getFilesDir().getAbsolutePath() + "/1678/icons/", started.getStringExtra("iconDir"));
    ItemListActivity list = open(ItemListActivity.class, started);
    Engine.until(() -> content(list) instanceof ListView);
    ListView items = (ListView) content(list);
    // Each row shows the item name with its price in coins.
    assertEquals("Sword (30 coins)", items.getAdapter().getItem(0));
    shadowOf(items).performItemClick(0);
    Intent infoIntent = next(list);
    ItemInfoActivity info = open(ItemInfoActivity.class, infoIntent);
    buy(info);
    // The info screen's result goes back to the list before the engine ends the list and reads the
    // call's result.
    back(list, infoIntent, info);
    assertEquals(0, (int) engine.finish(started, list, call));
    // The 30-coin sword takes the balance from 100 down to 70.
    assertEquals("70", server.data().getProperty("purchase.balance.tok1"));
  }

  @Test
  public void leavingTheShopIsACancel() throws Exception {
    Future<Integer> call = engine.call(() -> purchase.purchaseStart2("tok1", "icons"));
    Intent started = engine.nextScreen();
    ItemListActivity list = open(ItemListActivity.class, started);
    // Backing out of the list ends the call with -9 rather than with an error code.
    list.onBackPressed();
    assertEquals(-9, (int) engine.finish(started, list, call));
  }

  @Test
  public void anItemTooDearIsBoughtAfterCoinsAreCharged() throws Exception {
    // The castle costs 500 coins, more than the 100 held, so buying it opens the charge screen
    // with that price.
    Future<Integer> call = engine.call(() -> purchase.purchaseStartSetItemCode2("tok1", "castle", "icons"));
    Intent started = engine.nextScreen();
    ItemInfoActivity info = open(ItemInfoActivity.class, started);
    buy(info);
    Intent chargeIntent = next(info);
    assertEquals("500", chargeIntent.getStringExtra("itemCoinQuantity"));
    ChargeCoinActivity charge = open(ChargeCoinActivity.class, chargeIntent);
    Engine.until(() -> content(charge) instanceof ListView);
    // Row 1 of the coin list, then item 1 of the dialog, choose the coin and the payment; the web
    // screen's extras below show which were chosen.
    shadowOf((ListView) content(charge)).performItemClick(1);
    Engine.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    // Idling runs the dialog's click, which starts the web screen.
    ShadowLooper.idleMainLooper();
    Intent webIntent = next(charge);
    assertEquals("4", webIntent.getStringExtra("settlementType"));
    assertEquals(2, webIntent.getIntExtra("coinId", 0));
    WebPurchaseActivity web = open(WebPurchaseActivity.class, webIntent);
    PostingWebViewShadow page = Shadow.extract(web.findViewById(R.id.webView));
    // The page is loaded by POST, and the shadow keeps the body that was posted.
    assertTrue(page.lastPostData.contains("coinProductId=2&payment=4"));
    // The purchase page charged 600 coins.
    server.data().setProperty("purchase.balance.tok1", "700");
    ((WebPurchaseActivity.JsObj) page.getJavascriptInterface("vividruntime")).result("1");
    // Results travel back in reverse order: from the web page to the charge screen, then from the
    // charge screen to the info screen, which completes the castle purchase.
    back(charge, webIntent, web);
    back(info, chargeIntent, charge);
    assertEquals(0, (int) engine.finish(started, info, call));
    // 700 coins less the 500-coin castle leaves 200.
    assertEquals("200", server.data().getProperty("purchase.balance.tok1"));
  }

  @Test
  public void coinSelectionOpensTheChargeScreenOrTheSettlementsOwn() throws Exception {
    // purchaseStartCoinSelect2 opens the charge screen directly, passing the current balance and
    // setting isChaegeCoinOnly.
    Future<Integer> call = engine.call(() -> purchase.purchaseStartCoinSelect2("tok1", "sword"));
    Intent started = engine.nextScreen();
    assertEquals(ChargeCoinActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("100", started.getStringExtra("coinBalance"));
    assertTrue(started.getBooleanExtra("isChaegeCoinOnly", false));
    // Cancelling the started screen ends the call with -9.
    assertEquals(-9, (int) engine.cancel(started, call));

    // Each settlement type opens its own purchase screen, and the coin id passed in arrives there
    // as an extra.
    String[][] screens = {{"8", InAppBillingV3Activity.class.getName()}, {"3", WebPurchaseActivity.class.getName()},
        {"D", AmazonIAPV2Activity.class.getName()}};
    for (String[] screen : screens) {
      // screen is a new variable on every pass, so the lambda captures the settlement type of this
      // pass.
      call = engine.call(() -> purchase.purchaseStartCoinSelectOption("tok1", screen[0], 1));
      started = engine.nextScreen();
      assertEquals(screen[1], started.getComponent().getClassName());
      assertEquals(1, started.getIntExtra("coinId", 0));
      assertEquals(-9, (int) engine.cancel(started, call));
    }
  }
}
