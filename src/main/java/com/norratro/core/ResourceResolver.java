/*
 * Finds resource ids by type and name through the stored application context; setContext must run
 * first, or getId throws NullPointerException.
 */
package com.norratro.core;

import android.content.Context;

/**
 * リソースIDを名前から引きます。
 */
public final class ResourceResolver {
	private static final ResourceResolver instance = new ResourceResolver();
	private Context context;

	public static ResourceResolver getInstance() {
		return instance;
	}

	public void setContext(Context context) {
		this.context = context.getApplicationContext();
	}

	/** 0 when the resource is not there. */
	public int getId(String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
