/*
 * Tests the native menu dialogs of SnsActivity: the main list, opened by the page's bridge or by
 * showMenuDialog, and the about list, opened by the menu key. openSns turns on SNS mode, lets
 * TicketActivity start the SNS screen, and builds that screen from the Intent. Menu settings are
 * system properties that take effect when openSns builds a new screen, so each change is followed
 * by a call to it. All of them are cleared after each test. rows renders every list row through
 * the adapter to read its title and whether its icon shows.
 */
package com.norratro.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norratro.core.StoragePaths;
import com.norratro.stub.StandInServer;
import com.norratro.testing.PostingWebViewShadow;
import com.norratro.ticket.TicketActivity;
import com.norratro.utils.android.ScreenScaleHelper;
import com.norratro.vividruntime.game_ticket_1678.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebViewShadow.class)
public class GameMenuTest {
  private SnsActivity sns;
  /**
   * Its request log shows whether the game data check reached the server.
   */
  private StandInServer server;

  @Before
  public void setUp() throws Exception {
    server = StandInServer.start();
  }

  @After
  public void clearSettings() {
    // These properties are JVM-wide, so leaving them set would change later tests.
    for (String name : new String[] {"app.sns_mode", "menu.finish_mode", "menu.dark_text", "menu.show_game_init",
        "menu.show_licenses"}) {
      System.clearProperty(name);
    }
  }

  private void openSns() {
    System.setProperty("app.sns_mode", "true");
    TicketActivity ticket = Robolectric.buildActivity(TicketActivity.class).setup().get();
    // The SNS screen is built from the Intent that the ticket screen started, as happens in the
    // app.
    sns = Robolectric.buildActivity(SnsActivity.class, shadowOf(ticket).getNextStartedActivity()).setup().get();
  }

  /** The rows of the list the dialog shows: title, and the icon or null. */
  private List<String> rows(AlertDialog dialog) {
    ListAdapter adapter = dialog.getListView().getAdapter();
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < adapter.getCount(); i++) {
      // Each row is built fresh from the adapter, so the check sees the row as the list would draw
      // it.
      View row = adapter.getView(i, null, dialog.getListView());
      ImageView icon = row.findViewById(R.id.ggee_id_list_dialog_icon);
      rows.add(((TextView) row.findViewById(R.id.ggee_id_list_dialog_title)).getText()
          + (icon.getVisibility() == View.VISIBLE ? "+icon" : ""));
    }
    return rows;
  }

  private void choose(AlertDialog dialog, int position) {
    shadowOf(dialog).clickOnItem(position);
    // Idling runs the work the click posts.
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void theMainListAndItsCommands() {
    openSns();
    PostingWebViewShadow menu = Shadow.extract(sns.menuView);
    ((GameMenuWebView.GameMenuJI) menu.getJavascriptInterface("vividruntime")).ticket_openLocalMenu(true);
    ShadowLooper.idleMainLooper();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Menu", shadowOf(dialog).getTitle());
    assertEquals(List.of("Exit+icon", "Refresh+icon", "Notifications+icon", "More+icon"), rows(dialog));
    View row = dialog.getListView().getAdapter().getView(0, null, dialog.getListView());
    // Without dark text, the title is not drawn in black.
    assertTrue(((TextView) row.findViewById(R.id.ggee_id_list_dialog_title)).getCurrentTextColor() != Color.BLACK);

    // Back closes the dialog without choosing a row.
    dialog.onBackPressed();
    assertFalse(dialog.isShowing());
    sns.showMenuDialog(false);
    choose(ShadowAlertDialog.getLatestAlertDialog(), 1);
    // Row 1, Refresh, reloads the menu page once.
    assertEquals(1, menu.getReloadInvocations());
    sns.showMenuDialog(false);
    choose(ShadowAlertDialog.getLatestAlertDialog(), 3);
    // Row 3, More, opens the ad wall screen.
    assertEquals("com.norratro.adview.adwall.AdWallActivity", shadowOf(sns).getNextStartedActivity().getComponent().getClassName());
    sns.showMenuDialog(false);
    choose(ShadowAlertDialog.getLatestAlertDialog(), 2);
    // Row 2, Notifications, leaves the screen open, while row 0, Exit, finishes it.
    assertFalse(sns.isFinishing());
    sns.showMenuDialog(false);
    choose(ShadowAlertDialog.getLatestAlertDialog(), 0);
    assertTrue(sns.isFinishing());

    System.setProperty("menu.finish_mode", "true");
    System.setProperty("menu.dark_text", "true");
    openSns();
    sns.showMenuDialog(false);
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    // In finish mode the first row reads Close instead of Exit, and dark text makes it black.
    assertEquals("Close+icon", rows(dialog).get(0));
    row = dialog.getListView().getAdapter().getView(0, null, dialog.getListView());
    assertEquals(Color.BLACK, ((TextView) row.findViewById(R.id.ggee_id_list_dialog_title)).getCurrentTextColor());
  }

  @Test
  @Config(qualifiers = "sw600dp")
  public void theAboutListFollowsTheSettings() throws Exception {
    openSns();
    sns.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // With default settings the about list has six rows, and none of them has an icon.
    assertEquals(List.of("Licences", "Verify game data", "Delete game data", "Clear cache", "Fit the game to the screen", "Version"),
        rows(dialog));

    File rpk = new File(StoragePaths.baseDir + "game1678.rpk");
    rpk.createNewFile();
    // Row 2, Delete game data, removes the rpk file under the base directory.
    choose(dialog, 2);
    assertFalse(rpk.exists());
    sns.onKeyDown(KeyEvent.KEYCODE_MENU, null);
    choose(ShadowAlertDialog.getLatestAlertDialog(), 4);
    // Row 4, Fit the game to the screen, turns scaling on.
    assertTrue(ScreenScaleHelper.isScaleEnabled(sns));
    sns.onKeyDown(KeyEvent.KEYCODE_MENU, null);
    choose(ShadowAlertDialog.getLatestAlertDialog(), 0);
    // Row 0, Licences, loads the bundled licences page into the menu view.
    assertEquals("file:///android_asset/ggee/licenses.html", ((PostingWebViewShadow) Shadow.extract(sns.menuView)).getLastLoadedUrl());
    sns.onKeyDown(KeyEvent.KEYCODE_MENU, null);
    choose(ShadowAlertDialog.getLatestAlertDialog(), 5);
    assertEquals("1.0.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    sns.onKeyDown(KeyEvent.KEYCODE_MENU, null);
    choose(ShadowAlertDialog.getLatestAlertDialog(), 1);
    // The game data check runs in the background, so the request log is polled for up to about
    // three seconds (100 tries, 30 ms apart).
    for (int i = 0; i < 100 && server.last("/ro/request") == null; i++) {
      Thread.sleep(30);
    }
    assertEquals("1678", server.last("/ro/request").param("appid"));

    System.setProperty("menu.finish_mode", "true");
    // Only Clear cache and the scale row remain; since scaling was turned on above, that row now
    // offers to show the game at its own size.
    System.setProperty("menu.show_game_init", "false");
    System.setProperty("menu.show_licenses", "false");
    openSns();
    sns.onKeyDown(KeyEvent.KEYCODE_MENU, null);
    assertEquals(List.of("Clear cache", "Show the game at its own size"), rows(ShadowAlertDialog.getLatestAlertDialog()));
  }
}
