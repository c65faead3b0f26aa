/*
 * Declares the operations a tracker must provide: setting the context and session, stopping the
 * session, dispatching, attributes, events, page views and coin or item purchases. Only
 * TrackerMars in this package implements it here.
 */
package com.norratro.utils.service;

import android.content.Context;

/**
 * Tracker インタフェース
 */
interface Tracker2 {
    
    public abstract void dispatch();   
    public abstract void setAttributeInt(boolean isOverWrite, int strId, String name, AttributeValue number, int memberNum);
    public abstract void setAttributeString(boolean isOverWrite, int strId, String name, String idv);    
    public abstract void setContext(Context context);
    public abstract void setRootTag(String rootTag);
    public abstract void stopSession();
    public abstract void trackEvent(String name);
    public abstract void trackEventWithString(String gameServiceId, String accessToken);
    public abstract void trackPageView(String pageName);
    public abstract void trackPurchaseCoin(String accessToken, int product, String category);
    public abstract void trackPurchaseItem(String accessToken, String product, int productCount, int sum, String category);

}
