/*
 * Robolectric tests that play a TicketActivity's web page to start RuntimeActivity and then
 * exercise the game screen: the downloaded game's paths and data, the camera preview, photos, the
 * settings dialogs and the trial time limit. Two cameras are registered before each test,
 * back-facing at id 0 and front-facing at id 1. CameraFaultShadow flags force the camera failures.
 * Each test calls a page method by reflection, waits for the started intent and builds the game
 * activity from it; the game controller is destroyed afterwards, and the flags and the trial
 * property are cleared.
 */
package com.galsanix.vividruntime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galsanix.vividruntime.settings.UserSettings;
import com.norratro.core.StoragePaths;
import com.norratro.stub.StandInServer;
import com.norratro.testing.CameraFaultShadow;
import com.norratro.testing.PostingWebViewShadow;
import com.norratro.ticket.TicketActivity;
import com.norratro.vividruntime.game_ticket_1678.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PostingWebViewShadow.class, CameraFaultShadow.class})
public class GameScreenTest {
  private StandInServer server;
  private TicketActivity ticket;
  private ActivityController<RuntimeActivity> gameController;
  private RuntimeActivity game;
  private CameraPreview preview;

  @Before
  public void setUp() throws Exception {
    server = StandInServer.start();
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    back.orientation = 90;
    ShadowCamera.addCameraInfo(0, back);
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    front.orientation = 270;
    ShadowCamera.addCameraInfo(1, front);
    ticket = Robolectric.buildActivity(TicketActivity.class).setup().get();
  }

  @After
  public void reset() {
    // The flags are static, so they are reset here; otherwise they would carry into the next test.
    CameraFaultShadow.refuseOpen = false;
    CameraFaultShadow.noSizes = false;
    CameraFaultShadow.emptySizes = false;
    System.clearProperty("ticket.trial_seconds");
    if (gameController != null) {
      // Destroying the game keeps a running game screen from carrying into the next test.
      gameController.destroy();
    }
  }

  /** Plays the ticket page: downloads the game (a trial when asked) and opens the game screen. */
  private void openGame(boolean trial) throws Exception {
    // A trial uses ticket_reTrialApp, and the full game uses ticket_downloadRpk.
    openGame(trial ? "ticket_reTrialApp" : "ticket_downloadRpk");
  }

  /** Calls the ticket page's method and opens the game screen that it starts. */
  private void openGame(String pageCall) throws Exception {
    Object page = shadowOf(ticketView()).getJavascriptInterface("vividruntime");
    java.lang.reflect.Method call = page.getClass().getMethod(pageCall);
    // setAccessible lets the call through even when the page object's class is not public.
    call.setAccessible(true);
    call.invoke(page);
    Intent intent = null;
    // The started intent may appear later, so it is polled every 50 ms for up to 200 tries, about
    // 10 seconds.
    for (int i = 0; i < 200 && intent == null; i++) {
      Thread.sleep(50);
      intent = shadowOf(ticket).getNextStartedActivity();
    }
    gameController = Robolectric.buildActivity(RuntimeActivity.class, intent).setup();
    game = gameController.get();
    // cameraPreview is read directly, so later tests drive it without going through the views.
    preview = game.cameraPreview;
  }

  private android.webkit.WebView ticketView() {
    // The ticket web view is the first child of the ticket_root frame.
    return (android.webkit.WebView) ((android.widget.FrameLayout) ticket.findViewById(R.id.ticket_root)).getChildAt(0);
  }

