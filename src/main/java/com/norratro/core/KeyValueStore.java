package com.norratro.core;

/**
 * サーバURLなどの共有値です。
 */
public final class KeyValueStore {
	private static final KeyValueStore instance = new KeyValueStore();

	public static KeyValueStore getInstance() {
		return instance;
	}

	/**
	 * @param index 1 = REST base, 2 = web base; each ends in "/"
	 */
	public String getServerUrl(int index) {
		return AppConfig.get(index == 1 ? "server.rest" : "server.web");
	}

	/** 0 opens the "more apps" wall, another value the ad wall. */
	public int getStatus() {
		return Integer.parseInt(AppConfig.get("server.status"));
	}
}
