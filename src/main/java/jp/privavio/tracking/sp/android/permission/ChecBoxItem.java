/*
 * Supplies the checkbox caption and the single button label for ChecBoxDialog from metadata, each
 * with a fixed default when the value is null or empty; the title and description come from
 * AbstractItem.
 */
package jp.privavio.tracking.sp.android.permission;

import android.content.Context;

import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * GMOMarsが提供するチェックボックスを使用する基本ダイアログのアイテム.
 */
public class ChecBoxItem extends AbstractItem {

    /**
     * コンストラクタ
     * @param applicationContext アプリケーションコンテキスト
     */
    public ChecBoxItem( final Context applicationContext ) {
        super(applicationContext);
    }

    /**
     * チェックボックスの文言を取得します。
     * @return String deny選択時の文言
     */
    public final String getDenySelection() {
        final String denySelection = MetaDataProxy.getString(getContext(), MetaData.alertDenySelection);
        // Null and the empty string both fall back to the built-in caption, so the checkbox always
        // has text.
        return (null == denySelection || denySelection.equals("")) ? "IMEIを送信しない" : denySelection;
    }

    /**
     * ボタン側のボタン名称の取得
     * @return String ボタン側のボタン名称の取得
     */
    public final String getPositiveButtonName() {
        final String buttonClose = MetaDataProxy.getString(getContext(), MetaData.alertButtonClose);
        // Reads alertButtonClose rather than the yes key that ButtonItem uses, so the two dialog
        // kinds can label their confirming button differently; the default is a "close" label.
        return (null == buttonClose || buttonClose.equals("")) ? "閉じる" : buttonClose;
    }
}
