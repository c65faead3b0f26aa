/*
 * Produces hex-encoded MD5 and SHA digests and AES ciphertext, raw or Base64-encoded, of strings
 * using a fixed key. Each public method returns null for null or empty input and otherwise routes
 * to one of two private encrypt overloads, which name the JCA algorithm by an Algorithm constant.
 * Any missing algorithm or cipher failure is rethrown as an unchecked RuntimeException.
 */
package jp.privavio.tracking.sp.android.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {

    private Crypto() {
    }

    /** 暗号化アルゴリズム */
    public enum Algorithm {
        /**
         * Constant names are passed verbatim as JCA algorithm names, so renaming one changes which
         * MessageDigest or Cipher is requested.
         */
        MD5, SHA, AES;
    }

    /** AES暗号化キー */
    private static final String AES_KEY = "AES_KEY_16_BYTES";

    /**
     * ハッシュ化する
     */
    private static String encrypt(final Algorithm algorithm, final String str) {

        MessageDigest md;
        // getBytes uses the platform default charset, so digests of non-ASCII text depend on that
        // charset.
        byte[] bytes = str.getBytes();
        try {
            md = MessageDigest.getInstance(algorithm.name());
            md.update(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        byte[] md5val = md.digest();
        return hashByte2String(md5val);
    }

    /**
     * 暗号化する
     */
    private static byte[] encrypt(final Algorithm algorithm, final String key, final String str) {

        try {
            // For AES the JCA accepts only 16, 24 or 32 key bytes; any other length fails in init
            // and surfaces as a RuntimeException.
            SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), algorithm.name());
            // Only the algorithm name is given, so the provider's default mode and padding apply.
            Cipher cipher = Cipher.getInstance(algorithm.name());
            cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
            byte[] encrypted = cipher.doFinal(str.getBytes());
            return encrypted;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] encryptAes(final String str) {

        if (str == null || str.length() == 0) {
            return null;
        }
        return encrypt(Algorithm.AES, AES_KEY, str);
    }

    public static String encryptAesWithBase64(final String str) {

        if (str == null || str.length() == 0) {
            return null;
        }
        return Base64.encode(encrypt(Algorithm.AES, AES_KEY, str));
    }

    public static String encryptMd5(final String str) {

        if (str == null || str.length() == 0) {
            return null;
        }
        return encrypt(Algorithm.MD5, str);
    }

    public static String encryptSha(final String str) {

        if (str == null || str.length() == 0) {
            return null;
        }
        return encrypt(Algorithm.SHA, str);
    }

    private static String hashByte2String(final byte[] buf) {

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xff maps each byte to 0..255, and values below 0x10 get a leading
            // zero, so every byte yields exactly two hex digits: 0x0a becomes "0a" and 0xff
            // becomes "ff", giving 32 characters for MD5.
            if ((buf[i] & 0xff) < 0x10) {
                sb.append("0" + Integer.toHexString(buf[i] & 0xff));
            } else {
                sb.append(Integer.toHexString(buf[i] & 0xff));
            }
        }
        return sb.toString();
    }
}
