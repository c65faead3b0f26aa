package jp.privavio.tracking.sp.android;

/**
 * 使用するバーチャルブラウザ
 */
public enum Browser {
	/** インテントINTENTのみ（リファラー） */
	referrer,
	/** インテント＋スクリーンモード */
	activity,
	/** インテント＋スクリーンモード強制実行 */
	activityAndForce;
}
