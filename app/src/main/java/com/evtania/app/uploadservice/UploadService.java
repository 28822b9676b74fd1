package com.evtania.app.uploadservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs upload requests on a worker thread and tells their delegates on the main thread.
 */
public final class UploadService {
    /** Tells this app's uploads apart from others'. */
    public static String NAMESPACE = "com.evtania.app.uploadservice";
    /** Each retry waits this many times longer than the one before. */
    public static int BACKOFF_MULTIPLIER = 2;
    /** The wait before the first retry. */
    static final long INITIAL_RETRY_WAIT_MS = 1000;

    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UploadService() {
    }
}
