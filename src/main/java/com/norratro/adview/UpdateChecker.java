/*
 * Declares integer queries for status, update state and version checks, taking and returning plain
 * ints.
 */
package com.norratro.adview;

/**
 * 広告ビューの状態とバージョンの確認です。
 */
public interface UpdateChecker {
    int getStatus();

    int getUpdateState(int i);

    int checkVersion(int i);

    int compareVersions(int i, int j);

    int checkVersions(int[] versions);
}
