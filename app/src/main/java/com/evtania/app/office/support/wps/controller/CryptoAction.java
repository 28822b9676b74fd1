/*
 * Hook for decrypting a document into a stream before it is opened, encrypting saved content back,
 * and checking whether a file needs either. DEFAULT does nothing: it reports no file as encrypted,
 * decrypt returns null, and encrypt ignores its input.
 */
package com.evtania.app.office.support.wps.controller;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public interface CryptoAction {

	boolean isFileEncrypted(Context context, String currFilePath,
			String fileIdx);

	InputStream decrypt(Context context, String fileId, String currFilePath)
			throws IOException;

	void encrypt(Context context, String fileId, String currFilePath,
			InputStream sourceStream) throws IOException;

	CryptoAction DEFAULT = new CryptoAction() {

		@Override
		public InputStream decrypt(Context context, String fileId,
								   String currFilePath) throws IOException {
			return null;
		}

		@Override
		public void encrypt(Context context, String fileId,
							String currFilePath, InputStream sourceStream)
				throws IOException {

		}

		@Override
		public boolean isFileEncrypted(Context context, String currFilePath,
									   String fileIdx) {
			return false;
		}
	};

}
