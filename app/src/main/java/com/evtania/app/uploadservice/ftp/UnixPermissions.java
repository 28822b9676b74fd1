package com.evtania.app.uploadservice.ftp;

/**
 * Unix permissions in octal, e.g. "644", given to uploaded files and made folders.
 */
public class UnixPermissions {
    private final String octal;

    public UnixPermissions(String octal) {
        if (octal != null && !octal.matches("[0-7]{3}")) {
            throw new IllegalArgumentException("invalid permissions: " + octal);
        }
        this.octal = octal;
    }

    @Override
    public String toString() {
        return octal;
    }
}
