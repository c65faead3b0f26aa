/*
 * Bridges ActionScript eventWithMemberId to the two-argument PrivaVioConnector.event overload. It
 * reads two string arguments and forwards them in order with the application context, logs any
 * failure and returns null.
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
 * eventメソッド
 */
public class EventWithMemberIdFunction implements FREFunction {

    /**
     * 属性Functionインターフェースコール
     */
    @Override
    public final FREObject call(FREContext context, FREObject[] args) {
        Context androidContext = context.getActivity().getApplicationContext();
        Logger.setup(androidContext);
        try {
            final String firstParameter = args[0].getAsString();
            final String secondParameter = args[1].getAsString();
            // This resolves to the two-string overload, unlike EventFunction, which passes one.
            PrivaVioConnector.event(androidContext, firstParameter, secondParameter);
        } catch (Exception e) {
            // The tag is the same Event tag EventFunction uses, so a log line alone does not tell
            // the two handlers apart.
            Logger.error(Service.name.getText() + " Event", "eventのデータ送信が失敗しました", e);
        }
        
        return null;
    }
}
