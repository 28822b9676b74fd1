/*
 * Unchecked exception for a serial number that is locked and cannot activate a new device; it has
 * a Chinese default message.
 */
package com.evtania.app.support.exception;

public class LicenseIsLockedException extends RuntimeException {

    public LicenseIsLockedException() {
        this("序列号已被锁定, 不能用于激活新的设备!");
    }

    public LicenseIsLockedException(String message) {
        super(message);
    }
}
