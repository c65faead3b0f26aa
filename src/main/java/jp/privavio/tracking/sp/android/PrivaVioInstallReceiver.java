/*
 * Receives the install referrer broadcast, strips any #mark# segment from it and keeps the mark
 * and the cleaned referrer in the shared preferences. When the cleaned referrer matches the
 * referrer configured in metadata, ignoring case, ReceiverVirgin opens a browser. Whenever a
 * non-empty mark is stored, from this or an earlier broadcast, the referrer is sent on a
 * background thread.
 */
package jp.privavio.tracking.sp.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.Encoder;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * PrivaVioInstallReceiver<br />
 * 受信した広告情報 (referrer) を保存します。<br />
 *
 * 《出力項目》<br />
 * マークの値: "Mark"<br />
 * 広告情報: "Referrer"<br />
 * <br />
 *
 */
public class PrivaVioInstallReceiver extends BroadcastReceiver {
	/** 広告情報を格納する際の保存キー */
	public static final String REFERRER = "Referrer";
	/** マーク情報を格納する際の保存キー */
	public static final String MARK = "Mark";

	/**
	 * 保存済みの広告情報を取得します
	 */
	public static String getReferrer(Context context) {
		// Returns null when no referrer has been stored.
		return  MetaDataProxy.getPreferences(context).getString(REFERRER, null);
	}

	/**
	 * <pre>
	 * 広告情報を解析し、#で囲まれたマーク情報を別データとして抽出します
	 * 
	 * ・解析の対象文字  #Abc#xyz
	 * 
	 * ・解析結果
	 *    -- Mark -- Abc
	 *    -- 戻り値 -- xyz (エンコード済み)
	 * 
	 *</pre>	
	 *
	 * @param context コンテキスト
	 * @param referrer 抽出対象オブジェクト
	 * @return マーク文字以外の抽出ソース参照文字列
	 */
	private String getReferrer(final Context context, String referrer) {
		final SharedPreferences preferences = MetaDataProxy.getPreferences(context);

		// The referrer is decoded before matching and re-encoded afterwards, so marks arriving in
		// encoded form are still found.
		final Matcher matcher =  Pattern.compile("#(.+?)#").matcher(Encoder.decode(referrer));
		// Only the first #...# pair is stored as Mark, but replaceAll below removes every pair;
		// for #Abc#x#Def#y the mark is Abc and the result is the encoding of xy.
		if (matcher.find()) {
			preferences.edit()
			.putString(MARK, matcher.group(1))
			.commit();
		}
		return Encoder.encode(matcher.replaceAll(""));
	}

	/**
	 * 受信した広告情報を保存し、メタデータの広告情報と一致する場合はブラウザを起動します。<br />
	 * マーク情報がある場合は広告情報を送信します。<br />
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.setup(context);

		final String referrer = getReferrer(context, intent.getExtras().getString("referrer"));

		SharedPreferences preferences = MetaDataProxy.getPreferences(context);
		// An empty result, such as a referrer made only of a mark, is not stored, so an earlier
		// saved referrer stays.
		if (referrer != null && referrer.length() > 0) {
			preferences.edit()
			.putString(REFERRER, referrer)
			.commit();

			String expected = MetaDataProxy.getString(context, MetaData.referrer);
			if (expected == null || expected.length() == 0) {
				Logger.info(MetaData.referrer.name(), "null");
			} else if (expected.equalsIgnoreCase(referrer)) {
				/**
				 * メタデータの広告情報と受信した広告情報が一致する場合にのみ、<br />
				 * ブラウザを起動します<br />
				 */
				new ReceiverVirgin().openBrowser(context);
			} else {
				Logger.info(MetaData.referrer.name(), expected);
				Logger.info(REFERRER.toLowerCase(), referrer);
			}
		}

		/**
		 * マーク情報がある場合は広告情報を送信します <br />
		 */
		final String mark = preferences.getString(MARK, "");
		// This reads the stored mark, so a mark saved by an earlier broadcast also triggers a
		// send.
		if (mark != null && mark.length() > 0) {
			new Thread(new Runnable() {
				public void run() {
					try {
						new ReceiverVirgin().sendReferrer(context);
					} catch (Exception e) {
						Logger.error(Service.name.getText() + " " + REFERRER,
								"アプリ起動に失敗しました", e);
					}
				}
			}).start();
			Logger.info(MARK.toLowerCase(), mark);
		}
	}
}
