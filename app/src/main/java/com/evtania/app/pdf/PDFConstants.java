/*
 * Keeps the PDF viewer's runtime settings in one lazily created shared instance, and clear() drops
 * it so the next getInstance() starts again from the field defaults. The comment-type, orientation
 * and view-mode setters turn null into their defaults, the pen-width setter resets out-of-range
 * values, and canWrite is the inverse of readOnly.
 */
package com.evtania.app.pdf;

import android.graphics.Color;

import com.evtania.app.office.support.pdf.params.PDFCommentType;
import com.evtania.app.office.support.pdf.params.PDFDrawType;
import com.evtania.app.office.support.pdf.params.PDFPageOrientation;
import com.evtania.app.office.support.pdf.params.PDFViewMode;

/**
 * 大部分参数是不改变的，但是运行时可能会改变的参数
 * 诸如阅读模式等。
 */
public final class PDFConstants {

    private static PDFConstants Instance = null;

    /**
     * These initial values are what a fresh instance reports after clear().
     */
    private PDFCommentType commentType = PDFCommentType.DEFAULT;

    private boolean deleteLocalFile;

    /**
     * Defaults to false, so canWrite returns true until setReadOnly(true) is called.
     */
    private boolean readOnly;

    private PDFViewMode viewMode = PDFViewMode.READ;

    private PDFDrawType drawType = PDFDrawType.DEFAULT;

    private PDFPageOrientation orientation = PDFPageOrientation.VERTICAL;

    private int signatureColor = Color.BLACK;
    /**
     * Default pen width, and also the value setSignatureDrawingWidth falls back to.
     */
    private float signatureDrawingWidth = 8.6f;

    public static void clear() {
        Instance = null;
    }

    public static PDFConstants getInstance() {
        if (Instance == null) {
            // Created on the first call, and again on the first call after clear().
            Instance = new PDFConstants();
        }
        return Instance;
    }

    public boolean canWrite() {
        return !readOnly;
    }

    public PDFCommentType getCommentType() {
        return commentType;
    }

    public PDFDrawType getDrawType() {
        return drawType;
    }

    public PDFPageOrientation getOrientation() {
        return orientation;
    }

    public int getSignatureColor() {
        return signatureColor;
    }

    public float getSignatureDrawingWidth() {
        return signatureDrawingWidth;
    }

    public PDFViewMode getViewMode() {
        return viewMode;
    }

    public boolean isDeleteLocalFile() {
        return deleteLocalFile;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * 设置批注的显示模式
     * @param commentType 批注类型
     */
    public void setCommentType(final PDFCommentType commentType) {
        this.commentType = commentType == null ? PDFCommentType.DEFAULT : commentType;
    }

    public void setDeleteLocalFile(final boolean deleteLocalFile) {
        this.deleteLocalFile = deleteLocalFile;
    }

    /**
     * 设置文档draw(显示?笔迹)类型
     * @param drawType draw类型
     */
    public void setDrawType(final PDFDrawType drawType) {
        // Unlike the other enum setters, this stores null as given, so getDrawType can return
        // null.
        this.drawType = drawType;
    }

    /**
     * 设置文档视图堆叠类型
     * @param orientation 堆叠类型
     */
    public void setOrientation(final PDFPageOrientation orientation) {
        this.orientation = orientation == null ? PDFPageOrientation.VERTICAL : orientation;
    }

    /**
     * 设置只读模式(禁写)
     * @param readOnly 只读标志
     */
    public void setReadOnly(final boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setSignatureColor(final int signatureColor) {
        this.signatureColor = signatureColor;
    }

    /**
     * 设置签名的画笔笔宽
     * @param width 笔宽
     */
    public void setSignatureDrawingWidth(final float width) {
        // Widths outside 1 to 32 inclusive are reset to 8.6 rather than clamped: 0.5 gives 8.6, 32
        // is kept, 33 gives 8.6.
        if (width < 1 || width > 32)
            signatureDrawingWidth = 8.6f;
        else
            signatureDrawingWidth = width;
    }

    /**
     * 设置视图显示模式
     * @param viewMode 视图的显示模式
     */
    public void setViewMode(final PDFViewMode viewMode) {
        // A null view mode falls back to READ, the field's initial value.
        this.viewMode = viewMode == null ? PDFViewMode.READ : viewMode;
    }
}
