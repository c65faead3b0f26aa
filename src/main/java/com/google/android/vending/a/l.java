package com.google.android.vending.a;

import android.util.Base64;

import java.security.PublicKey;
import java.security.Signature;

/**
 * 1回のライセンス確認です。署名を検証して結果を伝えます。
 */
public final class l {
    /** 0 licensed, 1 not licensed, 2 licensed under an old key; others are errors. */
    public static final int LICENSED = 0;
    public static final int LICENSED_OLD_KEY = 2;
    /** The answer could not be trusted, or none came. */
    public static final int INVALID = 0x101;
    public static final int NO_ANSWER = 0x123;

    /** Receives the outcome of one check. */
    public interface Result {
        void a(int result);
    }

    final int nonce;
    final String packageName;
    private final Result result;

    l(Result result, int nonce, String packageName) {
        this.result = result;
        this.nonce = nonce;
        this.packageName = packageName;
    }

    /**
     * A licensed answer counts only when its signature checks with the key and it names this
     * check's nonce and package ("code|nonce|package|...").
     */
    void a(PublicKey key, int responseCode, String signedData, String signature) {
        if (responseCode == LICENSED || responseCode == LICENSED_OLD_KEY) {
            try {
                Signature verifier = Signature.getInstance("SHA1withRSA");
                verifier.initVerify(key);
                verifier.update(signedData.getBytes("UTF-8"));
                String[] fields = signedData.split("\\|");
                if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))
                        || Integer.parseInt(fields[0]) != responseCode
                        || Integer.parseInt(fields[1]) != nonce || !fields[2].equals(packageName)) {
                    responseCode = INVALID;
                }
            } catch (Exception e) {
                responseCode = INVALID;
            }
        }
        result.a(responseCode);
    }

    /** No answer from the service. */
    void b() {
        result.a(NO_ANSWER);
    }
}
