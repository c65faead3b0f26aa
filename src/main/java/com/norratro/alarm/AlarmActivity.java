/*
 * Shows one non-cancelable dialog with the "title" and "msg" extras of the intent that started it.
 * Its OK button finishes the activity.
 */
package com.norratro.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.norratro.utils.android.DialogHelper;

/**
 * アラームのダイアログ表示です(title、msg の extra)。
 */
public class AlarmActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Runs before this activity's own settings, so the title, message, button and cancelable
        // flag set below replace any the helper set.
        DialogHelper.setup(builder);
        builder.setCancelable(false);
        builder.setTitle(getIntent().getStringExtra("title"));
        builder.setMessage(getIntent().getStringExtra("msg"));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }
}
