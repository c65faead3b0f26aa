/*
 * Callbacks for close, reload, back and refresh, each in a plain and a target-URL form, plus show,
 * hide and dismiss.
 */
package com.norratro.sns;

public interface WebBridgeListener {

    public void onClose() ;

    public void onCloseTo(String url);

    public void onReload();

    public void onReloadTo(String url);

    public void onBack();

    public void onBackTo(String url);

    public void onRefresh();

    public void onRefreshTo(String url);

    public void onShow();

    public void onHide();

    public void onDismiss();
}
