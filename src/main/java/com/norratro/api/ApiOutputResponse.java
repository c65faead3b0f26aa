/*
 * Concrete ApiResult subtype whose constructor only passes name and body up.
 */
package com.norratro.api;

/**
 * 出力データを返す購入APIの応答です。
 */
public final class ApiOutputResponse extends ApiResult {
	ApiOutputResponse(String apiName, ResponseData payload) {
		super(apiName, payload);
	}
}
