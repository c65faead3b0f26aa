/*
 * Tests the web-based purchase screens: the terms page, the web coin purchase, and the social
 * purchase page that hands off to a store screen. Screens started through PurchaseManager are
 * built from the Intent the engine was asked to start and are ended through engine.finish. The
 * social screen is built directly from its own extras. PostingWebViewShadow records the URL and
 * POST body each page loads and exposes the "vividruntime" JavaScript interface, whose methods the
 * tests call as page script would. Clearing the active network makes the screens show an alert
 * instead of loading, and clickOk dismisses it.
 */
package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norratro.core.AppConfig;
import com.norratro.stub.StandInServer;
import com.norratro.testing.Engine;
import com.norratro.testing.PostingWebViewShadow;
import com.norratro.utils.service.CookieStore;
import com.norratro.vividruntime.game_ticket_1678.R;

import java.util.concurrent.Future;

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

/** The purchase web screens, started as PurchaseManager or the engine starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebViewShadow.class)
public class PurchaseWebTest {
  private Engine engine;
  private PurchaseManager purchase;

  @Before
  public void setUp() throws Exception {
    StandInServer.start();
    engine = new Engine();
    purchase = engine.purchase();
  }

  @After
  public void clearSettings() {
    // service.id is a JVM-wide property, so it is cleared to keep one test's store choice out of
    // the next.
    System.clearProperty("service.id");
  }

  private static void offline() {
    Context app = RuntimeEnvironment.getApplication();
    // With no active network info, the screens treat the device as offline.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
  }

  private static PostingWebViewShadow page(Activity screen) {
    return Shadow.extract(screen.findViewById(R.id.webView));
  }

  private static void clickOk() {
    // Clicks the positive button of the newest dialog, then idles the main looper so the work the
    // click posts, such as finishing the screen, takes effect.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void theTermsPageShowsUntilItCloses() throws Exception {
    Future<Object> call = engine.call(() -> {
      purchase.purchaseShowTerms2();
      return null;
    });
    Intent started = engine.nextScreen();
    TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, started).setup().get();
    // The terms URL carries the service id, language and hni as its query string.
    assertEquals(AppConfig.get("server.web") + "game/1.0.0/view/coin/redirectToTos.html?serviceId=1&lang=en&hni=000000",
        page(terms).getLastLoadedUrl());
    ((TermsActivity.JsObj) page(terms).getJavascriptInterface("vividruntime")).close();
    // Closing through the page's interface ends the screen, which lets the void call return.
    engine.finish(started, terms, call);
  }

  @Test
  public void withoutANetworkTheTermsShowTheNetworkError() throws Exception {
    offline();
    Future<Object> call = engine.call(() -> {
      purchase.purchaseShowTerms2();
      return null;
    });
    Intent started = engine.nextScreen();
    TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, started).setup().get();
    // Offline, the page is never loaded, and the network alert is shown instead.
    assertNull(page(terms).getLastLoadedUrl());
    assertEquals("No network connection. Please check your connection.",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    clickOk();
    engine.finish(started, terms, call);
  }

  private WebPurchaseActivity webPurchase(Intent started) {
    return Robolectric.buildActivity(WebPurchaseActivity.class, started).setup().get();
  }

  @Test
  public void aWebCoinPurchasePostsItsParametersAndEndsWithThePagesResult() throws Exception {
    TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    // A line1 number on the device is posted as ctn; the next test sets none, and no ctn is
    // posted.
    shadowOf(phone).setLine1Number("09012345678");
    Future<Integer> call = engine.call(() -> purchase.purchaseStartCoinSelectOption("tok1", "4", 2));
    Intent started = engine.nextScreen();
    WebPurchaseActivity web = webPurchase(started);
    assertEquals(AppConfig.get("server.web") + "game/1.0.0/view/coin/purchaseTop.html", page(web).getLastLoadedUrl());
    // The body holds the token, language, hni and service id, then the coin id and settlement type
    // given to purchaseStartCoinSelectOption, then ctn.
    assertEquals("accessToken=tok1&lang=en&hni=000000&serviceId=1&coinProductId=2&payment=4&ctn=09012345678",
        page(web).lastPostData);
    ((WebPurchaseActivity.JsObj) page(web).getJavascriptInterface("vividruntime")).result("1");
    // A page result of "1" finishes the screen with RESULT_OK, and the call returns 0.
    assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
    assertEquals(0, (int) engine.finish(started, web, call));
  }

  @Test
  public void aFailedOrOfflineWebPurchaseEndsWithItsError() throws Exception {
    Future<Integer> call = engine.call(() -> purchase.purchaseStartCoinSelectOption("tok1", "2", 1));
    Intent started = engine.nextScreen();
    WebPurchaseActivity web = webPurchase(started);
    assertFalse(page(web).lastPostData.contains("ctn="));
    ((WebPurchaseActivity.JsObj) page(web).getJavascriptInterface("vividruntime")).result("0");
    // A page result of "0" shows the failure alert, and only after OK does the call end, with
    // -32768.
    assertEquals("The purchase failed. The purchase screens will close.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    clickOk();
    assertEquals(-32768, (int) engine.finish(started, web, call));

    offline();
    call = engine.call(() -> purchase.purchaseStartCoinSelectOption("tok1", "2", 1));
    started = engine.nextScreen();
    web = webPurchase(started);
    // Offline, nothing is loaded, and OK on the network alert ends the call with -6.
    assertNull(page(web).getLastLoadedUrl());
    clickOk();
    assertEquals(-6, (int) engine.finish(started, web, call));
  }

  private static void back(Activity screen) {
    // A full down and up pair is sent, as a real key press gives, and then the looper is idled so
    // any dialog or finish takes effect.
    screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void theBackKeyAsksBeforeLeavingAShownPurchasePage() throws Exception {
    Future<Integer> call = engine.call(() -> purchase.purchaseStartCoinSelectOption("tok1", "2", 1));
    Intent started = engine.nextScreen();
    WebPurchaseActivity web = webPurchase(started);
    // Resetting forgets earlier dialogs, so the null check below sees only what the back key
    // shows.
    ShadowAlertDialog.reset();
    back(web);
    // Before the page has finished loading, back shows no dialog.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // Reporting the page as finished makes the next back ask for confirmation.
    page(web).getWebViewClient().onPageFinished((WebView) web.findViewById(R.id.webView), page(web).getLastLoadedUrl());
    back(web);
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Leave the payment page?", shadowOf(confirm).getMessage());
    // Answering no keeps the payment screen open.
    confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    assertFalse(web.isFinishing());
    back(web);
    // A second back, answered with OK, leaves the page and ends the call with -9.
    clickOk();
    assertEquals(-9, (int) engine.finish(started, web, call));
  }

  private SocialWebPurchaseActivity socialPurchase() {
    // The session cookie is set on the login URL; the social page copies its value to the game
    // path under ryoma_app_store_session_key, as the checks below show.
    CookieStore.setCookie(AppConfig.getInstance().getLoginUrl(), "session=abc123");
    Intent open = new Intent(engine.game, SocialWebPurchaseActivity.class).putExtra("paymentId", "PAYS1").putExtra("appId", "1678")
        .putExtra("price", "300");
    return Robolectric.buildActivity(SocialWebPurchaseActivity.class, open).setup().get();
  }

  private static PostingWebViewShadow socialPage(SocialWebPurchaseActivity social) {
    // The social screen's web view is the first child of its content view.
    return Shadow.extract(((ViewGroup) Engine.content(social)).getChildAt(0));
  }

  @Test
  public void theServiceIdChoosesTheStoreOfASocialPurchase() throws Exception {
    String[][] services = {{"12", AmazonIAPV2Activity.class.getName()}, {"18", MyCardPurchaseActivity.class.getName()}};
    for (String[] service : services) {
      // Service id 12 opens AmazonIAPV2Activity and 18 opens MyCardPurchaseActivity.
      System.setProperty("service.id", service[0]);
      SocialWebPurchaseActivity social = socialPurchase();
      ((SocialPurchaseWebView.SocialPurchaseJI) socialPage(social).getJavascriptInterface("vividruntime")).purchaseStart(1);
      // The store start is posted to the main looper, so the looper is idled before the started
      // screen is read.
      ShadowLooper.idleMainLooper();
      assertEquals(service[1], shadowOf(social).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
  }

  @Test
  public void theSocialPurchasePageStartsTheStorePurchaseAndEndsWithItsReturnUrl() throws Exception {
    SocialWebPurchaseActivity social = socialPurchase();
    PostingWebViewShadow page = socialPage(social);
    assertEquals(AppConfig.get("server.web") + "game/1.0.0/view/coin/social/paymentInfoInput.html", page.getLastLoadedUrl());
    // The payment page is posted the language, hni, app id, payment id, price and service id.
    assertEquals("lang=en&hni=000000&appId=1678&paymentId=PAYS1&price=300&serviceId=1", page.lastPostData);
    // The cookie is checked on the web server's game path, not on the login URL where it was set.
    assertTrue(CookieStore.getCookie(social, AppConfig.get("server.web") + "game/", true, false).contains("ryoma_app_store_session_key=abc123"));

    SocialPurchaseWebView.SocialPurchaseJI js = (SocialPurchaseWebView.SocialPurchaseJI) page.getJavascriptInterface("vividruntime");
    js.purchaseStart(3);
    // A second start while the first is under way is ignored, so only one store screen starts, for
    // coin 3.
    js.purchaseStart(4);
    ShadowLooper.idleMainLooper();
    Intent store = shadowOf(social).getNextStartedActivityForResult().intent;
    // With service.id unset, the store is InAppBillingV3Activity, given settlement type 8 and the
    // payment id.
    assertEquals(InAppBillingV3Activity.class.getName(), store.getComponent().getClassName());
    assertEquals(3, store.getIntExtra("coinId", 0));
    assertEquals("8", store.getStringExtra("settlementType"));
    assertEquals("PAYS1", store.getStringExtra("paymentId"));
    assertNull(shadowOf(social).getNextStartedActivityForResult());
    // An OK result from the store loads the completion page, and the session cookie is still
    // present.
    shadowOf(social).receiveResult(store, Activity.RESULT_OK, null);
    assertEquals(AppConfig.get("server.web") + "game/1.0.0/view/coin/social/coinPurchaseComplete.html", page.getLastLoadedUrl());
    assertTrue(CookieStore.getCookie(social, AppConfig.get("server.web") + "game/", true, false).contains("ryoma_app_store_session_key=abc123"));
    // lockPurchaseStart is cleared later by work on the main looper, so the looper is idled in
    // two-second steps until the flag is off.
    Engine.until(() -> {
      ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
      return !js.lockPurchaseStart;
    });

    // closePurchaseView finishes the screen with RESULT_OK and puts the given URL in the returnUrl
    // extra.
    js.closePurchaseView("http://127.0.0.1:18678/game/back.html");
    ShadowLooper.idleMainLooper();
    assertTrue(social.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(social).getResultCode());
    assertEquals("http://127.0.0.1:18678/game/back.html", shadowOf(social).getResultIntent().getStringExtra("returnUrl"));
  }
}
