/*
 * Two states, active and inactive, for whether the browser has been launched.
 */
package jp.privavio.tracking.sp.android.code;

/**
 * ブラウザ起動の状態です。
 */
public enum BrowserStatus {
	active,
	inactive;
}
