/*
 * Handles the dialog button that opens the store page for the activity's own package in a new
 * task, cleared above Gingerbread MR1, and then finishes the activity.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.norratro.core.AppConfig;

final class StoreOpenListener implements DialogInterface.OnClickListener {
  final UpdateChecker updateChecker;
  final Activity activity;
  
  StoreOpenListener(UpdateChecker updateChecker, Activity activity) {
    this.updateChecker = updateChecker;
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, final int which) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getInstance().getStoreUrlPrefix() + activity.getPackageName()));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
    activity.startActivity(intent);
    // Finishing here closes the activity that showed the update dialog, so returning from the
    // store does not resume it.
    activity.finish();
  }
}
