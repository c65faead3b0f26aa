/*
 * Uses the store's main expansion file as the game data. It waits up to 20 seconds for a licence
 * answer and rejects any answer other than the two licensed ones. It then looks for
 * main.<versionCode>.<package>.obb under the Android/obb/<package> folder of external storage and
 * reports that file to the callback as fully downloaded.
 */
package com.norratro.ticket.rpkdata;

import android.content.Context;
import android.os.Environment;

import com.galsanix.vividruntime.launcher.DownloadCallback;
import com.galsanix.vividruntime.license.LicenseKeyProvider;
import com.google.android.vending.a.i;
import com.google.android.vending.a.l;
import com.norratro.utils.android.Logger2;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ストア配信の拡張ファイル(.obb)をゲームデータ本体として使います。先にライセンスを確認します。
 */
public class ExpansionFile {

  public ExpansionFile() {
  }

  /**
   * Checks the licence, then takes the main expansion file that the store placed for this version
   * as the body. A refused licence ends in error 2101760 + the licence answer.
   */
  public void downloadBody(Context context, DownloadCallback callback) throws Exception {
    // The one-element array and the latch let the result callback, which may run on another
    // thread, hand its answer back here.
    final int[] answer = {l.NO_ANSWER};
    final CountDownLatch done = new CountDownLatch(1);
    new i(context, new LicenseKeyProvider().getPublicKey()).a(new l.Result() {
      public void a(int result) {
        answer[0] = result;
        done.countDown();
      }
    });
    // On a timeout, await simply returns and answer[0] keeps its starting value, which the check
    // below then judges.
    done.await(20, TimeUnit.SECONDS);
    if (answer[0] != l.LICENSED && answer[0] != l.LICENSED_OLD_KEY) {
      Logger2.error("licence refused:" + answer[0]);
      callback.setError(2101760 + answer[0]);
      return;
    }
    int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName() + "/main."
        + versionCode + "." + context.getPackageName() + ".obb");
    if (!obb.isFile()) {
      callback.setError(2101760);
      return;
    }
    callback.setFilePath(obb.getAbsolutePath());
    // Size and downloaded amount are both the file length, so the body counts as wholly present
    // before the status is set.
    callback.setSize((int) obb.length());
    callback.setDownloaded((int) obb.length());
    callback.setStatus(2);
  }
}
