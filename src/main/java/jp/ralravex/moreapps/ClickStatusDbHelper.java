/*
 * Opens a SQLite file named by the caller and creates its clickstatus table. Rows are keyed by a
 * unique text id and hold an ad id, status, type, two timestamps and a token.
 */
package jp.ralravex.moreapps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ClickStatusDbHelper extends SQLiteOpenHelper {
	private static final int DB_VERSION = 1;
	private static final String DB_SQL = "CREATE TABLE [clickstatus] ([id] TEXT NOT NULL UNIQUE,[adid] INTEGER NOT NULL,[status] INTEGER NOT NULL DEFAULT '0',[type] INTEGER NOT NULL DEFAULT '0',[timelog] DATE NULL,[clicklog] DATE NOT NULL,[token] TEXT NOT NULL,PRIMARY KEY(id));";

	public ClickStatusDbHelper(Context context, String filename) {
		super(context, filename, null, DB_VERSION);
	}

	public final void onCreate(SQLiteDatabase database) {
		database.execSQL(DB_SQL);
	}

	public final void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// Any version change drops the table, losing all recorded clicks, and then recreates it
		// empty.
		database.execSQL("DROP TABLE IF EXISTS clickstatus");
		database.execSQL(DB_SQL);
	}
}
