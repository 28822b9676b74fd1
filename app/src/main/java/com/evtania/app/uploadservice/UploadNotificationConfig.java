/*
 * Collects notification settings through chainable setters, each storing one value and returning
 * this. The fields are package-visible, so other classes in the uploadservice package can read
 * them directly. Until a setter runs, a field keeps Java's default: 0 for icon, null for the
 * strings and the intent, false for the flags.
 */
package com.evtania.app.uploadservice;

import android.content.Intent;

/**
 * How an upload is shown in the notification area.
 */
public class UploadNotificationConfig {
    int icon;
    String title;
    String inProgressMessage;
    String completedMessage;
    String errorMessage;
    boolean autoClearOnSuccess;
    boolean clearOnAction;
    boolean ringToneEnabled;
    /**
     * Stored as passed; null means none was set.
     */
    Intent clickIntent;

    public UploadNotificationConfig setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public UploadNotificationConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    public UploadNotificationConfig setInProgressMessage(String message) {
        this.inProgressMessage = message;
        return this;
    }

    public UploadNotificationConfig setCompletedMessage(String message) {
        this.completedMessage = message;
        return this;
    }

    public UploadNotificationConfig setErrorMessage(String message) {
        this.errorMessage = message;
        return this;
    }

    public UploadNotificationConfig setAutoClearOnSuccess(boolean autoClearOnSuccess) {
        this.autoClearOnSuccess = autoClearOnSuccess;
        return this;
    }

    public UploadNotificationConfig setClearOnAction(boolean clearOnAction) {
        this.clearOnAction = clearOnAction;
        return this;
    }

    public UploadNotificationConfig setRingToneEnabled(boolean ringToneEnabled) {
        this.ringToneEnabled = ringToneEnabled;
        return this;
    }

    public UploadNotificationConfig setClickIntent(Intent clickIntent) {
        this.clickIntent = clickIntent;
        return this;
    }
}
