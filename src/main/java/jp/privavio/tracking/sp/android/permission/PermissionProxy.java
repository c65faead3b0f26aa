package jp.privavio.tracking.sp.android.permission;

import android.app.Activity;
import android.content.Context;

import jp.privavio.tracking.sp.android.BrowserInterceptor;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * 権限関連の窓口.
 */
public class PermissionProxy {

    /**
     * 現在のステータスの取得.
     * 
     * @param applicationContext　アプリケーションコンテキスト
     * @return Status ステータス
     */
    public static final Status getStatus(final Context applicationContext) {
        // Builds a new Status from the stored preferences on each call; nothing is cached.
        return Status.getInstance(applicationContext);
    }

    /**
     * ダイアログの表示をリセットして再度セットアップ
     * @param dialogType    ダイアログタイプ
     * @param activity      アクティビティ
     * @param listener      イベントリスナ
     */
    public final void repair( final DialogType dialogType,final Activity activity,
            final BrowserInterceptor listener ) {
        // 新たにダイアログを表示する
        MetaDataProxy.getPreferences( activity.getApplicationContext() ).edit().putBoolean( "showedDialog", true) .commit();
        // The flag is committed before setup, so Status reads true and the dialog shows again,
        // provided a title is configured.
        this.setup(dialogType, activity, listener);
    }

    /**
     * ダイアログの設定
     * @param dialogType    ダイアログタイプ
     * @param activity      アクティビティ
     * @param listener      イベントリスナ
     */
    public final void setup( final DialogType dialogType,final Activity activity,final BrowserInterceptor listener ) {
        // Any other type, including null, shows no dialog.
        if (DialogType.button.equals(dialogType)) {
            new ButtonDialog().show( activity, listener );
        } else if (DialogType.checkbox.equals(dialogType)) {
            new ChecBoxDialog().show( activity, listener );
        }
    }
}
