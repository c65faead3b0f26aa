/*
 * Implements Tracker2 on the Google Analytics tracker and sends each event with the root tag as
 * its category. Attributes are collected in a CustomDimensions helper rather than being sent at
 * once. trackPageView clears the helper and custom dimensions 1–20 on the tracker, then hands the
 * page name, root tag, itself and the tracker to the helper before the screen view is sent.
 */
package com.norratro.utils.service;

import android.content.Context;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.norratro.core.AppConfig;
import com.norratro.utils.noProguardInterface;

/**
 * Tracker クラス(Google Analytics用)です。イベントのカテゴリはルートタグです。
 */
public final class TrackerGA implements noProguardInterface, Tracker2 {
	/**
	 * The helper is given this tracker at construction and gathers attributes between page views.
	 */
	private final CustomDimensions customDimensions = new CustomDimensions(this);
	private Context context;
	private Tracker tracker;
	private String rootTag;

	public TrackerGA() {
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
		// The tracking id comes from the AppConfig key ga.tracking_id. Each other method uses this
		// tracker, so setContext has to come first.
		tracker = GoogleAnalytics.getInstance(context).getTracker(AppConfig.get("ga.tracking_id"));
	}

	@Override
	public void setRootTag(String rootTag) {
		this.rootTag = rootTag;
	}

	/** The page view carries the attributes held now; removed ones are unset. */
	@Override
	public void trackPageView(String pageName) {
		customDimensions.clear();
		// Unsetting dimensions 1 to 20 keeps a value set for an earlier page from being carried on
		// this hit.
		for (int i = 1; i <= 20; i++) {
			tracker.set(Fields.customDimension(i), null);
		}
		customDimensions.apply(pageName, rootTag, this, tracker);
		tracker.set(Fields.SCREEN_NAME, pageName);
		tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void trackEvent(String name) {
		tracker.send(MapBuilder.createEvent(rootTag, name, null, null).build());
	}

	@Override
	public void trackEventWithString(String name, String value) {
		tracker.send(MapBuilder.createEvent(rootTag, name, value, null).build());
	}

	@Override
	public void trackPurchaseCoin(String currencyCode, int featureID, String transactionID) {
		// The transaction id becomes the event label and the feature id the event value; for
		// example, JPY, 12 and T1 send action "purchase/coin/JPY", label "T1" and value 12.
		tracker.send(MapBuilder.createEvent(rootTag, "purchase/coin/" + currencyCode, transactionID, (long) featureID).build());
	}

	@Override
	public void trackPurchaseItem(String currencyCode, String item, int price, int featureID, String transactionID) {
		tracker.send(MapBuilder.createItem(transactionID, item, String.valueOf(featureID), (double) price, currencyCode).build());
	}

	@Override
	public void setAttributeString(boolean isOverWrite, int index, String name, String value) {
		customDimensions.setDimension(false, index, name, value);
	}

	@Override
	public void setAttributeInt(boolean isOverWrite, int index, String name, AttributeValue value, int scope) {
		// Int attributes reach the helper as their bucket label and are flagged true, while string
		// attributes are flagged false.
		customDimensions.setDimension(true, index, name, value.getLabel());
	}

	@Override
	public void dispatch() {
		// Sends the queued hits now rather than waiting for the library's dispatch interval.
		GoogleAnalytics.getInstance(context).dispatchLocalHits();
	}

	/** The next hit ends the GA session. */
	@Override
	public void stopSession() {
		tracker.set(Fields.SESSION_CONTROL, "end");
		customDimensions.clear();
	}
}
