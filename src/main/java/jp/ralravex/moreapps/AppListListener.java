package jp.ralravex.moreapps;

/**
 * Called on the UI thread by AppListFetchTask when its fetch finishes.
 */
public abstract interface AppListListener {
	public abstract void onAppListReceived(String content);

	public abstract void onConnectionError();
}
