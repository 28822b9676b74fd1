/*
 * Holds one download's settings, set by chainable setters, plus cancel and status flags that are
 * volatile so a change made on one thread is seen on others.
 */
package com.evtania.app.downloader;

import android.net.Uri;

/**
 * One file to download: from where, to where, and who is told.
 */
public class DownloadRequest {

    public enum Priority {
        LOW, NORMAL, HIGH
    }

    final Uri uri;
    /**
     * destinationUri and the listener stay null until set.
     */
    Uri destinationUri;
    Priority priority = Priority.NORMAL;
    DownloadStatusListener listener;
    /**
     * Defaults to a 5000 ms timeout, one retry and a backoff multiplier of 1.
     */
    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(5000, 1, 1);
    volatile boolean cancelled;
    volatile int status = ThinDownloadManager.STATUS_PENDING;
    /**
     * Stays 0 until assigned.
     */
    int id;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }
}
