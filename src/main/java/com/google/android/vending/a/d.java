package com.google.android.vending.a;

import android.os.Binder;

/**
 * ライセンスサービスからの結果を受け取るリスナです。
 */
public abstract class d extends Binder {

    /** The licensing service's answer: its response code and the signed data with its signature. */
    public abstract void a(int responseCode, String signedData, String signature);
}
