/*
 * Returns the text of the first element named tagName in an XML string, using a pull parser that
 * stops at the first match. The result is null for null input, when no element matches, or when
 * parsing fails; failures are logged, not thrown.
 */
package jp.privavio.tracking.sp.android.utils;

import java.io.StringReader;

import jp.privavio.tracking.sp.android.bland.Service;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class XmlSupport {

    private XmlSupport() {
    }

    public static String parse(final String xml, final String tagName) {

        String value = null;

        if (xml == null) {
            return value;
        }

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Names are compared exactly and without namespace handling, so a prefixed element
                // name must match as written.
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals(tagName)) {
                    // nextText accepts only an element holding text or nothing; child elements
                    // make it throw, which is logged and leaves null.
                    value = xpp.nextText();
                    break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Logger.error(Service.name.getText(), "XMLが不正です。", e);
        }
        return value;
    }
}
