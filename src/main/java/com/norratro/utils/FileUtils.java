package com.norratro.utils;

import java.io.File;

/**
 * ファイル操作です。
 */
public final class FileUtils {

	/** Deletes a file, or a folder with all it holds. */
	public static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}
}
