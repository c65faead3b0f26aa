/*
 * Answers each host-name check with the platform's default HttpsURLConnection verifier, so the
 * result is whatever that verifier decides for the host and session.
 */
package com.norratro.utils.service;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 端末標準のホスト名検証に委ねます。
 */
final class HostVerifierImpl implements HostnameVerifier {

	HostVerifierImpl(HttpConnection owner) {
	}

	public boolean verify(String hostname, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}
