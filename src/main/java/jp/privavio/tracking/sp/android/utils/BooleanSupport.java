package jp.privavio.tracking.sp.android.utils;

public final class BooleanSupport {

    private BooleanSupport() {
    }

    /**
     * 指定された文字列が「on」の場合にtrueを返します<br>
     * 「on」以外はすべてfalseとして処理されます
     */
    public static boolean toBooleanOnOff(final String str) {

        return "on".equalsIgnoreCase(str);
    }

    /**
     * 指定されたbooleanに応じた「on or off」文字列を返します<br>
     * true => on <br>
     * false => off
     */
    public static String toStringOnOff(final boolean bool) {

        return bool ? "on" : "off";
    }
}
