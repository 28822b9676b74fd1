/*
 * Groups the listener interfaces for document events: opening started, opening failed, opened with
 * an error code and file type, closed, and the start, progress, completion and failure of a
 * download.
 */
package com.evtania.app.support;

/**
 * The document events the agent hands to its listeners.
 */
public final class DocumentsEvents {

    /**
     * Private so this holder class is never instantiated.
     */
    private DocumentsEvents() {
    }

    public interface OnStartOpenDocument {
        void onStartOpenDocument(String documentTitle, boolean isReadOnly);
    }

    public interface OnOpenDocumentFailed {
        void onOpenDocumentFailed(Exception reason);
    }

    public interface OnDocumentOpened {
        void onDocumentOpened(int errorCode, Params.OfficeFileType fileType);
    }

    public interface OnDocumentClosed {
        void onDocumentClosed(String documentTitle, boolean byUserInteraction);
    }

    public interface OnDownloadDocumentEvents {
        void onDownloadStart(String documentRemotePath);

        void onDownloadProgress(long downloadedSize, long totalBytes, int percent, String savePath);

        void onDownloadComplete(String documentLocalPath);

        void onDownloadFailed(int errorCode, String message);
    }
}
