/*
 * Receives the outcome of AppListFetchTask: the downloaded text, or a failed fetch.
 */
package jp.ralravex.moreapps;

public interface AppListListener {
	void onAppListReceived(String content);

	void onConnectionError();
}
