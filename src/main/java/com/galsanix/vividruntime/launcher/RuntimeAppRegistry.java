/*
 * Lists the RuntimeApps folder afresh on each call, sorted by name. A count and later indexes
 * agree only while that folder's contents stay unchanged.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

/**
 * 端末に置かれたランタイムアプリの一覧です。外部ストレージの RuntimeApps の下のフォルダが1つのアプリです。
 */
final class RuntimeAppRegistry {

  private static String[] names() {
    String[] names = new File(Environment.getExternalStorageDirectory(), "RuntimeApps").list();
    // list() gives null when the folder is missing or unreadable, and that becomes an empty list.
    if (names == null) {
      return new String[0];
    }
    Arrays.sort(names);
    return names;
  }

  static int getCount(Context context) {
    return names().length;
  }

  static RuntimeAppInfo get(Context context, int index) {
    return new RuntimeAppInfo(names()[index]);
  }
}
