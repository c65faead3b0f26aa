package com.norratro.utils;

/**
 * アプリの画面で使う WebViewClient の基底クラスです。
 */
public class BaseWebViewClient extends WebViewClientBase {
}
