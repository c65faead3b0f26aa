/*
 * Checks the splash TicketActivity shows at start by advancing the main looper's clock with
 * idleFor and watching for the first logo to leave ticket_root, after which its lookup returns
 * null. The ja qualifier makes the consent text show. counted swaps in a listener that adds to
 * finished, which shows how many times the splash ends.
 */
package com.norratro.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.norratro.stub.StandInServer;
import com.norratro.sns.GameMenuSplashFinishListener;
import com.norratro.vividruntime.game_ticket_1678.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
  /**
   * JUnit builds a new instance for each test, so the count starts at zero in each.
   */
  private int finished;

  @Before
  public void setUp() throws Exception {
    StandInServer.start();
  }

  private TicketActivity start(Intent intent) {
    return Robolectric.buildActivity(TicketActivity.class, intent).setup().get();
  }

  private void wait(int millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private View splash(TicketActivity ticket) {
    return ticket.findViewById(R.id.ticket_root).findViewById(R.id.ggee_game_menu_image_splash_logo1);
  }

  /** Counts the finishes of the splash instead of the screen's own listener. */
  private TicketActivity counted(Intent intent) {
    TicketActivity ticket = start(intent);
    ticket.splash.setFinishListener(new GameMenuSplashFinishListener() {
      public void onSplashFinishStart() {
      }

      public void onSplashFinished() {
        finished++;
      }
    });
    return ticket;
  }

  private void touch(TicketActivity ticket) {
    long now = SystemClock.uptimeMillis();
    ticket.splash.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
  }

  @Test
  @Config(qualifiers = "ja")
  public void theSplashShowsItsLogosAndConsentAndEndsByItselfOnce() {
    TicketActivity ticket = start(null);
    assertEquals(View.VISIBLE, splash(ticket).getVisibility());
    assertEquals(View.VISIBLE, ticket.findViewById(R.id.ggee_game_menu_image_splash_logo2).getVisibility());
    wait(1500);
    assertEquals(View.VISIBLE, ticket.findViewById(R.id.ggee_game_menu_text_splash1).getVisibility());
    // By 6.5 s the splash has ended by itself and its first logo is gone from ticket_root.
    wait(5000);
    assertNull(splash(ticket));

    counted(null);
    wait(6000);
    // Six seconds with no touch give exactly one onSplashFinished.
    assertEquals(1, finished);
  }

  @Test
  public void withoutConsentTheTextStaysHidden() {
    TicketActivity ticket = start(null);
    wait(2000);
    assertNull(splash(ticket));
    // Without the ja qualifier the splash is gone within 2 s and the consent text is still
    // INVISIBLE.
    assertEquals(View.INVISIBLE, ticket.splash.findViewById(R.id.ggee_game_menu_text_splash1).getVisibility());
  }

  @Test
  @Config(qualifiers = "ja")
  public void aTouchEndsItEarlyAndADirectStartAfterItsWait() {
    TicketActivity ticket = start(null);
    wait(700);
    touch(ticket);
    wait(300);
    assertNull(splash(ticket));
    TicketActivity touched = counted(null);
    wait(700);
    touch(touched);
    // The touch at 700 ms and the timer that would follow still add up to a single finish.
    wait(6000);
    assertEquals(1, finished);

    TicketActivity direct = start(new Intent().putExtra("playtype", "direct"));
    wait(700);
    touch(direct);
    wait(300);
    // For playtype=direct a touch at 700 ms does not end the splash; it is gone only by 2.5 s.
    assertNotNull(splash(direct));
    wait(1500);
    assertNull(splash(direct));
  }
}
