package com.norratro.testing;

import com.norratro.core.AppConfig;
import com.norratro.stub.StandInServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.privavio.tracking.sp.android.utils.Crypto;

/**
 * Routes the fixed https hosts of the tracking SDK and the ad network to the stand-in server, and
 * reads back the encrypted "xa" parameter of the tracking requests with the SDK's own key.
 */
public final class FixedHostRoute {
	private static boolean routed;

	public static synchronized void install() {
		if (routed) {
			return;
		}
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				if (!url.getHost().endsWith(".tracking.example") && !url.getHost().equals("ad.adnetwork.example")) {
					throw new IOException("no route to " + url.getHost());
				}
				return new AndroidLikeConnection(url, (HttpURLConnection) new URL(new URL(AppConfig.get("server.web")), url.getFile()).openConnection());
			}
		});
		routed = true;
	}

	/**
	 * The JDK's connection to the stand-in, behaving as Android's does where they differ: a fixed
	 * length streaming mode on a request without a body is ignored rather than refused.
	 */
	private static final class AndroidLikeConnection extends HttpURLConnection {
		private final HttpURLConnection real;

		AndroidLikeConnection(URL url, HttpURLConnection real) {
			super(url);
			this.real = real;
		}

		@Override
		public void setFixedLengthStreamingMode(int length) {
			if (real.getDoOutput()) {
				real.setFixedLengthStreamingMode(length);
			}
		}

		@Override
		public void setRequestMethod(String method) throws java.net.ProtocolException {
			real.setRequestMethod(method);
		}

		@Override
		public void setRequestProperty(String key, String value) {
			real.setRequestProperty(key, value);
		}

		@Override
		public void setConnectTimeout(int timeout) {
			real.setConnectTimeout(timeout);
		}

		@Override
		public void setReadTimeout(int timeout) {
			real.setReadTimeout(timeout);
		}

		@Override
		public void connect() throws IOException {
			real.connect();
		}

		@Override
		public int getResponseCode() throws IOException {
			return real.getResponseCode();
		}

		@Override
		public String getResponseMessage() throws IOException {
			return real.getResponseMessage();
		}

		@Override
		public java.io.InputStream getInputStream() throws IOException {
			return real.getInputStream();
		}

		@Override
		public void disconnect() {
			real.disconnect();
		}

		@Override
		public boolean usingProxy() {
			return false;
		}
	}

	/** The decrypted inner query of a request's xa parameter, values decoded. */
	public static Map<String, String> params(StandInServer.Request request) throws Exception {
		return params(request.param("xa"));
	}

	public static Map<String, String> params(String xa) throws Exception {
		Field key = Crypto.class.getDeclaredField("AES_KEY");
		key.setAccessible(true);
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(((String) key.get(null)).getBytes(), "AES"));
		String query = new String(cipher.doFinal(Base64.getDecoder().decode(xa)), "UTF-8");
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}
}
