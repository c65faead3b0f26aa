/*
 * Always returns the constant "about:blank"; nothing is read or stored.
 */
package com.norratro.core;

/**
 * バンドルされたエラーページを表示するときの履歴URLです。
 */
public final class ErrorPageData {
	public static String get() {
		return "about:blank";
	}
}
