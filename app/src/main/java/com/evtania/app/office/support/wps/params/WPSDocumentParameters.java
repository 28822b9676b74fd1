/*
 * Base for the options used when opening a document. String constants name the open modes, and
 * each instance holds an identifier for the document plus a flag that decides whether a failed
 * upload should raise an alert. Subclasses may set uniqueIdentifier directly because the field is
 * protected.
 */
package com.evtania.app.office.support.wps.params;

/**
 * 打开文档选项
 */
abstract public class WPSDocumentParameters {

    /**
     * Holds the same string as OPEN_IN_HAND_SIGNATURE, so the two cannot be told apart by value.
     */
    public static final String EDIT_MODE = "EditMode";

    public static final String OPEN_IN_NORMAL = "Normal";

    /**
     * 以只读模式打开
     */
    public static final String OPEN_IN_READ = "ReadMode";

    /**
     * 打开后直接进入编辑模式
     * 打开手写签名
     */
    public static final String OPEN_IN_HAND_SIGNATURE = "EditMode";

    /**
     * 以只读模式打开
     */
    public static final String OPEN_IN_READONLY = "ReadOnly";

    /**
     * 以只保存模式打开
     */
    public static final String SAVE_ONLY = "SaveOnly";

    /**
     * Defaults to false, so no alert is shown unless setAlertOnUploadFailed(true) is called.
     */
    private boolean alertOnUploadFailed;

    protected String uniqueIdentifier;

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    /**
     * 上传失败时是否出现提示对话框
     */
    public void setAlertOnUploadFailed(boolean b) {
        this.alertOnUploadFailed = b;
    }

    /**
     * Stores the given file id as it is, with no validation.
     */
    public void setUniqueIdentifier(String fileId) {
        uniqueIdentifier = fileId;
    }

    /**
     * 上传失败时是否出现提示对话框
     */
    public boolean shouldAlertOnUploadFailed() {
        return alertOnUploadFailed;
    }
}