  private void startPreview() throws Exception {
    preview.startPreview();
    // Joining startThread and then idling the main looper waits both for the camera work and for
    // anything it posted to the main thread.
    preview.startThread.join();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void theGameScreenRunsTheDownloadedGame() throws Exception {
    openGame(false);
    // The downloaded game for ticket 1678 is stored as game1678.rpk under StoragePaths.baseDir.
    assertEquals(StoragePaths.baseDir + "game1678.rpk", Runtime.rpkPath);
    assertEquals("SNS", Runtime.gameData.getString("serviceApp"));
    assertTrue(RuntimeActivity.isRunning());
    int[] window = LauncherState.getInstance().getWindowSize();
    assertEquals(game.getResources().getDisplayMetrics().widthPixels, window[0]);
  }

  @Test
  public void cameraPreviewIsSizedForTheWindowAndCentredInItsBounds() throws Exception {
    openGame(false);
    preview.setBounds(10, 20, 400, 300);
    startPreview();
    // Each start adds one result code, and 0 means the preview started.
    assertEquals(Arrays.asList(0), Runtime.previewResults);
    int[] window = LauncherState.getInstance().getWindowSize();
    Camera.Parameters parameters = preview.camera.getParameters();
    // In portrait the window's width and height are swapped before the best preview size is
    // picked.
    int w = preview.isPortrait() ? window[1] : window[0];
    int h = preview.isPortrait() ? window[0] : window[1];
    android.graphics.Point best = CameraPreview.getBestSize(parameters.getSupportedPreviewSizes(), w, h);
    assertEquals(best.x, preview.previewWidth);
    assertEquals(best.y, preview.previewHeight);
    assertEquals(best.x, parameters.getPreviewSize().width);

    // The preview is fitted inside the 400x300 bounds and centred. A landscape 640x480 size gives
    // 400x300 at (10,20). In portrait it is treated as 480x640, so the height is 300, the width is
    // 225, x = 10 + 175/2 = 97 with integer division, and y = 20.
    AbsoluteLayout.LayoutParams placed = (AbsoluteLayout.LayoutParams) preview.getLayoutParams();
    int mpw = preview.isPortrait() ? best.y : best.x;
    int mph = preview.isPortrait() ? best.x : best.y;
    assertTrue(placed.width <= 400 && placed.height <= 300);
    assertTrue(placed.width == 400 || placed.height == 300);
    // The aspect ratio is checked to within one pixel to allow for rounding.
    assertEquals(mpw * placed.height / (double) mph, placed.width, 1.0);
    assertEquals(10 + (400 - placed.width) / 2, placed.x);
    assertEquals(20 + (300 - placed.height) / 2, placed.y);
  }

  @Test
  public void cameraErrorPaths() throws Exception {
    openGame(false);
    // Before any preview there is no camera, so takePicture returns -1.
    assertEquals(-1, preview.takePicture("/tmp/none.jpg"));

    CameraFaultShadow.refuseOpen = true;
    startPreview();
    assertEquals(null, preview.camera);
    CameraFaultShadow.refuseOpen = false;
    startPreview();
    assertEquals(0, preview.takePicture(StoragePaths.baseDir + "a.jpg"));
    // A second picture asked for while the first is still in progress is refused with -1.
    assertEquals(-1, preview.takePicture(StoragePaths.baseDir + "b.jpg"));

    // A step after the camera opened throws: the camera is released and a picture can be asked again.
    CameraFaultShadow.emptySizes = true;
    startPreview();
    assertEquals(null, preview.camera);
    assertFalse(preview.takingPicture);
    CameraFaultShadow.emptySizes = false;

    // With no preview sizes the start fails with -2 rather than -1.
    CameraFaultShadow.noSizes = true;
    startPreview();
    // The results come in order: refused open -1, normal start 0, empty sizes -1 and no sizes -2.
    // The early takePicture adds nothing to this list.
    assertEquals(Arrays.asList(-1, 0, -1, -2), Runtime.previewResults);
    assertEquals(null, preview.camera);
  }

  @Test
  public void photoIsSavedRotatedAndTheCameraReleased() throws Exception {
    openGame(false);
    startPreview();
    Camera camera = preview.camera;
    String path = StoragePaths.baseDir + "photos/shot/1.jpg";
    assertEquals(0, preview.takePicture(path));
    ShadowCamera shadowCamera = Shadow.extract(camera);
    // takePicture only asks for autofocus; the shot itself comes through the callbacks below.
    assertTrue(shadowCamera.hasRequestedAutoFocus());

    // The camera delivers a 64x48 JPEG once focus ends.
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
    // Feeding the JPEG straight to the picture callback simulates the camera's reply.
    preview.pictureCallback.onPictureTaken(jpeg.toByteArray(), camera);
    assertEquals(1, Runtime.shots);
    assertFalse(preview.takingPicture);
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, bounds);
    assertTrue(new File(path).length() > 0);
    // In portrait the saved photo is rotated, so a 64x48 capture is stored 48 pixels wide.
    assertEquals(preview.isPortrait() ? 48 : 64, bounds.outWidth);

    assertEquals(0, preview.takePicture(path));
    // A successful focus callback takes the second picture, which raises shots to 2.
    shadowCamera.invokeAutoFocusCallback(true, camera);
    assertEquals(2, Runtime.shots);

    // Facing 2 returns -2 and leaves the camera on id 0, while facing 1 returns 0 and switches to
    // id 1.
    assertEquals(-2, preview.changeFacing(2));
    assertEquals(0, preview.cameraId);
    assertEquals(0, preview.changeFacing(1));
    assertEquals(1, preview.cameraId);

    preview.stopPreview();
    // stopThread is joined so that the release has happened before the checks; the camera opened
    // first is released and the field is cleared.
    preview.stopThread.join();
    assertTrue(shadowCamera.isReleased());
    assertEquals(null, preview.camera);
  }

