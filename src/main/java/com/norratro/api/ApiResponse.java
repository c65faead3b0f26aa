/*
 * Concrete ApiResult subtype that the purchase screens' request calls answer with.
 */
package com.norratro.api;

/**
 * 購入APIの応答です。
 */
public final class ApiResponse extends ApiResult {
	ApiResponse(String apiName, ResponseData payload) {
		super(apiName, payload);
	}
}
