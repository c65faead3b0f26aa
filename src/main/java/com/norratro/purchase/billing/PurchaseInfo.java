/*
 * Holds the mutable parameters of one purchase, with every accessor synchronized on the instance
 * so each single read or write from different threads sees a consistent value; a sequence of calls
 * is not atomic as a whole. DeveloperPayload reads eight of its values to build a payload, and
 * PaymentProcessor reads the flags and writes the payment ID. Four setters reject empty strings,
 * and the coin ID converts to and from a code with a gcoin_ prefix.
 */
package com.norratro.purchase.billing;

final class PurchaseInfo {

	private String appId = "";
	private String accessToken = "";
	/**
	 * Zero until set, so getCoinCode yields "gcoin_0" before then.
	 */
	private int coinId = 0;
	private String settlementType = "";
	private String itemCode = "";
	private boolean chargeCoinOnly = false;
	private boolean socialGame = false;

	private String itemCoinQuantity = "";
	private String coinQuantity = "";
	private int itemId = 0;
	private String paymentId = "";

	/**
	 * Unlike the other strings it starts as null, and StringBuffer.append writes a null String as
	 * the text null inside a DeveloperPayload.
	 */
	private String appKey;
	private String sessionKey = "";
	/**
	 * An empty string means no record; isInitialized tests only its length.
	 */
	private String purchases = "";

	/**
	 * PurchaseStorage が残した購入(Web購入で残高が更新されたという記録)を設定します.
	 *
	 * @param purchases 購入の記録、なければ ""
	 */
	final synchronized void setPurchases(String purchases) {
		this.purchases = purchases;
	}

	/**
	 * Web購入で残高が更新済みかどうかを返します. 更新済みならリカバリーは残高を通知しません.
	 *
	 * @return 更新済みなら true
	 */
	final synchronized boolean isInitialized() {
		return purchases.length() != 0;
	}

	/**
	 * AppIdを取得します.
	 *
	 * @return AppId
	 */
	final synchronized String getAppId() {
		return appId;
	}

	/**
	 * CoinIDを設定します.
	 *
	 * @param coinId coinId
	 */
	final synchronized void setCoinId(int coinId) {
		this.coinId = coinId;
	}

	/**
	 * AppIdを設定します.
	 *
	 * @param appId AppId
	 */
	final synchronized void setAppId(String appId) {
		// Empty input throws IllegalArgumentException, and a null argument fails too, with
		// NullPointerException from length(). The same check guards access token, settlement type
		// and item code.
		if (appId.length() == 0) {
			throw new IllegalArgumentException();
		}
		this.appId = appId;
	}

	/**
	 * ChargeCoinOnlyを設定します.
	 *
	 * @param chargeCoinOnly ChargeCoinOnly
	 */
	final synchronized void setChargeCoinOnly(boolean chargeCoinOnly) {
		this.chargeCoinOnly = chargeCoinOnly;
	}

	/**
	 * AccessTokenを取得します.
	 *
	 * @return AccessToken
	 */
	final synchronized String getAccessToken() {
		return accessToken;
	}

	/**
	 * ItemIdを設定します.
	 *
	 * @param itemId itemId
	 */
	final synchronized void setItemId(int itemId) {
		this.itemId = itemId;
	}

	/**
	 * AccessTokenを設定します.
	 *
	 * @param accessToken AccessToken
	 */
	final synchronized void setAccessToken(String accessToken) {
		if (accessToken.length() == 0) {
			throw new IllegalArgumentException();
		}
		this.accessToken = accessToken;
	}

	/**
	 * SocialGameを設定します.
	 *
	 * @param socialGame SocialGame
	 */
	final synchronized void setSocialGame(boolean socialGame) {
		this.socialGame = socialGame;
	}

	/**
	 * CoinIDを取得します.
	 *
	 * @return CoinID,
	 */
	final synchronized int getCoinId() {
		return coinId;
	}

	/**
	 * Skips the prefix length and parses the rest as a decimal int: "gcoin_42" gives 42, while a
	 * non-numeric rest throws NumberFormatException.
	 */
	final synchronized void parseCoinId(String coinCode) {
		// XXX coinCodeが"gcoin_"から始まっている状態でしか対応していない
		coinId = Integer.parseInt(coinCode.substring("gcoin_".length()));
	}

	/**
	 * CoinCodeを取得します.
	 *
	 * @return CoinCode
	 */
	final synchronized String getCoinCode() {
		// Inverse of parseCoinId: coin ID 42 gives "gcoin_42", which parses back to 42.
		return "gcoin_" + Integer.toString(coinId);
	}

