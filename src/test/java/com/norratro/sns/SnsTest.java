/*
 * Tests SnsActivity's menu web view and the JavaScript bridge its page calls, and also the bridge
 * of the in-app web game screen, TrialActivity. setUp opens the SNS screen as the app does, from
 * the Intent that TicketActivity starts in SNS mode. It keeps the menu's shadow and its
 * "vividruntime" interface, so tests can call bridge methods as the page would. Bridge calls post
 * their work to the main looper, so tests idle it before checking started screens, dialogs, toasts
 * or loaded URLs. Server failures are set through the server's data properties.
 */
package com.norratro.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.CookieManager;

import com.norratro.stub.StandInServer;
import com.norratro.testing.PostingWebViewShadow;
import com.norratro.ticket.TicketActivity;
import com.norratro.utils.service.DeviceIds;
import com.norratro.utils.service.ServiceHelper;
import com.norratro.webgame.TrialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebViewShadow.class)
public class SnsTest {
  /**
   * The menu page URL; the load check and the error report below are compared against it.
   */
  static final String MENU = "http://127.0.0.1:18678/jacket/1.0.0/view/menu.html";
  private SnsActivity sns;
  private PostingWebViewShadow menu;
  private GameMenuWebView.GameMenuJI page;
  private StandInServer server;

  @Before
  public void setUp() throws Exception {
    server = StandInServer.start();
    System.setProperty("app.sns_mode", "true");
    TicketActivity ticket = Robolectric.buildActivity(TicketActivity.class).setup().get();
    Intent opened = shadowOf(ticket).getNextStartedActivity();
    sns = Robolectric.buildActivity(SnsActivity.class, opened).setup().get();
    menu = Shadow.extract(sns.menuView);
    page = (GameMenuWebView.GameMenuJI) menu.getJavascriptInterface("vividruntime");
  }

  @After
  public void clearSettings() {
    System.clearProperty("app.sns_mode");
  }

  /**
   * Idles the looper so a posted launch has run, then takes the next started Intent off the queue.
   */
  private Intent started() {
    ShadowLooper.idleMainLooper();
    return shadowOf(sns).getNextStartedActivity();
  }

  @Test
  public void theMenuIsPostedWithTheAppsIds() {
    assertEquals(MENU, menu.getLastLoadedUrl());
    // The body starts with applicationId, vh, packageName and the service query, then imsi; the
    // message argument prints the whole body if the check fails.
    assertTrue(menu.lastPostData, menu.lastPostData.startsWith("applicationId=1678&vh=1&packageName="
        + sns.getPackageName() + "&" + ServiceHelper.getQuery() + "&imsi="));
    // The body ends with the hashed IMEI.
    assertTrue(menu.lastPostData.endsWith("&imei=" + DeviceIds.getHashImei(sns)));
    assertEquals(ServiceHelper.getUserAgent(), sns.menuView.getSettings().getUserAgentString());
    // A cookie is set on the menu's view path.
    assertNotNull(CookieManager.getInstance().getCookie("http://127.0.0.1:18678/jacket/1.0.0/view/"));
  }

  @Test
  public void theBridgeReachesTheScreen() {
    page.jacket_setLaunchParameter("stage=3");
    page.jacket_setTrialLaunchParameter("trial=1");
    // The launch and trial parameters set just before are sent with the next game launch, in that
    // order, as the arguments extra.
    page.jacket_launchGameByID("com.other.game");
    Intent game = started();
    assertEquals(Uri.parse("vividgame1678://launch/com.other.game/"), game.getData());
    assertEquals(java.util.Arrays.asList("stage=3", "trial=1"), java.util.Arrays.asList(game.getStringArrayExtra("arguments")));

    page.jacket_storeLaunch("com.other.game");
    // storeLaunch opens the market details page for the package.
    assertEquals(Uri.parse("market://details?id=com.other.game"), started().getData());
    page.jacket_launchApp("com.game/.Main", "http://x");
    // A component written as package/.Class is expanded to the full class name.
    assertEquals(new ComponentName("com.game", "com.game.Main"), started().getComponent());
    page.jacket_browserLaunch("http://example.test/a");
    // browserLaunch and launchURL both open their URL as the Intent's data.
    assertEquals(Uri.parse("http://example.test/a"), started().getData());
    page.jacket_launchURL("http://example.test/b");
    assertEquals(Uri.parse("http://example.test/b"), started().getData());

    assertEquals("1678", page.jacket_getAppId());
    assertEquals(1, page.jacket_getRuntimeVersion());
    assertEquals(DeviceIds.getHhid(sns, "1678"), page.jacket_getHhid());
    // Removing the menu view finishes the screen once the looper runs.
    page.jacket_viewRemove("menu");
    ShadowLooper.idleMainLooper();
    assertTrue(sns.isFinishing());
  }

  @Test
  public void commandsFromThePageReachTheirListener() {
    // A command is a name, then an optional argument after the first colon; complete loads that
    // URL, and message shows it as a toast.
    page._command("complete:http://127.0.0.1:18678/jacket/1.0.0/view/news.html");
    ShadowLooper.idleMainLooper();
    assertEquals("http://127.0.0.1:18678/jacket/1.0.0/view/news.html", menu.getLastLoadedUrl());
    page._command("message:Welcome back");
    ShadowLooper.idleMainLooper();
    assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
    // start sets a transition effect on the menu view, and stop clears it.
    page._command("start");
    ShadowLooper.idleMainLooper();
    assertNotNull(sns.menuView.mTransitionEffect);
    page._command("stop");
    ShadowLooper.idleMainLooper();
    assertNull(sns.menuView.mTransitionEffect);
    // close finishes the screen.
    page._command("close");
    ShadowLooper.idleMainLooper();
    assertTrue(sns.isFinishing());
  }

