/*
 * Robolectric tests for alarm broadcasts. Each alarm intent is broadcast to the app, which leads
 * to AlarmReceiverService being started while a wake lock is held. The service then either posts a
 * notification or opens AlarmActivity. fire checks that hand-off and the wake lock's release, and
 * the tests inspect the notifications' tap intents, the alarm_global_ids preferences that decide
 * whether another app's banner is posted, an analytics screen hit and the dialog screen.
 */
package com.norratro.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
  private Application app;
  private NotificationManager notifications;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The service keeps its wake lock in a static field; clearing it here stops one test's lock
    // from being seen by the next.
    AlarmReceiverService.wakeLock = null;
  }

  /** The alarm fires its broadcast; the system then runs the service it was handed to. */
  private void fire(Intent alarm) throws InterruptedException {
    // setPackage limits the broadcast to this app's own receivers.
    app.sendBroadcast(alarm.setPackage(app.getPackageName()));
    ShadowLooper.idleMainLooper();
    Intent handedOn = shadowOf(app).getNextStartedService();
    assertEquals(AlarmReceiverService.class.getName(), handedOn.getComponent().getClassName());
    // The lock must be held between the broadcast and the service's work, and released once the
    // service has handled the intent and been destroyed.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    Robolectric.buildIntentService(AlarmReceiverService.class, handedOn).create().handleIntent().destroy();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    // The destroyed service's worker thread ends.
    for (Thread worker : Thread.getAllStackTraces().keySet()) {
      if (worker.getName().equals("IntentService[]")) {
        // Joining for up to two seconds means a worker thread still running after destroy fails
        // the test instead of carrying into later tests.
        worker.join(2000);
        assertFalse(worker.isAlive());
      }
    }
  }

  /**
   * Builds a notification alarm with a fixed message, the given notification id and app id. Tests
   * add an ltype or banner extra to choose the kind of notification.
   */
  private Intent notification(String appId, int id) {
    return new Intent("intent.action.notification").putExtra("msg", "Your stamina is full").putExtra("id", id)
        .putExtra("appid", appId);
  }

  @Test
  public void aNotificationOpensTheMainActivityToPlay() throws Exception {
    // With ltype 1, the notification posted under id 5 opens TicketActivity for the same app id in
    // direct play mode.
    fire(notification("1678", 5).putExtra("ltype", 1));
    Notification posted = shadowOf(notifications).getNotification(5);
    assertEquals("Your stamina is full", shadowOf(posted).getContentText());
    Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
    assertEquals("com.norratro.ticket.TicketActivity", tap.getComponent().getClassName());
    assertEquals("1678", tap.getStringExtra("appid"));
    assertEquals("direct", tap.getStringExtra("playtype"));
  }

  @Test
  public void bannersOpenTheGameOrTheWebGameOfAnotherApp() throws Exception {
    // A banner for the app's own id 1678 opens TicketActivity.
    fire(notification("1678", 6).putExtra("banner", "Event!").putExtra("title", "News"));
    Intent own = shadowOf(shadowOf(notifications).getNotification(6).contentIntent).getSavedIntent();
    assertEquals("com.norratro.ticket.TicketActivity", own.getComponent().getClassName());

    // Mapping id 7 to 1678 in alarm_global_ids lets a banner of app 2001 be posted. It opens
    // TrialActivity with the alarm flag and logs the screen name appid/alarm_banner/id, here
    // 2001/alarm_banner/7.
    app.getSharedPreferences("alarm_global_ids", Context.MODE_PRIVATE).edit().putString("7", "1678").commit();
    Tracker ga = GoogleAnalytics.getInstance(app).getTracker("UA-1678-1");
    // Clearing earlier hits leaves the banner's hit as the last one.
    ga.clearHits();
    fire(notification("2001", 7).putExtra("banner", "Event!").putExtra("title", "News"));
    Intent other = shadowOf(shadowOf(notifications).getNotification(7).contentIntent).getSavedIntent();
    assertEquals("com.norratro.webgame.TrialActivity", other.getComponent().getClassName());
    assertEquals("2001", other.getStringExtra("appid"));
    assertTrue(other.getBooleanExtra("alarm", false));
    List<Map<String, String>> hits = ga.getHits();
    assertEquals("2001/alarm_banner/7", hits.get(hits.size() - 1).get(Fields.SCREEN_NAME));
    // A second banner of another app keeps the first one's tap working.
    app.getSharedPreferences("alarm_global_ids", Context.MODE_PRIVATE).edit().putString("9", "1678").commit();
    fire(notification("2002", 9).putExtra("banner", "Sale!").putExtra("title", "News"));
    // Posting banner 9 must leave banner 7's PendingIntent uncanceled, and banner 9 must carry its
    // own app id 2002.
    assertFalse(shadowOf(shadowOf(notifications).getNotification(7).contentIntent).isCanceled());
    assertEquals("2002", shadowOf(shadowOf(notifications).getNotification(9).contentIntent).getSavedIntent().getStringExtra("appid"));

    fire(notification("3003", 8).putExtra("banner", "Event!").putExtra("title", "News"));
    // Id 8 has no entry in alarm_global_ids, so app 3003's banner is not posted.
    assertNull(shadowOf(notifications).getNotification(8));
  }

  @Test
  public void aDialogAlarmOpensTheAlarmScreen() throws Exception {
    // A dialog alarm starts AlarmActivity, which shows the title and message in an alert; its
    // positive button finishes the screen.
    fire(new Intent("intent.action.dialog").putExtra("title", "Reminder").putExtra("msg", "Come back!"));
    Intent dialog = shadowOf(app).getNextStartedActivity();
    assertEquals(AlarmActivity.class.getName(), dialog.getComponent().getClassName());
    AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, dialog).setup().get();
    AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Reminder", shadowOf(shown).getTitle());
    assertEquals("Come back!", shadowOf(shown).getMessage());
    shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(screen.isFinishing());
  }
}
