/*
 * Base for dialog text items: it holds the application context and reads the dialog title and
 * description from metadata through MetaDataProxy, so subclasses only add their own button and
 * checkbox labels.
 */
package jp.privavio.tracking.sp.android.permission;

import android.content.Context;

import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * GMOMarsが提供するダイアログのアイテムの抽象化
 */
public abstract class AbstractItem {
    
    /**
     * アプリケーションコンテキスト
     */
    private Context applicationContext = null;

    /**
     * コンストラクタ
     * @param applicationContext
     */
    public AbstractItem( final Context applicationContext ) {
        // The context is stored as given and handed to subclasses through getContext, which their
        // label getters pass to MetaDataProxy.
        this.applicationContext = applicationContext;
    }

    /**
     * アプリケーションコンテキストの取得
     * @return Context アプリケーションコンテキスト
     */
    protected final Context getContext() {
        return this.applicationContext;
    }

    /**
     * 説明の取得
     * @return String 説明文
     */
    public final String getDescription() {
        final String description = MetaDataProxy.getString(
                this.applicationContext, MetaData.alertDescription);
        // A missing description becomes an empty string, so the TextView never receives null;
        // unlike the subclass labels, an empty value gets no default text.
        return null == description ? "" : description;
    }

    /**
     * タイトルの取得
     * @return String タイトル
     */
    public final String getTitle() {
        final String title = MetaDataProxy.getString(
                this.applicationContext, MetaData.alertTitle);
        // Same null-to-empty rule as the description; Status.getInstance treats this same title
        // key being null or empty as the signal never to show the dialog.
        return null == title ? "" : title;
    }
}
