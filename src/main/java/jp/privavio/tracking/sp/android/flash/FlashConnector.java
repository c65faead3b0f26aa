/*
 * Entry point of the AIR native extension. createContext returns a context whose getFunctions
 * table maps each ActionScript function name to the FREFunction that handles it. The extension's
 * initialize and dispose methods and the context's dispose method do nothing, so no state is kept
 * here. Each handler gets its activity from the context passed to its own call.
 */
package jp.privavio.tracking.sp.android.flash;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

import java.util.HashMap;
import java.util.Map;

/**
 * AirToAndroidプロジェクトエントリポイントクラス
 */
public class FlashConnector implements FREExtension {
    /* (非 Javadoc)
     * @see com.adobe.fre.FREExtension#initialize()
     */
    @Override
    public void initialize() {
        // 必要に応じて実装。
    }

    /* (非 Javadoc)
     * @see com.adobe.fre.FREExtension#createContext(java.lang.String)
     */
    @Override
    public final FREContext createContext(String name) {
        // The name argument is ignored, so every context offers the same nine functions.
        return new FREContext() {
            @Override
            public void dispose() {
                // 必要に応じて実装。
            }

            /**
             * ActionScriptから呼び出す関数名と実装クラスの対応表を作成。
             */
            @Override
            public Map getFunctions() {
                // A new map and new handler objects are built on each getFunctions call. The
                // handlers have no fields, so fresh instances behave the same as shared ones.
                Map map = new HashMap();
                // Javaライブラリの各呼び出しメソッドを直接呼び出す
                map.put("track", new TrackFunction());
                map.put("event", new EventFunction());
                // The ActionScript key is what callers use, and it differs from the Java class
                // name only in its suffix.
                map.put("eventWithMemberId", new EventWithMemberIdFunction());
                map.put("addCourse", new AddCourseFunction());
                map.put("changeCourse", new ChangeCourseFunction());
                map.put("removeCourse", new RemoveCourseFunction());
                map.put("order", new OrderFunction());
                map.put("getBrowserUrl", new GetBrowserUrlFunction());
                map.put("getDeviceId", new GetDeviceIdFunction());
                
                return map;
            }
        };
    }

    /* (非 Javadoc)
     * @see com.adobe.fre.FREExtension#dispose()
     */
    @Override
    public void dispose() {
        // 必要に応じて実装。
    }

}
