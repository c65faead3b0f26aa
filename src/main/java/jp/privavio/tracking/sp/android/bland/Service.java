/*
 * Holds fixed strings for the tracking service: a display name, two domains, a manifest meta-data
 * prefix and a shared-preferences name, each read through getText.
 */
package jp.privavio.tracking.sp.android.bland;

public enum Service {
	// サービス名
	name("Tracking Service"),
	// ブラウザ経由でタグのリクエストを投げるドメイン
	browserDomain("sp.log.tracking.example"),
	// ソケット通信のドメイン
	socketDomain("sp.log2.tracking.example"),
	// マニフェストのMetaDataのキーに使う
	metaData("GMO_MARS"),
	// SharedPreferenceの名前に使う
	preference("PRIVAVIOSharedPreference");
	
	private String text = null;
	
	Service(String text) {
		this.text = text;
	}
	
	public final String getText() {
		return this.text;
	}
}
