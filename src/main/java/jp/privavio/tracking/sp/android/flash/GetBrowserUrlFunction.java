/*
 * Bridges ActionScript getBrowserUrl to PrivaVioConnector.getBrowserUrl. It wraps the returned
 * string in a new FREObject for ActionScript. If the lookup or the wrapping throws, the error is
 * logged and ActionScript receives null.
 */
package jp.privavio.tracking.sp.android.flash;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.privavio.tracking.sp.android.PrivaVioConnector;
import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.utils.Logger;

//-------------------------------------------------------------------------------------------------
// クラス宣言（FREFunction実装クラス）
//-------------------------------------------------------------------------------------------------
/**
 * getBrowserUrlメソッド
 */
public class GetBrowserUrlFunction implements FREFunction {
    /**
     * 属性Functionインターフェースコール
     */
    @Override
    public final FREObject call(FREContext context, FREObject[] args) {
        Context androidContext = context.getActivity().getApplicationContext();
        Logger.setup(androidContext);
        // Stays null on any failure, which is the signal ActionScript gets instead of an
        // exception.
        FREObject result = null;
        
        try {
            // FREObject.newObject can itself throw, and that case is caught by the same block as a
            // failed lookup.
            result = FREObject.newObject(PrivaVioConnector.getBrowserUrl(androidContext));
        } catch (Exception e) {
            Logger.error(Service.name.getText() + " getBrowserUrl", "ブラウザURLの取得に失敗しました", e);
        }
        
        return result;
    }
}