  @Test
  public void toastAndClipboard() {
    page.jacket_showToast("Saved");
    ShadowLooper.idleMainLooper();
    assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    page.jacket_setClipboardText("INVITE-42");
    ShadowLooper.idleMainLooper();
    ClipboardManager clipboard = (ClipboardManager) sns.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("INVITE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    // Setting the clipboard shows no toast of its own, so Saved is the only one counted.
    assertEquals(1, ShadowToast.shownToastCount());
  }

  private void pressBack() {
    sns.menuView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    sns.menuView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void backGoesBackOrAsksBeforeClosing() {
    // Two history entries give goBack somewhere to go.
    menu.pushEntryToHistory("http://127.0.0.1:18678/jacket/1.0.0/view/top.html");
    menu.pushEntryToHistory("http://127.0.0.1:18678/jacket/1.0.0/view/news.html");
    // With history, back goes back instead of asking, so no dialog appears.
    pressBack();
    assertEquals(1, menu.getGoBackInvocations());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    // A load error replaces the page with the bundled social error page.
    menu.getWebViewClient().onReceivedError(sns.menuView, -2, "lookup", MENU);
    assertEquals("file:///android_asset/ggee/jacket/en/view/error_social.html", menu.getLastLoadedUrl());
    // On the error page, back no longer goes back: goBack stays at 1, and the close dialog appears
    // instead.
    pressBack();
    assertEquals(1, menu.getGoBackInvocations());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Close the menu?", shadowOf(dialog).getMessage());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(sns.isFinishing());
  }

  @Test
  public void aFailedGameDataCheckKeepsItsErrorPage() throws Exception {
    String error = "file:///android_asset/ggee/jacket/en/view/error_social.html";
    server.data().setProperty("ro.fault", "http500");
    // With ro.fault set to http500, runMenuCommand(9) should end on the error page; the loop polls
    // for it for up to ten seconds, idling the looper each time.
    sns.runMenuCommand(9);
    for (int i = 0; i < 200 && !error.equals(menu.getLastLoadedUrl()); i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    // A further wait checks that nothing loaded later replaces the error page.
    Thread.sleep(200);
    ShadowLooper.idleMainLooper();
    assertEquals(error, menu.getLastLoadedUrl());
  }

  @Test
  public void theTutorialOpensAndCloses() {
    // openTransparentView adds a tutorial web view over the menu.
    page.openTransparentView("http://127.0.0.1:18678/jacket/1.0.0/view/tutorial.html");
    ShadowLooper.idleMainLooper();
    PostingWebViewShadow tutorial = Shadow.extract(sns.tutorialView);
    assertEquals("http://127.0.0.1:18678/jacket/1.0.0/view/tutorial.html", tutorial.getLastLoadedUrl());
    ((SNSTutorialWebView.TutorialJI) tutorial.getJavascriptInterface("vividruntime")).closeTransparentView();
    ShadowLooper.idleMainLooper();
    // Closing removes the tutorial view and drops its reference, leaving the root with two
    // children.
    assertNull(sns.tutorialView);
    assertEquals(2, sns.root.getChildCount());
  }

  @Test
  public void theInAppWebGameLoadsItsPageOrTheNoJacketPage() {
    TrialActivity game = Robolectric.buildActivity(TrialActivity.class,
        new Intent(sns, TrialActivity.class).putExtra("appid", "2001").putExtra("alarm", true)).setup().get();
    android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    PostingWebViewShadow view = Shadow.extract(web);
    assertEquals("http://127.0.0.1:18678/jacket/1.0.0/view/webgame/2001.html", view.getLastLoadedUrl());
    assertTrue(view.lastPostData, view.lastPostData.contains("applicationId=2001") && view.lastPostData.endsWith("&alarm=true"));
    // A connection error loads the no-jacket error page as data, under that page's base URL.
    view.getWebViewClient().onReceivedError(web, -6, "connect", "http://127.0.0.1:18678/jacket/1.0.0/view/webgame/2001.html");
    assertEquals("file:///android_asset/ggee/jacket/en/view/error_nojacket.html", view.getLastLoadDataWithBaseURL().baseUrl);
    assertFalse(view.getLastLoadDataWithBaseURL().data.isEmpty());

    // The game page's bridge launches games and store pages just as the menu's bridge does.
    JacketView.JI bridge = (JacketView.JI) view.getJavascriptInterface("vividruntime");
    bridge.jacket_setLaunchParameter("stage=3");
    bridge.jacket_launchGameByID("com.other.game");
    ShadowLooper.idleMainLooper();
    Intent launched = shadowOf(game).getNextStartedActivity();
    assertEquals(Uri.parse("vividgame1678://launch/com.other.game/"), launched.getData());
    // Only the parameter set on this bridge is sent.
    assertEquals(java.util.Arrays.asList("stage=3"), java.util.Arrays.asList(launched.getStringArrayExtra("arguments")));
    bridge.jacket_storeLaunch("com.other.game");
    ShadowLooper.idleMainLooper();
    assertEquals(Uri.parse("market://details?id=com.other.game"), shadowOf(game).getNextStartedActivity().getData());
    // viewRemove finishes the game screen.
    bridge.jacket_viewRemove("game");
    ShadowLooper.idleMainLooper();
    assertTrue(game.isFinishing());

    // A fresh game screen from the same Intent checks that the close command finishes it too.
    game = Robolectric.buildActivity(TrialActivity.class, game.getIntent()).setup().get();
    web = (android.webkit.WebView) ((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    ((JacketView.JI) shadowOf(web).getJavascriptInterface("vividruntime"))._command("close");
    ShadowLooper.idleMainLooper();
    assertTrue(game.isFinishing());
  }
}
