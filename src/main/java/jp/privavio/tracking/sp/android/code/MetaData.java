/*
 * Lists the manifest meta-data keys the library reads. Each key is built once, when the enum class
 * loads, by joining the prefix text of Service.metaData with the constant's own suffix, so
 * changing that prefix renames every key together.
 */
package jp.privavio.tracking.sp.android.code;

import jp.privavio.tracking.sp.android.bland.Service;

public enum MetaData {
	// リダイレクトURL
	RedirectUrl("_REDIRECT_URL"),
	// AccessCode
	AccessCode("_ACCESS_CODE"),
	// ログ
	Log("_LOG"),
	// リファラー
	referrer("_REFERRER"),
	// ブラウザ識別文字列
	blowser("_BROWSER"),
	// デバイスID文字列
	deviceId("_DEVICE_ID"),
	// デバイスIDハッシュ
	hash("_DEVICE_ID_HASH"),
	// アラートタイトル
	alertTitle("_ALERT_TITLE"),
	// アラート本文
	alertDescription("_ALERT_DESCRIPTION"),
	// アラート拒否選択時のスキップメッセージ
	alertDenySelection("_ALERT_DENY_MSG"),
	// アラート閉じるボタン
	alertButtonClose("_ALERT_BUTTON_CLOSE"),
	// アラート「同意する」ボタン
	alertButtonYes("_ALERT_BUTTON_YES"),
	// アラート「同意しない」ボタン
	alertButtonNo("_ALERT_BUTTON_NO"),
	// エコノミーモード
	EconomyMode("_ECONOMY_MODE");
	
	private String text = null;
	
	MetaData(String suffix) {
		// For example, RedirectUrl gets the Service.metaData text followed directly by
		// _REDIRECT_URL, with no separator added.
		text = Service.metaData.getText() + suffix;
	}
	
	public final String getText() {
		return text;
	}
}
