package org.sytavik.wbpalmstar.plugin.uexMDM.util;

import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The SSL socket factory of the certificate client (HttpClientUtility.getHttpsClient): the loaded
 * PKCS#12 key store is the client certificate that it presents; the server is checked against the
 * system's trusted certificates.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

	public MySSLSocketFactory(KeyStore keyStore, String passWord) throws Exception {
		super(keyStore, passWord);
	}
}
