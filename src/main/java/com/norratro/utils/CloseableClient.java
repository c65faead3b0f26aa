package com.norratro.utils;

/**
 * ページの指示で閉じられる WebViewClient です。
 */
public interface CloseableClient {
	void close();
}
