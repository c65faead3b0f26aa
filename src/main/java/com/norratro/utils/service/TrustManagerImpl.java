/*
 * Wraps the platform's default X509 trust manager, which it finds by initialising the default
 * TrustManagerFactory with a null KeyStore (the system certificate store). Every client check,
 * server check and accepted-issuer query is forwarded to it.
 */
package com.norratro.utils.service;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 端末標準の証明書検証に委ねる TrustManager です。
 */
final class TrustManagerImpl implements X509TrustManager {
	private X509TrustManager platform;

	TrustManagerImpl(HttpConnection owner) {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			// If several X509 managers are returned, the last one found is the one kept.
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					platform = (X509TrustManager) manager;
				}
			}
		} catch (Exception e) {
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platform.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platform.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return platform.getAcceptedIssuers();
	}
}
