package jp.privavio.tracking.sp.android.permission;

import android.content.Context;
import android.content.SharedPreferences;

import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * GMOMarsが提供するダイアログの現在のステータス
 */
public class Status {

	/**
	 * GMOMarsにデータ送信の可否のステータス.
	 * 
	 * <p>true: 可能(デフォルト) false:不可</p>
	 */
	private boolean send = true;
	
	/**
	 * 表示の状態.
	 * 
	 * <p>true: 表示する false: 表示しないまたは表示済み</p>
	 */
	private boolean showDialog = false;
	
	/**
	 * 現在のステータスを取得します.
	 * 
	 * @param applicationContext　アプリケーションコンテキスト
	 * @return Status ステータス
	 */
	public static final Status getInstance(final Context applicationContext) {
		Status s = new Status();
		try {
			final SharedPreferences sharedPreferences =  MetaDataProxy.getPreferences(applicationContext);
			String title = MetaDataProxy.getString(applicationContext,MetaData.alertTitle);
			// With no title configured, the dialog is disabled and sending is allowed without
			// asking.
			if( null == title || title.equals("") ) {
				Logger.debug("SDK don't find Title ",null);
				s.send = true; // 強制的にtrue
				s.showDialog = false; // 強制的にfalse
			} else {
				// The defaults are "sendData" false and "showedDialog" true. On a first run with a
				// title, the dialog is shown and nothing is sent until a button is pressed.
				s.send = sharedPreferences.getBoolean("sendData", false);
				s.showDialog = sharedPreferences.getBoolean("showedDialog", true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while reading preferences or metadata gives no dialog and no sending.
			s.send = false;
			s.showDialog = false;
		}
		
		return s;
	}
	
	/**
	 * データ送信可否の状態
	 * @return true:可能 false:不可
	 */
	public final boolean isSend() {
		return this.send;
	}

	/**
	 * 表示の状態
	 * @return true:表示 false:非表示
	 */
	public final boolean isShowDialog() {
		return this.showDialog;
	}

	/**
	 * データ送信可否の状態を設定
	 * @param s true:可能 false:不可
	 */
	public final void setSend(final boolean s) {
		// The setters change only this instance; nothing is written back to preferences.
		this.send = s;
	}
	
	/**
	 * 表示の状態を設定
	 * @param s true:表示 false:非表示
	 */
	public final void setShowDialog(final boolean s) {
		this.showDialog = s;
		
	}
}
