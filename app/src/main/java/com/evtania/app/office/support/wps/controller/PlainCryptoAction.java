/*
 * Passes each of the three CryptoAction calls, with the same arguments, to the interface's DEFAULT
 * implementation. Any IOException it throws reaches the caller.
 */
package com.evtania.app.office.support.wps.controller;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * The CryptoAction the manifest's "kt.crypto_impl" names: documents are kept unencrypted ({@link CryptoAction#DEFAULT}).
 */
public class PlainCryptoAction implements CryptoAction {

    @Override
    public boolean isFileEncrypted(Context context, String currFilePath, String fileIdx) {
        return DEFAULT.isFileEncrypted(context, currFilePath, fileIdx);
    }

    @Override
    public InputStream decrypt(Context context, String fileId, String currFilePath) throws IOException {
        return DEFAULT.decrypt(context, fileId, currFilePath);
    }

    @Override
    public void encrypt(Context context, String fileId, String currFilePath, InputStream sourceStream) throws IOException {
        // The stream is handed on as is, so whether it is read or closed is up to DEFAULT.
        DEFAULT.encrypt(context, fileId, currFilePath, sourceStream);
    }
}
