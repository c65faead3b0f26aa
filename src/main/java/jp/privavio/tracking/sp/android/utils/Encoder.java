package jp.privavio.tracking.sp.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/** URLエンコード・デコード共通クラス */
public final class Encoder {

    private Encoder() {

    }

    /**
     * 文字列をデコードする UTF-8文字コード使用
     *
     * @param str 文字列
     * @return 変換後の文字列
     */
    public static String decode(final String str) {

        return Encoder.decode(str, "UTF-8");
    }

    /**
     * 文字列をデコードする
     *
     * @param str 文字列
     * @param charset 文字コード
     * @return 変換後の文字列
     */
    public static String decode(final String str, final String charset) {

        String result;

        if (str == null || str.length() == 0) {
            result = "";
        } else {
            try {
                result = URLDecoder.decode(str, charset);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    /**
     * 文字列をエンコードする UTF-8文字コード使用
     *
     * @param str 文字列
     * @return 変換後の文字列
     */
    public static String encode(final String str) {

        return Encoder.encode(str, "UTF-8");
    }

    /**
     * 文字列をエンコードする
     *
     * @param str 文字列
     * @param charset 文字コード
     * @return 変換後の文字列
     */
    public static String encode(final String str, final String charset) {

        String result;
        if (str == null || str.length() == 0) {
            result = "";
        } else {
            try {
                result = URLEncoder.encode(str, charset);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }
}
