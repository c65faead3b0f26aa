/*
 * Downloads the text at one URL on a background thread and hands it to an AppListListener on the
 * UI thread. onPreExecute shows a spinner dialog that cannot be cancelled. fetch sends a GET
 * request and readBody reads the whole response into a String. onPostExecute dismisses the
 * spinner, then calls onConnectionError when the result is null and onAppListReceived otherwise.
 */
package jp.ralravex.moreapps;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class AppListFetchTask extends AsyncTask {
	private AppListListener listener;
	private ProgressDialog progressDialog;

	public AppListFetchTask(Context context, AppListListener listener) {
		this.listener = listener;
		// The dialog is built with the context passed in, but it is only shown when onPreExecute
		// runs.
		this.progressDialog = new ProgressDialog(context);
		this.progressDialog.setMessage("ネットワーク接続中...");
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setCancelable(false);
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		InputStream is = new BufferedInputStream(conn.getInputStream());
		int dataSize = conn.getContentLength();
		// When the server reports a length, the buffer is sized to it. getContentLength returns -1
		// when the length is unknown, and then a growable default buffer is used.
		ByteArrayOutputStream baos = dataSize > 0 ? new ByteArrayOutputStream(
				dataSize) : new ByteArrayOutputStream();
		byte[] work = new byte[10240];
		while (true) {
			int size = is.read(work);
			if (size == -1) {
				break;
			}
			if (size > 0) {
				baos.write(work, 0, size);
			}
		}
		// The bytes are decoded with the platform default charset.
		return new String(baos.toByteArray());
	}

	private String fetch(String... params) {
		String result = null;
		if ((params != null) && (params.length > 0)) {
			URL url = null;
			try {
				url = new URL(params[0]);
			} catch (MalformedURLException mue) {
				Log.d("MoreApps", "invalid URL : " + params[0], mue);
				// A malformed URL returns null, which onPostExecute reports as a connection error.
				return result;
			}
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Connection", "close");
				conn.setFixedLengthStreamingMode(0);
				conn.connect();
				int responseCode = conn.getResponseCode();
				Log.d("MoreApps", "Responce code : " + responseCode);
				// A non-OK status is only logged and the body is still read. Any IOException while
				// connecting or reading makes the result null.
				if (responseCode != HttpURLConnection.HTTP_OK)
					Log.e("MoreApps", "HTTP GET Error : "
							+ "code=" + responseCode);
				result = readBody(conn);
			} catch (IOException ioe) {
				Log.d("MoreApps", "Failed to get content : " + url, ioe);
				result = null;
			} finally {
				try {
					if (conn != null) {
						conn.disconnect();
					}
				} catch (Exception ignored) {
				}
			}
		}
		return result;
	}

	protected final Object doInBackground(Object[] params) {
		// AsyncTask passes the execute arguments as this array; only the first element is used, as
		// the URL.
		return fetch((String[]) params);
	}

	protected final void onPostExecute(Object result) {
		String s = (String) result;
		this.progressDialog.dismiss();
		if (s == null)
			this.listener.onConnectionError();
		else
			this.listener.onAppListReceived(s);
	}

	public final void onPreExecute() {
		this.progressDialog.show();
	}

	public final void onProgressUpdate(Object[] values) {
	}
}
