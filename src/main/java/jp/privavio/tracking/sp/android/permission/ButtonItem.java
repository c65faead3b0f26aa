/*
 * Supplies the two button labels for ButtonDialog from metadata, falling back to "OK" and "NG"
 * when a label is unset.
 */
package jp.privavio.tracking.sp.android.permission;

import android.content.Context;

import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * GMOMarsが提供する、ボタンのみの基本ダイアログのアイテム.
 */
public class ButtonItem extends AbstractItem {
	
    /**
     * コンストラクタ
     * @param applicationContext アプリケーションコンテキスト
     */
    public ButtonItem(final Context applicationContext) {
        super(applicationContext);
    }

    /**
	 * No側ボタンの名称の取得
	 * @return String No側ボタンの名称
	 */
	public final String getNegativeButtonName() {
        final String buttonNo = MetaDataProxy.getString(getContext(), MetaData.alertButtonNo);
        // Null and the empty string both count as unset, e.g. an empty alertButtonNo value yields
        // "NG".
        return (null == buttonNo || buttonNo.equals("")) ? "NG" : buttonNo;
    }

    /**
     * Yes側ボタンの名称の取得
     * @return String Yes側ボタンの名称
     */
    public final String getPositiveButtonName() {
        final String buttonYes = MetaDataProxy.getString(getContext(), MetaData.alertButtonYes);
        // Same rule as the negative label: null or "" yields "OK", any other value is used as is.
        return (null == buttonYes || buttonYes.equals("")) ? "OK" : buttonYes;
    }
}
