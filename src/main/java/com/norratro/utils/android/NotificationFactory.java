/*
 * Builds notifications on a shared builder that sets the alarm channel on Android 8 and later, a
 * reminder icon and auto-cancel. createNotification uses the app label as title and sets the text,
 * time and tap intent. createBannerNotification takes its own title and, for another app's banner,
 * adds an expanded text style.
 */
package com.norratro.utils.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * アラームの通知を作ります。
 */
public final class NotificationFactory {
	private static final String CHANNEL = "alarm";

	/** A plain notification with the app's name as title. */
	public static Notification createNotification(Context context, int id, String msg, long when, PendingIntent intent) {
		return builder(context).setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(msg).setWhen(when).setContentIntent(intent).build();
	}

	/** A banner; another app's banner shows its banner text expanded. */
	public static Notification createBannerNotification(Context context, String title, String msg, String banner,
			boolean isOtherApp, PendingIntent intent) {
		Notification.Builder builder = builder(context).setContentTitle(title).setContentText(msg).setContentIntent(intent);
		if (isOtherApp) {
			// The expanded view shows banner with msg as its summary. For this app's own banner,
			// only msg shows.
			builder.setStyle(new Notification.BigTextStyle().bigText(banner).setSummaryText(msg));
		}
		return builder.build();
	}

	private static Notification.Builder builder(Context context) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel whose id already exists does not add a second one, so doing this
			// on every build keeps the channel present.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Alarm", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		// Auto-cancel removes the notification when it is tapped.
		return builder.setSmallIcon(android.R.drawable.ic_popup_reminder).setAutoCancel(true);
	}
}
