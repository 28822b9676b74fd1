/*
 * Unchecked exception for a failed request for the application's distribution key; the no-argument
 * constructor supplies a Chinese default message.
 */
package com.evtania.app.support.exception;

public class RequestLicenseKeyFailedException extends RuntimeException {

    public RequestLicenseKeyFailedException() {
        this("请求应用程序的分发密钥失败!");
    }

    public RequestLicenseKeyFailedException(String message) {
        super(message);
    }
}
