/*
 * Reads a whole UTF-8 stream into a String line by line and ends every line, including the last,
 * with "\n": "a\r\nb" becomes "a\nb\n", and an empty stream gives "". Any read or close failure is
 * rethrown as RuntimeException. The reader, and with it the given stream, is closed before
 * returning.
 */
package jp.privavio.tracking.sp.android.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class StreamSupport {

    private StreamSupport() {
    }

    public static String toString(final InputStream is) {

        StringBuffer result = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
                result.append("\n");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return result.toString();
    }
}
