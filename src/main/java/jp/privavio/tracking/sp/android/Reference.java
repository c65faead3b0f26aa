/*
 * Holds a request URL and query parameters and joins them into a single request string.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice;

/**
 * リクエストURL とクエリパラメータを保持します
 */
public class Reference implements Serializable {

	private static final long serialVersionUID = 1L;

	/** GMO mars へのリクエストURL */
	public static final String BROWSER_URL = "https://" + Service.browserDomain.getText() + "/app/";

	/** GMO mars へのリクエストURL */
	public static final String SOCKET_URL = "https://" + Service.socketDomain.getText() + "/app/";

	private String requestUrl;
	private Map parameters;

	public Reference() {
		this.requestUrl = null;
		this.parameters = new HashMap<String, String>();
	}

	public Reference(String url) {
		this.requestUrl = url;
		this.parameters = new HashMap<String, String>();
	}

	private String createQueryString(String url) {
		StringBuffer query = new StringBuffer(url);
		if (this.parameters.size() > 0) {

			if (url != null && url.length() > 0) {
				// indexOf > 0 means a '?' after the first character already starts a query, so the
				// new pairs are joined with '&'.
				if (url.indexOf("?") > 0) {
					query.append("&");
				} else {
					query.append("?");
				}
			}

			for (String key : (Set<String>) this.parameters.keySet()) {
				query.append(key);
				query.append("=");
				query.append((String) this.parameters.get(key));
				query.append("&");
			}

			query.delete(query.length() - 1, query.length());
		}
		return query.toString();
	}

	public static final String getDeviceId(Context context) {
		return PrivaVioDevice.getId(context);
	}

	public final void addQueryParameter(String key, String value) {
		// Null or empty values are skipped, so that key is left out of the query.
		if (value != null && value.length() > 0) {
			this.parameters.put(key, value);
		}
	}

	public final String getQueryString() {
		// With an empty base, only the key=value pairs are returned, without a leading '?'.
		return createQueryString("");
	}

	/**
	 * @return GMO mars へのリクエストURL
	 */
	public final String getUrl() {
		// A Reference made with the no-argument constructor has no URL and fails here with a
		// RuntimeException.
		if ( this.requestUrl == null )
			throw new RuntimeException("URLの入力がありません");
		return createQueryString(this.requestUrl);
	}
}