  @Test
  public void settingsDialogsSaveTheUserSettings() throws Exception {
    openGame(false);
    game.settingsDialogs.showVolumeDialog();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    SeekBar bar = (SeekBar) dialog.findViewById(ViewIds.volume_seek_bar);
    TextView label = (TextView) dialog.findViewById(ViewIds.volume_value_text);
    // The volume starts at 100, and moving the bar updates the label text at once.
    assertEquals(100, bar.getProgress());
    bar.setProgress(40);
    assertEquals("40", label.getText().toString());
    ((CheckBox) dialog.findViewById(ViewIds.volume_check_box)).setChecked(true);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();

    game.settingsDialogs.showToggleDialog();
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((ToggleButton) dialog.findViewById(ViewIds.toggle_button)).setChecked(true);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();

    // Re-reading UserSettings from the application context shows that the dialog choices were
    // saved, not just held in the dialogs.
    UserSettings.getInstance().init(game.getApplicationContext());
    assertEquals(40, UserSettings.getInstance().getVolume());
    assertTrue(UserSettings.getInstance().isVolumeOptionEnabled());
    assertTrue(UserSettings.getInstance().isToggleEnabled());
  }

  @Test
  public void aTrialEndsTheGameAndShowsTheLogin() throws Exception {
    // trial_seconds is 2 here, which is well within the roughly 4-second wait in endsAtTheLimit.
    System.setProperty("ticket.trial_seconds", "2");
    openGame(true);
    TimeLimitTimer timer = TrialTimeManager.getInstance().limitTimer;
    // The TimeLimitTimer's private timer field is read by reflection to see whether it gets
    // replaced.
    Field ticks = TimeLimitTimer.class.getDeclaredField("timer");
    ticks.setAccessible(true);
    Object firstTicks = ticks.get(timer);
    // Starting the trial again keeps the same TimeLimitTimer instead of making a new one.
    TrialTimeManager.getInstance().startTrial(60);
    assertEquals(timer, TrialTimeManager.getInstance().limitTimer);

    // A clock-change broadcast makes the TimeLimitTimer replace its inner timer.
    game.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
    ShadowLooper.idleMainLooper();
    assertNotSame(firstTicks, ticks.get(timer));

    endsAtTheLimit();
    // The count ends at 2, the number of trial seconds set above.
    assertEquals(2, timer.count);

    // The ticket screen receives RESULT_TRIAL_EXPIRED, using the intent it started for result when
    // there is one, and then loads the login page.
    shadowOf(ticket).receiveResult(shadowOf(ticket).peekNextStartedActivityForResult() == null
        ? new Intent(ticket, RuntimeActivity.class) : shadowOf(ticket).peekNextStartedActivityForResult().intent,
        RuntimeActivity.RESULT_TRIAL_EXPIRED, null);
    PostingWebViewShadow view = Shadow.extract(ticketView());
    assertEquals("http://127.0.0.1:18678/ticket/login.html", view.getLastLoadedUrl());
  }

  /** Waits until the trial's limit ends the game screen. */
  private void endsAtTheLimit() throws Exception {
    // This polls up to 80 times at 50 ms, about 4 seconds, idling the looper each time so that
    // posted timer work runs.
    for (int i = 0; i < 80 && !game.isFinishing(); i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    assertTrue(game.isFinishing());
    assertEquals(RuntimeActivity.RESULT_TRIAL_EXPIRED, shadowOf(game).getResultCode());
  }

  @Test
  public void everyStartOfTrialDataEndsAtTheLimitAndFullDataHasNone() throws Exception {
    // With a 1-second limit, two retrials and a launch through a new ticket screen each end at the
    // limit, while a full download carries no trial_seconds and leaves no limit timer.
    System.setProperty("ticket.trial_seconds", "1");
    openGame(true);
    endsAtTheLimit();
    gameController.destroy();
    openGame(true);
    endsAtTheLimit();
    gameController.destroy();

    // A new TicketActivity is built, so ticket_launchGame is called on a new ticket page.
    ticket = Robolectric.buildActivity(TicketActivity.class).setup().get();
    openGame("ticket_launchGame");
    endsAtTheLimit();
    gameController.destroy();

    openGame(false);
    assertEquals(0, game.getIntent().getIntExtra("trial_seconds", 0));
    // With no limitTimer, the full game runs without a time limit.
    assertEquals(null, TrialTimeManager.getInstance().limitTimer);
  }
}
