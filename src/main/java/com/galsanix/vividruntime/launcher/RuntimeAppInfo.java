/*
 * Holds the folder name of one runtime app, set once when created.
 */
package com.galsanix.vividruntime.launcher;

/**
 * ランタイムアプリ1件です。name はそのフォルダ名です。
 */
final class RuntimeAppInfo {
  final String name;

  RuntimeAppInfo(String name) {
    this.name = name;
  }
}
