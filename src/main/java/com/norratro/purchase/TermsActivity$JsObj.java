package com.norratro.purchase;

import android.webkit.JavascriptInterface;

import com.norratro.utils.noProguardInterface;

class TermsActivity$JsObj implements noProguardInterface {
    final TermsActivity activity;
    
    TermsActivity$JsObj(final TermsActivity activity) {
        this.activity = activity;
    }
    
    /**
     * Called by the page as vividruntime.close() to end the terms screen.
     */
    @JavascriptInterface
    public void close() {
        this.activity.finish();
    }
}
