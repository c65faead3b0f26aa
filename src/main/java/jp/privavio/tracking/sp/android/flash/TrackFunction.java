/*
 * Passes the ActionScript track call to PrivaVioConnector.track with the activity's application
 * context and no arguments.
 */
package jp.privavio.tracking.sp.android.flash;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.privavio.tracking.sp.android.PrivaVioConnector;

//-------------------------------------------------------------------------------------------------
// クラス宣言（FREFunction実装クラス）
//-------------------------------------------------------------------------------------------------
/**
 * trackメソッド
 */
public class TrackFunction implements FREFunction {
    /**
     * 属性Functionインターフェースコール
     */
    @Override
    public final FREObject call(FREContext context, FREObject[] args) {
        // トラッキングライブラリをコール
        PrivaVioConnector.track(context.getActivity().getApplicationContext());
        
        // No try block or Logger setup surrounds the call, so an exception from track reaches the
        // AIR runtime.
        return null;
    }
}
