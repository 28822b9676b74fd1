/*
 * Wraps an OkHttp request body so upload progress is reported while it is written. writeTo puts a
 * CountingSink around the caller's sink, buffers that, and lets the wrapped body write into the
 * buffer. Every chunk then passes through CountingSink.write, which adds to a running total and
 * reports it as a percentage of contentLength.
 */
package cn.rongcloud.rce.lib.net;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {
    private RequestBody requestBody;
    private ProgressCallback progressCallback;
    private CountingSink countingSink;

    private final class CountingSink extends ForwardingSink {
        private long bytesWritten = 0;

        CountingSink(Sink sink) {
            super(sink);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            if (progressCallback != null) {
                bytesWritten += byteCount;
                // Progress is bytes so far over the total length, e.g. 512 of 2048 bytes gives 25.
                progressCallback.onProgress((int) (100f * bytesWritten / contentLength()));
            }
        }
    }

    public ProgressRequestBody(RequestBody requestBody, ProgressCallback progressCallback) {
        this.requestBody = requestBody;
        this.progressCallback = progressCallback;
    }

    @Override
    public long contentLength() {
        long length = -1;
        try {
            length = requestBody.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return length;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A fresh sink on each writeTo restarts the count at zero if the body is written again.
        countingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        requestBody.writeTo(bufferedSink);
        // Flushing pushes the bytes still held in the buffer through the counting sink, so the
        // last report covers the whole body.
        bufferedSink.flush();
    }
}
