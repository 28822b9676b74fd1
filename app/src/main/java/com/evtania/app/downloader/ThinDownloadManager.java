/*
 * Downloads each request on a fixed pool of worker threads and reports back on the main looper.
 * add gives the request an id, records it in a concurrent map and queues download. download calls
 * fetch up to the retry limit. fetch streams the response body into the destination path and posts
 * progress for every buffer it writes. finish sets the status, removes the request from the map
 * and posts the completion or failure callback. Cancelling only sets a flag, which download and
 * fetch check between tries and between buffer reads.
 */
package com.evtania.app.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads files over HTTP on a few worker threads and tells each request's listener on the main thread.
 */
public class ThinDownloadManager {
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_FAILED = 32;
    /** Finished, cancelled, or no such download. */
    public static final int STATUS_DONE = 64;

    /**
     * Static, so ids are unique across every manager in the process, starting at 1.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();

    public ThinDownloadManager(int threadPoolSize) {
        executor = Executors.newFixedThreadPool(threadPoolSize);
    }

    public int add(final DownloadRequest request) {
        // The id is set and the request mapped before it is queued, so query already finds it when
        // add returns.
        request.id = NEXT_ID.getAndIncrement();
        requests.put(request.id, request);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(request);
            }
        });
        return request.id;
    }

    public int query(int id) {
        DownloadRequest request = requests.get(id);
        // Unknown, cancelled and finished ids are all absent from the map. A request that finish
        // removed after failing therefore also answers STATUS_DONE here.
        return request == null ? STATUS_DONE : request.status;
    }

    public void cancel(int id) {
        DownloadRequest request = requests.remove(id);
        if (request != null) {
            // Only a flag: a running download stops at its next check, and it makes no callback.
            // Because the entry is removed first, query answers STATUS_DONE at once.
            request.cancelled = true;
        }
    }

    public void cancelAll() {
        // A ConcurrentHashMap key set may be iterated while cancel removes entries, without a
        // ConcurrentModificationException.
        for (Integer id : requests.keySet()) {
            cancel(id);
        }
    }

    private void download(DownloadRequest request) {
        if (request.cancelled) return;
        request.status = STATUS_RUNNING;
        // For example, maxRetries 2 gives 3 tries, and a negative value gives 1 try.
        int tries = Math.max(0, request.retryPolicy.maxRetries) + 1;
        IOException failure = null;
        int code = -1;
        // A non-200 status is retried just like an IOException.
        for (int i = 0; i < tries && !request.cancelled; i++) {
            try {
                code = fetch(request);
                if (code == HttpURLConnection.HTTP_OK) {
                    finish(request, -1, null);
                    return;
                }
            } catch (IOException e) {
                failure = e;
            }
        }
        if (!request.cancelled) {
            // The message is the last exception's text if any try threw, and otherwise the status,
            // such as "HTTP 404".
            finish(request, code, failure != null ? failure.toString() : "HTTP " + code);
        }
    }

    /** Copies the body to the destination; answers the HTTP status, or -1 once cancelled. */
    private int fetch(final DownloadRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
        connection.setConnectTimeout(request.retryPolicy.timeoutMs);
        connection.setReadTimeout(request.retryPolicy.timeoutMs);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) return code;
            final long total = connection.getContentLengthLong();
            File target = new File(request.destinationUri.getPath());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked after each read, before that buffer is written.
                    if (request.cancelled) return -1;
                    out.write(buffer, 0, n);
                    done += n;
                    // A final copy, because done keeps changing while each posted runnable needs
                    // the count from its own moment.
                    final long downloaded = done;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (request.listener != null) {
                                // For example, 5000 of 20000 bytes gives 25. An unknown length
                                // (-1) gives 0.
                                int percent = total > 0 ? (int) (downloaded * 100 / total) : 0;
                                request.listener.onProgress(request.id, total, downloaded, percent);
                            }
                        }
                    });
                }
            }
            return code;
        } finally {
            connection.disconnect();
        }
    }

    private void finish(final DownloadRequest request, final int errorCode, final String errorMessage) {
        // A null message marks success.
        request.status = errorMessage == null ? STATUS_DONE : STATUS_FAILED;
        requests.remove(request.id);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.listener == null) return;
                if (errorMessage == null) {
                    request.listener.onDownloadComplete(request.id);
                } else {
                    request.listener.onDownloadFailed(request.id, errorCode, errorMessage);
                }
            }
        });
    }
}
