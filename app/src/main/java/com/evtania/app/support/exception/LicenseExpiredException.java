/*
 * Unchecked exception for an expired serial number; the no-argument constructor supplies a fixed
 * Chinese default message.
 */
package com.evtania.app.support.exception;

public class LicenseExpiredException extends RuntimeException {

    public LicenseExpiredException() {
        this("序列号已过期!");
    }

    public LicenseExpiredException(String message) {
        super(message);
    }
}