	/**
	 * SettlementTypeを設定します.
	 *
	 * @param settlementType SettlementType
	 */
	final synchronized void setSettlementType(String settlementType) {
		if (settlementType.length() == 0) {
			throw new IllegalArgumentException();
		}
		this.settlementType = settlementType;
	}

	/**
	 * ItemCodeを取得します.
	 *
	 * @return ItemCode
	 */
	final synchronized String getItemCode() {
		return itemCode;
	}

	/**
	 * ItemCodeを設定します.
	 *
	 * @param itemCode ItemCode
	 */
	final synchronized void setItemCode(String itemCode) {
		if (itemCode.length() == 0) {
			throw new IllegalArgumentException();
		}
		this.itemCode = itemCode;
	}

	/**
	 * SettlementTypeを取得します.
	 *
	 * @return SettlementType
	 */
	final synchronized String getSettlementType() {
		return settlementType;
	}

	/**
	 * ItemCoinQuantityを設定します.
	 *
	 * @param itemCoinQuantity ItemCoinQuantity
	 */
	final synchronized void setItemCoinQuantity(String itemCoinQuantity) {
		// No getter exists for either quantity; within this class they are read only by toString.
		this.itemCoinQuantity = itemCoinQuantity;
	}

	/**
	 * CoinQuantityを設定します.
	 *
	 * @param coinQuantity CoinQuantity
	 */
	final synchronized void setCoinQuantity(String coinQuantity) {
		this.coinQuantity = coinQuantity;
	}

	/**
	 * ChargeCoinOnlyを取得します.
	 *
	 * @return ChargeCoinOnly
	 */
	final synchronized boolean isChargeCoinOnly() {
		return chargeCoinOnly;
	}

	/**
	 * paymentIdを設定します.
	 *
	 * @param paymentId paymentId
	 */
	final synchronized void setPaymentId(String paymentId) {
		// No emptiness check here, because PaymentProcessor clears the ID by passing an empty
		// string.
		this.paymentId = paymentId;
	}

	/**
	 * isSocialGameを取得します.
	 *
	 * @return isSocialGame
	 */
	final synchronized boolean isSocialGame() {
		return socialGame;
	}

	/**
	 * paymentIdを取得します.
	 *
	 * @return paymentId
	 */
	final synchronized String getPaymentId() {
		return paymentId;
	}

	/**
	 * AppKeyを設定します.
	 *
	 * @param appKey AppKey
	 */
	final synchronized void setAppKey(String appKey) {
		// Accepts null and empty values, unlike appId and the other checked setters.
		this.appKey = appKey;
	}

	/**
	 * AppKeyを取得します.
	 *
	 * @return AppKey
	 */
	final synchronized String getAppKey() {
		return appKey;
	}

	/**
	 * セッションキーを設定します.
	 * 
	 * @param sessionKey セッションキー
	 */
	final synchronized void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	final synchronized String getSessionKey() {
		return sessionKey;
	}

	/**
	 * プロパティの情報を表す文字列を返します.
	 *
	 * @return プロパティの情報を表す文字列
	 */
	@Override
	public final String toString() {
		// Lists every field, including the access token and session key, under the label
		// GgeePurchase.
		StringBuilder builder = new StringBuilder();
		builder.append("GgeePurchase [");
		builder.append("mAppId=");
		builder.append(appId);
		builder.append(", ");
		builder.append("mAccessToken=");
		builder.append(accessToken);
		builder.append(", ");
		builder.append("mCoinId=");
		builder.append(coinId);
		builder.append(", ");
		builder.append("mSettlementType=");
		builder.append(settlementType);
		builder.append(", ");
		builder.append("mItemCode=");
		builder.append(itemCode);
		builder.append(", ");
		builder.append("mIsChargeCoinOnly=");
		builder.append(chargeCoinOnly);
		builder.append(", ");
		builder.append("mIsSocialGame=");
		builder.append(socialGame);
		builder.append(", ");
		builder.append("mItemCoinQuantity=");
		builder.append(itemCoinQuantity);
		builder.append(", ");
		builder.append("mCoinQuantity=");
		builder.append(coinQuantity);
		builder.append(", ");
		builder.append("mItemId=");
		builder.append(itemId);
		builder.append(", ");
		builder.append("mPaymentId=");
		builder.append(paymentId);
		builder.append(", ");
		builder.append("mAppKey=");
		builder.append(appKey);
		builder.append(", ");
		builder.append("mSessionKey=");
		builder.append(sessionKey);
		builder.append(']');
		return builder.toString();
	}
}
