package com.norratro.core;

/**
 * 保存先のパスです。
 */
public final class StoragePaths {
	/** The app's data folder, ending in "/"; set once at start. */
	public static String baseDir = "";
}
