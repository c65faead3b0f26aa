/*
 * Reports installs of apps whose ads were clicked, using the same per-zone click database the
 * activity writes. onHandleIntent opens the database for the zone in the Intent and lists the
 * installed apps. It then runs updateClickStatus and sendConversions in that order. The first step
 * removes old rows and moves rows of now-installed apps from status 1 to 2. The second sends a GET
 * request for each status-2 row and deletes the row on HTTP 200. Both steps read the database
 * through a static field.
 */
package jp.ralravex.moreapps;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class MoreAppsIntentService extends IntentService {
	public MoreAppsIntentService() {
		super("MoreAppsIntentService");
	}

	public MoreAppsIntentService(String name) {
		super(name);
	}

	private static int updateClickStatus(List installedApps) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String where = "clicklog < ?";
		// Rows whose clicklog is more than 60 days old are deleted. Timestamps in yyyy-MM-dd
		// HH:mm:ss form compare as text in time order.
		Date date = new Date(System.currentTimeMillis() - 60L * 24L * 60L * 60L * 1000L);
		String cond = sdf.format(date);
		String[] cond_arr = { cond };

		MoreAppsIntentService.database.delete(
				"clickstatus", where, cond_arr);
		Log.d("MOREAPPS", "CLICKLOG DELETED BEFORE: " + cond);
		where = "status = ?";
		String[] cond_status = { "1" };

		Cursor cursor = MoreAppsIntentService.database.query("clickstatus",
				null, where, cond_status, null, null, null);

		String rangeTime = sdf
				.format(new Date(System.currentTimeMillis() - 15L * 60L * 1000L));
		// For each status-1 row whose package is installed, type "1" moves straight to status 2.
		// Any other type first gets a timelog on the pass that finds the app installed. It moves
		// to status 2 on a later pass, once that timelog is more than 15 minutes old.
		if (cursor.moveToFirst()) {
			do {
				// Column indexes follow the CREATE TABLE order: 0 is id, 3 is type and 4 is
				// timelog.
				String id = cursor.getString(0);
				final String type = cursor.getString(3);
				final String timelog = cursor.getString(4);
				for (int i = 0; i < installedApps.size(); i++) {
					if (id.equals(((ApplicationInfo) installedApps.get(i)).packageName)) {
						if (type.equals("1")) {
							cond_arr = new String[] { id };
							ContentValues cv = new ContentValues();
							cv.put("status", 2);
							MoreAppsIntentService.database.update(
									"clickstatus", cv, "id = ?", cond_arr);
							continue;
						}
						if (timelog == null) {
							ContentValues cv = new ContentValues();
							date = new Date();
							cond_arr = new String[] { id };
							cv.put("timelog", sdf.format(date));
							MoreAppsIntentService.database.update(
									"clickstatus", cv, "id = ?", cond_arr);
							continue;
						}
						// A timelog at or after rangeTime was set within the last 15 minutes, so
						// the row waits.
						if (timelog.compareTo(rangeTime) >= 0) {
							continue;
						}
						cond_arr = new String[] { id };
						ContentValues cv = new ContentValues();
						cv.put("status", 2);
						MoreAppsIntentService.database.update(
								"clickstatus", cv, "id = ?", cond_arr);
					}
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return 1;
	}

	private void sendConversions() throws java.io.IOException {
		String where = "status=?";
		String[] whereArgs = { "2" };
		Cursor cursor = MoreAppsIntentService.database.query(
				"clickstatus", null, where, whereArgs, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				// Columns 0, 1, 5 and 6 are id, adid, clicklog and token.
				String packageName = cursor.getString(0);
				int adid = cursor.getInt(1);
				String clickDateTime = cursor.getString(5);
				String token = cursor.getString(6);

				StringBuffer sbUrl = new StringBuffer("https://ad.adnetwork.example/ping/moreapps");
				sbUrl.append("?adid=");
				sbUrl.append(adid);
				sbUrl.append("&zoneid=");
				sbUrl.append(zoneId);
				sbUrl.append("&u=");
				sbUrl.append(token);
				sbUrl.append("&click=");
				// clicklog contains a space and colons, so it is URL-encoded; the zone and token
				// are appended as they are.
				sbUrl.append(URLEncoder.encode(clickDateTime, "utf-8"));
				URL url = new URL(sbUrl.toString());
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				// Only a 200 response deletes the row; any other code leaves it at status 2 for
				// the next run. An IOException ends the loop for this run.
				if (conn.getResponseCode() == 200) {
					Log.d("MOREAPPS", "RPS OK: " + url.toString());
					final String[] cond_array = { packageName };
					MoreAppsIntentService.database.delete(
							"clickstatus", "id = ?", cond_array);
				}
				conn.disconnect();
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	private String zoneId;
	private ClickStatusDbHelper dbHelper;
	public static SQLiteDatabase database;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dbHelper != null)
			dbHelper.close();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		zoneId = intent.getStringExtra("MoreAppsZoneId");
		if ((zoneId == null) || "".equals(zoneId)) {
			return;
		}

		// The helper is reopened for each intent, because each intent may name a different zone's
		// file.
		if (dbHelper != null)
			dbHelper.close();
		dbHelper = new ClickStatusDbHelper(this, "moreapps_" + zoneId);
		database = dbHelper.getWritableDatabase();
		Log.d("MOREAPPS", "SERVICE START");

		final List installedApps = getPackageManager()
				.getInstalledApplications(PackageManager.GET_META_DATA);

		Log.d("MOREAPPS", "INSTALLED APPS: " + installedApps.size());

		Log.d("MOREAPPS", "CHECK_PING START");
		// An exception while updating ends the run before any conversion is sent.
		try {
			updateClickStatus(installedApps);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		Log.d("MOREAPPS", "CHECK_PING END");

		Log.d("MOREAPPS", "SEND_CV START");

		try {
			this.sendConversions();
		} catch (Exception e) {

			e.printStackTrace();
		}
		Log.d("MOREAPPS", "SEND_CV END");
		Log.d("MOREAPPS", "SERVICE END");
	}
}
