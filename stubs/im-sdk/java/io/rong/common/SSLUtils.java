// Stand-in for the IM SDK's TLS helper: the platform's default SSL context.
package io.rong.common;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class SSLUtils {
    public static SSLContext getSSLContext() {
        try {
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
