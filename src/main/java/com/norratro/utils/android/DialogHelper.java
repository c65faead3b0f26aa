package com.norratro.utils.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * ダイアログの共通設定です。
 */
public final class DialogHelper {

	/** Dialogs close with the back key; a caller that wants one kept open says so after this. */
	public static void setup(AlertDialog.Builder builder) {
		builder.setCancelable(true);
	}

	/** Posts an OK/Cancel dialog with the message to the handler's thread. */
	public static void showConfirm(Handler handler, final Context context, final int messageId,
			final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener) {
		handler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				setup(builder);
				builder.setMessage(messageId);
				builder.setPositiveButton(android.R.string.ok, okListener);
				builder.setNegativeButton(android.R.string.cancel, cancelListener);
				builder.show();
			}
		});
	}
}
