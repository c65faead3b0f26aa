/*
 * Bridges the ActionScript changeCourse call to PrivaVioConnector.changeCourse. It takes the
 * application context from the calling activity, reads the first two arguments as strings and
 * forwards them unchanged. Errors are logged instead of being thrown to ActionScript, and the
 * result is always null.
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
 * changeCourseメソッド
 */
public class ChangeCourseFunction implements FREFunction {
    /**
     * 属性Functionインターフェースコール
     */
    @Override
    public final FREObject call(FREContext context, FREObject[] args) {
        Context androidContext = context.getActivity().getApplicationContext();
        // Runs before the try block, so Logger is set up even when argument reading throws.
        Logger.setup(androidContext);
        try {
            final String firstParameter = args[0].getAsString();
            final String secondParameter = args[1].getAsString();
            PrivaVioConnector.changeCourse(androidContext, firstParameter, secondParameter);
        } catch (Exception e) {
            Logger.error(Service.name.getText() + " ChangeCourse", "changeCourseのデータ送信が失敗しました", e);
        }
        
        return null;
    }
}
