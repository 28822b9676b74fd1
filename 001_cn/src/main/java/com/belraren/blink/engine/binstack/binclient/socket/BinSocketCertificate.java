package com.belraren.blink.engine.binstack.binclient.socket;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Holds the streams and passwords. Only the trust stream is read here.
 */
public class BinSocketCertificate {
	private X509Certificate certificate;

	private InputStream clientCerInputStream;
	private InputStream trustKeyStoreInputStream;
	private String certpwd;
	private String truststorepwd;

	public BinSocketCertificate(InputStream clientCerInputStream, InputStream trustKeyStoreInputStream, String certpwd, String truststorepwd) {
		this.clientCerInputStream = clientCerInputStream;
		this.trustKeyStoreInputStream = trustKeyStoreInputStream;
		this.certpwd = certpwd;
		this.truststorepwd = truststorepwd;
	}

	/**
	 * On the first call, parses trustKeyStoreInputStream as one X.509 certificate and caches it.
	 * Any failure returns null and leaves the cache empty, so the next call reads the same stream
	 * again.
	 */
	public X509Certificate getCertificate() {
		try {
			if (certificate == null)
			{
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				certificate = (X509Certificate) cf.generateCertificate(trustKeyStoreInputStream);
			}
		} catch (Exception e) {
			return null;
		}
		return certificate;
	}

	public String getCertpwd() {
		return certpwd;
	}

	public InputStream getClientCerInputStream() {
		return clientCerInputStream;
	}

	public InputStream getTrustKeyStoreInputStream() {
		return trustKeyStoreInputStream;
	}

	public String getTruststorepwd() {
		return truststorepwd;
	}
}
