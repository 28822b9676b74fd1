package com.belraren.blink.engine.binstack.binclient.socket;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Holds the streams and passwords. Only the trust stream is read here.
 */
public class BinSocketCertificate {
	private X509Certificate certificate;
	private Exception certificateError;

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
	 * Any failure is printed and remembered and returns null, so later calls return null without
	 * reading the stream again.
	 */
	public X509Certificate getCertificate() {
		try {
			if (certificate == null && certificateError == null)
			{
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				certificate = (X509Certificate) cf.generateCertificate(trustKeyStoreInputStream);
			}
		} catch (Exception e) {
			certificateError = e;
			e.printStackTrace();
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
