// Stand-in for Adobe AIR's native extension API (com.adobe.fre): the context the AIR host hands to
// each function, with the activity the host runs in.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {
	private Activity activity;

	public abstract Map getFunctions();

	public abstract void dispose();

	/** The AIR host's activity. */
	public Activity getActivity() {
		return activity;
	}

	/** Done by the AIR host when it creates the context. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
