/*
 * Starts TicketActivity against the StandInServer and prints the ticket view's last loaded URL and
 * user agent, the latest dialog, the next started activity and the requests the server received;
 * it asserts nothing.
 */
package com.norratro.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.norratro.stub.StandInServer;
import com.norratro.ticket.TicketActivity;
import com.norratro.vividruntime.game_ticket_1678.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start command (README): runs the launcher activity with the stand-in server and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebViewShadow.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start();
		TicketActivity activity = Robolectric.buildActivity(TicketActivity.class).setup().get();
		// Runs the tasks the activity posted while starting, so the first page load is recorded
		// before it is read.
		ShadowLooper.idleMainLooper();
		// The ticket WebView is taken to be the first child of ticket_root.
		WebView view = (WebView) ((FrameLayout) activity.findViewById(R.id.ticket_root)).getChildAt(0);
		PostingWebViewShadow shadow = Shadow.extract(view);
		System.out.println("== the ticket view shows: " + shadow.getLastLoadedUrl());
		System.out.println("   user agent: " + view.getSettings().getUserAgentString());
		// Both lookups give null when nothing was shown or started, and that is printed as none or
		// nothing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("== dialog: " + (dialog == null ? "none" : shadowOf(dialog).getMessage()));
		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("== started: " + (started == null ? "nothing" : started));
		System.out.println("== stand-in server got: " + server.requests());
	}
}
