/*
 * Bridges ActionScript order to PrivaVioConnector.order. Call reads a string, an int and a string,
 * then parses the fourth argument's braced entries into a PrivaVioOrderDetail through
 * createOrderDetail. Everything is inside one try, so a parse error cancels the whole send and is
 * only logged.
 */
package jp.privavio.tracking.sp.android.flash;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.privavio.tracking.sp.android.PrivaVioConnector;
import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.entity.PrivaVioOrderDetail;
import jp.privavio.tracking.sp.android.utils.Logger;

//-------------------------------------------------------------------------------------------------
// クラス宣言（FREFunction実装クラス）
//-------------------------------------------------------------------------------------------------
/**
 * orderメソッド
 */
public class OrderFunction implements FREFunction {
    /**
     * 属性Functionインターフェースコール
     */
    @Override
    public final FREObject call(FREContext context, FREObject[] args) {
        Context androidContext = context.getActivity().getApplicationContext();
        Logger.setup(androidContext);
        try {
            final String firstParameter = args[0].getAsString();
            // Read with getAsInt, so ActionScript must pass a number here; a string makes the call
            // fail.
            final int secondParameter = args[1].getAsInt();
            final String thirdParameter = args[2].getAsString();
            
            // 「{商品コード,商品名,単価,数量,小計}」で連結された文字列をGMOMarsOrderDetailに格納
            final String fourthParameter = args[3].getAsString();
            // Parsing happens before order is called, so a bad entry means no data is sent at all.
            PrivaVioOrderDetail orderDetail = this.createOrderDetail(fourthParameter);
            
            PrivaVioConnector.order(androidContext, firstParameter, secondParameter, thirdParameter, orderDetail);
        } catch (Exception e) {
            Logger.error(Service.name.getText() + " Order", "orderのデータ送信が失敗しました", e);
        }
        
        return null;
    }
    
    /**
     * 波括弧で囲まれた受注明細情報をGMOMarsOrderDetailに格納します。
     * @param orderDetail
     * @return
     */
    protected final PrivaVioOrderDetail createOrderDetail(String orderDetail) {
        // The lazy group captures the text inside each brace pair. For
        // "{A1,Pen,100.0,2,200.0}{B2,Cap,50.0,1,50.0}", find succeeds twice. Empty braces never
        // match, because .+ needs at least one character.
        Matcher matcher = Pattern.compile("\\{(.+?)\\}").matcher(orderDetail);
        PrivaVioOrderDetail privavioOrderDetail = new PrivaVioOrderDetail();
        while (matcher.find()) {
            String eachOrderDetail = matcher.group(1);
            // Each entry needs the five comma-separated fields code, name, unit price, quantity
            // and subtotal. A comma inside a field shifts the later ones, and fewer than five
            // fields throws.
            String[] orderDetailArray = eachOrderDetail.split(",");
            // The five-argument add stores the given subtotal as it is, without recomputing it
            // from price times quantity.
            privavioOrderDetail.add(
                    orderDetailArray[0],
                    orderDetailArray[1],
                    Double.valueOf(orderDetailArray[2]).doubleValue(),
                    Integer.valueOf(orderDetailArray[3]).intValue(),
                    Double.valueOf(orderDetailArray[4]).doubleValue());
        }      
        // Input with no braced entries, such as an empty string, gives an empty detail, not an
        // error.
        return privavioOrderDetail;
    }
}
