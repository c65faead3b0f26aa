/*
 * Looks up indexed settings in AppConfig under config.current.N and config.stored.N, so a system
 * property overrides the file and an absent key reads "".
 */
package com.norratro.config;

import com.norratro.core.AppConfig;

/**
 * 設定値の現在値と保存値です。どちらも null にはなりません。
 */
public final class Settings {
	private static final Settings instance = new Settings();

	public static Settings getInstance() {
		return instance;
	}

	public String getCurrentValue(int index) {
		return AppConfig.get("config.current." + index);
	}

	public String getStoredValue(int index) {
		return AppConfig.get("config.stored." + index);
	}
}
