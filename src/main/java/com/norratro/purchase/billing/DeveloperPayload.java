/*
 * Packs a purchase's fields into one comma-separated string, encrypts it with AES and
 * Base64-encodes it, and also unpacks such a string back into fields. The PurchaseInfo constructor
 * reads eight values, joins them in a fixed order and always encrypts. The String constructor
 * decrypts only when its flag says so, then extractData2 splits the text and assigns the pieces by
 * position. Both directions share ENCRYPT_KEY and the same cipher transformation.
 */
package com.norratro.purchase.billing;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class DeveloperPayload {
	/**
	 * Its bytes are the AES key in both directions, so AES needs them to number 16, 24 or 32;
	 * changing it makes payloads built earlier undecodable.
	 */
	private static final String ENCRYPT_KEY = "PLACEHOLDER_KEY!";

	private String payload = "";
	private boolean encrypted = false;

	private String accessToken = "";
	private String itemCode = "";
	private String settlementType = "";
	private String paymentId = "";

	private String appId = "";
	private boolean socialGame = false;
	private boolean chargeCoinOnly = false;
	private String appKey = "";

	/**
	 * コンストラクタ.
	 *
	 * @param purchaseInfo 購入情報
	 * @param encrypt 未使用 (常に暗号化する)
	 */
	/* package */DeveloperPayload(PurchaseInfo purchaseInfo, boolean encrypt) {
		(new Object[2])[0] = purchaseInfo;
		(new Object[2])[1] = encrypt;

		encrypted = true;
		accessToken = purchaseInfo.getAccessToken();
		if (accessToken == "") {
			accessToken = "null";
		}

		itemCode = purchaseInfo.getItemCode();
		settlementType = purchaseInfo.getSettlementType();
		paymentId = purchaseInfo.getPaymentId();

		appId = purchaseInfo.getAppId();
		appKey = purchaseInfo.getAppKey();
		socialGame = purchaseInfo.isSocialGame();
		chargeCoinOnly = purchaseInfo.isChargeCoinOnly();

		// The append order fixes each field's index: extractData2 reads accessToken at 0 through
		// appKey at 7, so both must change together. No field may contain a comma, or every later
		// field shifts when the string is split.
		StringBuffer buf = new StringBuffer();
		buf.append(accessToken).append(",");
		buf.append(itemCode).append(",");
		buf.append(settlementType).append(",");
		buf.append(paymentId).append(",");
		buf.append(appId).append(",");
		buf.append(socialGame).append(",");
		buf.append(chargeCoinOnly).append(",");
		buf.append(appKey);

		if (encrypted == true) {
			payload = encrypt(buf.toString());
		} else {
			payload = buf.toString();
		}
		new StringBuilder("DeveloperPayload:").append(buf.toString());
	}

	/**
	 * コンストラクタ.
	 *
	 * @param encPayload デベロッパー・ペイロード
	 * @param encryptState 暗号化:true 暗号しない:false
	 */
	/* package */DeveloperPayload(String encPayload, boolean encryptState) {
		(new Object[2])[0] = encPayload;
		(new Object[2])[1] = encryptState;

		this.encrypted = encryptState;
		if (encrypted == true) {
			payload = decrypt(encPayload);
		} else {
			payload = encPayload;
		}
		extractData2();
	}

	/*
	 * payloadを暗号化し、Base64文字列を返す
	 */
	private static String encrypt(String payload) {
		(new Object[1])[0] = payload;

		String ret = null;
		try {
			SecretKeySpec key = new SecretKeySpec(ENCRYPT_KEY.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// PKCS5 padding rounds up to the next 16-byte block: a 40-byte text gives 48 bytes,
			// which Base64 turns into 64 characters.
			byte[] crypted = cipher.doFinal(payload.getBytes());
			ret = Base64.encodeToString(crypted, Base64.NO_WRAP);
		} catch (Exception e) {
		}
		return ret;
	}

	/*
	 * payloadの復号
	 */
	private static String decrypt(String encPayload) {
		(new Object[1])[0] = encPayload;
		String ret = null;
		try {
			byte[] encoded = Base64.decode(encPayload, Base64.NO_WRAP);

			SecretKeySpec key = new SecretKeySpec(ENCRYPT_KEY.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			// getBytes here and in encrypt, and this new String, all use the platform default
			// charset, so non-ASCII text round-trips only when both sides share that charset.
			ret = new String(cipher.doFinal(encoded));
		} catch (Exception e) {
		}
		return ret;
	}

	/*
	 * payloadをカンマで分割し、先頭から順に各項目へセットする
	 */
	private void extractData2() {
		// A limit of -1 keeps trailing empty pieces: "t,i,s,p,a,false,false," splits into 8 pieces
		// ending with an empty appKey, instead of 7.
		String[] div = payload.split(",", -1);
		// Fewer than 8 pieces leave the remaining fields at their defaults; pieces past index 7
		// fall to the default branch and are ignored.
		for (int i = 0; i < div.length; i++) {
			 switch (i) {
				case 0 :
					accessToken = div[0];
					break;
				case 1 :
					itemCode = div[1];
					break;
				case 2 :
					settlementType = div[2];
					break;
				case 3 :
					paymentId = div[3];
					break;
				case 4 :
					appId = div[4];
					break;
				case 5 :
					// parseBoolean gives true only for "true" in any letter case; anything else,
					// including an empty piece, gives false.
					socialGame = Boolean.parseBoolean(div[5]);
					break;
				case 6 :
					chargeCoinOnly = Boolean.parseBoolean(div[6]);
					break;
				case 7 :
					appKey = div[7];
					break;
				default :
					break;
			}
		}
		new StringBuilder("DeveloperPayload extractData() mAccessToken:").append(accessToken).append(" mItemCode:")
				.append(itemCode).append(" mSettlementType:").append(settlementType).append(" mPaymentId:").append(paymentId)
				.append(" mAppId:").append(appId).append(" isSocialGame:").append(socialGame).append(" isChargeCoinOnly:")
				.append(chargeCoinOnly).append(" appKey:").append(appKey);
	}

	/**
	 * デベロッパー・ペイロードを取得します.
	 *
	 * @return デベロッパー・ペイロード
	 */
	final String getPayload() {
		// Returns the Base64 ciphertext when built from PurchaseInfo, but the decrypted plain text
		// when built from an encrypted String.
		return payload;
	}

	/**
	 * AccessTokenを取得します.
	 *
	 * @return AccessToken
	 */
	final String getAccessToken() {
		return accessToken;
	}

	/**
	 * SocialGameかどうかを取得します.
	 *
	 * @return SocialGame
	 */
	final boolean isSocialGame() {
		return socialGame;
	}

	/**
	 * SettlementTypeを取得します.
	 *
	 * @return SettlementType
	 */
	final String getSettlementType() {
		return settlementType;
	}

	/**
	 * ItemCodeを取得します.
	 *
	 * @return ItemCode
	 */
	final String getItemCode() {
		return itemCode;
	}

	/**
	 * paymentIdを取得します.
	 *
	 * @return paymentId
	 */
	final String getPaymentId() {
		return paymentId;
	}

	/**
	 * プロパティの情報を表す文字列を返します.
	 *
	 * @return プロパティの情報を表す文字列
	 */
	@Override
	public final String toString() {
		return payload;
	}
}
