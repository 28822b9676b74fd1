/*
 * Base for uploads: subclasses gather files and settings through chainable setters and implement
 * upload, and startUpload runs upload on UploadService's executor, retrying with growing waits.
 * Delegate calls are posted to the main thread, so onProgress, onCompleted and onError run there,
 * not on the worker. Setters belong before startUpload, since the worker reads the fields when it
 * runs.
 */
package com.evtania.app.uploadservice;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An upload that runs on UploadService's worker thread, is tried again on failure, and tells its delegate.
 */
public abstract class UploadRequest<R extends UploadRequest<R>> {
    protected final Context context;
    /**
     * Filled by subclasses' add methods after checkedFile; read for the total size and for
     * auto-delete.
     */
    protected final List<File> files = new ArrayList<>();
    protected UploadNotificationConfig notificationConfig;
    protected boolean autoDeleteFiles;
    protected int maxRetries;
    private UploadStatusDelegate delegate;

    protected UploadRequest(Context context) {
        this.context = context;
    }

    /**
     * Lets base-class setters return the subclass type, so calls chain.
     */
    @SuppressWarnings("unchecked")
    protected R self() {
        return (R) this;
    }

    public R setNotificationConfig(UploadNotificationConfig config) {
        this.notificationConfig = config;
        return self();
    }

    public R setAutoDeleteFilesAfterSuccessfulUpload(boolean autoDelete) {
        this.autoDeleteFiles = autoDelete;
        return self();
    }

    public R setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return self();
    }

    public R setDelegate(UploadStatusDelegate delegate) {
        this.delegate = delegate;
        return self();
    }

    protected File checkedFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            throw new IllegalArgumentException("file not found: " + path);
        }
        return file;
    }

    /** Sends the files; answers the server's response. */
    protected abstract ServerResponse upload(UploadInfo info) throws Exception;

    /** Starts the upload; answers its id. */
    public String startUpload() {
        // The id is returned at once, before the upload has run.
        final String uploadId = UUID.randomUUID().toString();
        long total = 0;
        // Sizes are taken now, when startUpload is called, not when the worker sends the files.
        for (File file : files) total += file.length();
        final UploadInfo info = new UploadInfo(uploadId, total);
        UploadService.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Exception failure = null;
                long wait = UploadService.INITIAL_RETRY_WAIT_MS;
                // There are max(0, maxRetries) + 1 attempts: maxRetries 2 gives three, with waits
                // of 1000 ms then 2000 ms when BACKOFF_MULTIPLIER is 2; a negative value gives one
                // attempt.
                for (int attempt = 0; attempt <= Math.max(0, maxRetries); attempt++) {
                    try {
                        final ServerResponse response = upload(info);
                        // Deletion runs on the worker only after a successful upload, and delete
                        // results are not checked.
                        if (autoDeleteFiles) {
                            for (File file : files) file.delete();
                        }
                        post(new Runnable() {
                            @Override
                            public void run() {
                                delegate.onCompleted(info, response);
                            }
                        });
                        return;
                    } catch (Exception e) {
                        failure = e;
                        // No wait follows the last attempt, so the error is reported right away.
                        if (attempt < maxRetries) {
                            try {
                                Thread.sleep(wait);
                            } catch (InterruptedException interrupted) {
                                // An interrupt during the wait stops retrying and reports the last
                                // failure.
                                break;
                            }
                            wait *= UploadService.BACKOFF_MULTIPLIER;
                        }
                    }
                }
                final Exception error = failure;
                post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onError(info, error);
                    }
                });
            }
        });
        return uploadId;
    }

    /**
     * Called by subclasses from the worker thread; the delegate sees the value on the main thread.
     */
    protected void progress(final UploadInfo info, long uploadedBytes) {
        info.setUploadedBytes(uploadedBytes);
        post(new Runnable() {
            @Override
            public void run() {
                delegate.onProgress(info);
            }
        });
    }

    private void post(Runnable runnable) {
        // Without a delegate nothing is posted, so every notice is dropped.
        if (delegate != null) UploadService.MAIN.post(runnable);
    }
}
