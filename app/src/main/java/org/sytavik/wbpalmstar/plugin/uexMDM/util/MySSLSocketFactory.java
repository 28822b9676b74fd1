package org.sytavik.wbpalmstar.plugin.uexMDM.util;

import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The SSL socket factory of the certificate client (HttpClientUtility.getHttpsClient), built on
 * the loaded PKCS#12 key store.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

	public MySSLSocketFactory(KeyStore keyStore) throws Exception {
		super(keyStore);
	}
}
