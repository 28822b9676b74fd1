/*
 * Tracks one upload's id, start time and byte counts; the upload sets uploaded bytes through
 * progress, and the delegate reads rate and percent from it.
 */
package com.evtania.app.uploadservice;

/**
 * The state of one upload.
 */
public class UploadInfo {
    private final String uploadId;
    private final long startTime;
    private long uploadedBytes;
    private long totalBytes;

    UploadInfo(String uploadId, long totalBytes) {
        this.uploadId = uploadId;
        this.totalBytes = totalBytes;
        this.startTime = System.currentTimeMillis();
    }

    void setUploadedBytes(long uploadedBytes) {
        this.uploadedBytes = uploadedBytes;
    }

    public String getUploadId() {
        return uploadId;
    }

    /** Milliseconds since the upload began. */
    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    /** Kbit/s so far. */
    public double getUploadRate() {
        long elapsed = getElapsedTime();
        // Bytes times 8 over milliseconds is bits per millisecond, i.e. kbit/s: 125000 bytes in
        // 1000 ms gives 1000.
        return elapsed == 0 ? 0 : uploadedBytes * 8.0 / elapsed;
    }

    public int getProgressPercent() {
        // Integer percent, rounded down: 150 of 200 bytes gives 75; a total of 0 gives 0 instead
        // of a division by zero.
        return totalBytes == 0 ? 0 : (int) (uploadedBytes * 100 / totalBytes);
    }
}
