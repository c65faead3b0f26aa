package com.norratro.utils;

/**
 * 難読化から除外するクラスの目印です。
 */
public interface noProguardInterface {
}
