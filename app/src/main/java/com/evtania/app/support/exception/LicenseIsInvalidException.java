/*
 * Unchecked exception for an invalid serial number; the no-argument constructor supplies a fixed
 * Chinese default message.
 */
package com.evtania.app.support.exception;

public class LicenseIsInvalidException extends RuntimeException {

    public LicenseIsInvalidException() {
        this("无效的序列号!");
    }

    public LicenseIsInvalidException(String message) {
        super(message);
    }
}
