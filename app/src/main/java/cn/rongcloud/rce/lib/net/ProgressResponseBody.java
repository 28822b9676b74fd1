/*
 * Wraps an OkHttp response body so download progress is reported while it is read. source() builds
 * a buffered source once, over a forwarding source. Each read through it adds the bytes read to a
 * running total and reports that total as a percentage of the wrapped body's length. Length and
 * type are passed through unchanged.
 */
package cn.rongcloud.rce.lib.net;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {
    private final ResponseBody responseBody;

    private final ProgressCallback progressCallback;

    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, final ProgressCallback progressCallback) {
        this.responseBody = responseBody;
        this.progressCallback = progressCallback;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                long contentLength = responseBody.contentLength();
                // Only a known, positive length reports progress, so a body of unknown length
                // gives no callbacks at all.
                if (contentLength > 0) {
                    // E.g. 3000 of 12000 bytes read gives 25; the final read that returns -1
                    // repeats the last value.
                    int progress = (int) (100 * totalBytesRead / contentLength);
                    progressCallback.onProgress(progress);
                }
                return bytesRead;
            }
        };
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public BufferedSource source() {
        // Caching the source means every caller reads the same stream and shares one running
        // total.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()));
        }
        return bufferedSource;
    }
}
