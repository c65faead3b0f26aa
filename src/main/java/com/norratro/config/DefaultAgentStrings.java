/*
 * Holds a user-agent template with %NAME% tokens to be replaced, and a fixed fallback string that
 * has none.
 */
package com.norratro.config;

/**
 * ユーザーエージェントの雛形です。%...% は ServiceHelper が埋めます。
 */
public final class DefaultAgentStrings {
	public static final String userAgentTemplate =
		"Mozilla/5.0 (Linux; Android) VividRuntime/%VERSION_NAME% (%APPID%; %VERSION_CODE%; %GAME_VERSION_CODE%; %SERVICE_ID%; %HASH_IMEI%; %HASH_IMSI%)";
	public static final String fallbackUserAgent = "Mozilla/5.0 (Linux; Android) VividRuntime";
}
