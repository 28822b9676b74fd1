/*
 * Builds one okhttp multipart/form-data POST from the parameters and files gathered by the
 * chainable add methods, and sends it when UploadRequest's worker calls upload. Each file is
 * recorded twice: in the inherited files list, which UploadRequest uses for the total size and for
 * auto-delete, and in Params as a name and absolute path, which upload reads to build the parts.
 * Form parameters go into the body first, then files, each group in the order it was added.
 */
package com.evtania.app.uploadservice;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * An HTTP multipart/form-data upload of files and form parameters (through okhttp).
 */
public class MultipartUploadRequest extends UploadRequest<MultipartUploadRequest> {
    private final String serverUrl;
    /**
     * Filled only through addParameter and addFileToUpload; a repeated name adds a second part
     * rather than replacing the first.
     */
    private final Params params = new Params();
    private String userAgent;

    /** The files and parameters of the request, in the order added. */
    public static class Params {
        private final List<String[]> parameters = new ArrayList<>();
        private final List<String[]> fileParts = new ArrayList<>();

        /**
         * Returns the live list, not a copy; each entry is {parameter name, absolute path}.
         */
        public List<String[]> getFiles() {
            return fileParts;
        }
    }

    public MultipartUploadRequest(Context context, String serverUrl) {
        super(context);
        // Only http and https addresses pass, so a bad address fails here on the caller's thread
        // rather than on every upload attempt.
        if (serverUrl == null || !(serverUrl.startsWith("http://") || serverUrl.startsWith("https://"))) {
            throw new IllegalArgumentException("invalid upload address: " + serverUrl);
        }
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest setCustomUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    /** okhttp always sends a known length for file parts; kept for callers. */
    public MultipartUploadRequest setUsesFixedLengthStreamingMode(boolean fixedLength) {
        return this;
    }

    /** Parameter values are sent as UTF-8 (okhttp's form parts always are). */
    public MultipartUploadRequest setUtf8Charset() {
        return this;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) {
        // Throws at add time if the path is not a regular file.
        File file = checkedFile(path);
        files.add(file);
        params.fileParts.add(new String[]{parameterName, file.getAbsolutePath()});
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        // A null value is sent as an empty string.
        params.parameters.add(new String[]{name, value == null ? "" : value});
        return this;
    }

    public Params getParams() {
        return params;
    }

    @Override
    protected ServerResponse upload(UploadInfo info) throws IOException {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String[] parameter : params.parameters) {
            body.addFormDataPart(parameter[0], parameter[1]);
        }
        // Sum of the file sizes, reported once after success: files of 1000 and 500 bytes report
        // 1500.
        long sent = 0;
        for (String[] part : params.fileParts) {
            File file = new File(part[1]);
            body.addFormDataPart(part[0], file.getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), file));
            sent += file.length();
        }
        Request.Builder request = new Request.Builder().url(serverUrl).post(body.build());
        if (userAgent != null) request.header("User-Agent", userAgent);
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            // The body is read before the status check, inside try-with-resources, so the response
            // is closed on both paths.
            byte[] answer = response.body() == null ? new byte[0] : response.body().bytes();
            if (!response.isSuccessful()) {
                // This IOException reaches UploadRequest.startUpload, which counts it as a failed
                // attempt and may retry.
                throw new IOException("upload refused: HTTP " + response.code());
            }
            progress(info, sent);
            return new ServerResponse(response.code(), answer);
        }
    }
}
