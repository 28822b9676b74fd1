/*
 * Holds PDF viewer options (annotation color and thickness, read flags, view mode, comment type,
 * draw type and page orientation) and carries them over three channels: default SharedPreferences
 * through store, restore and clear; a binary stream through write and read; and an Android Parcel
 * through writeToParcel and the Parcel constructor. The stream pair and the Parcel pair each write
 * and read the fields in one fixed order, and both sides must keep it. View and draw types travel
 * as integer codes, while comment type and orientation travel as enum names. The readMode and
 * readOnly flags are linked through setReadOnly and setViewMode, so the order of those calls
 * decides the final flags.
 */
package com.evtania.app.office.support.pdf.params;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.v7.preference.PreferenceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PDFSettings implements Parcelable {

    /**
     * Preference keys used by store, restore and clear. Each of these three methods touches all
     * fourteen keys, so a new persisted field needs its key added to every one of them.
     */
    private static final String KEY_ANNOTATION_RED = "pdf_annotationColorRed";

    private static final String KEY_ANNOTATION_GREEN = "pdf_annotationColorGreen";

    private static final String KEY_ANNOTATION_BLACK = "pdf_annotationColorBlack";

    private static final String KEY_ANNOTATION_COLOR = "pdf_annotationColor";

    private static final String KEY_ANNOTATION_THICKNESS = "pdf_annotationThickness";

    private static final String KEY_DELETE_LOCAL_FILE = "pdf_deleteLocalFile";

    private static final String KEY_UPLOAD_PROGRESS_DIALOG = "pdf_ShowUploadProgressDialog";

    private static final String KEY_OVERRIDE_APP_SETTINGS = "pdf_overrideAppSettings";

    private static final String KEY_COMMENT_PLAN = "pdf_commentPlan";

    private static final String KEY_DRAW_TYPE = "pdf_drawType";

    private static final String KEY_PAGE_ORIENTATION = "pdf_orientation";

    private static final String KEY_VIEW_MODE = "pdf_viewMode";

    private static final String KEY_READ_MODE = "pdf_readMode";

    private static final String KEY_READ_ONLY = "pdf_readOnly";


    /**
     * @deprecated 现在不再通过设置红色分量和绿色分量确定要存储的颜色值,请使用 {@link #setAnnotationColor(int)} 设置颜色
     */
    @Deprecated
    private int annotationColorRed;

    /**
     * @deprecated 现在不再通过设置红色分量和绿色分量确定要存储的颜色值,请使用 {@link #setAnnotationColor(int)} 设置颜色
     */
    @Deprecated
    private int annotationColorGreen;

    /**
     * @deprecated 现在不再通过设置红色分量和绿色分量确定要存储的颜色值,请使用 {@link #setAnnotationColor(int)} 设置颜色
     */
    @Deprecated
    private int annotationColorBlack;

    /**
     * Starts as Color.RED, and the no-arg and four-argument constructors leave it there. restore
     * falls back to Color.BLACK when the key is absent.
     */
    private int annotationColor = Color.RED;

    /**
     * 注解线的粗细
     */
    private float annotationThickness;

    /**
     * readMode and readOnly are tied together: setReadOnly assigns both, and setViewMode(READ)
     * clears both.
     */
    private boolean readMode;
    private boolean readOnly;
    /**
     * 移除本地缓存文件
     */
    private boolean deleteLocalFile;
    private boolean showUploadProgressDialog;
    private boolean overrideAppSettings;

    public boolean isOverrideAppSettings() {
        return overrideAppSettings;
    }

    /**
     * 查看模式:(阅读模式/书写模式）
     */
    private PDFViewMode viewMode = PDFViewMode.READ;

    /**
     * 翻页方向：(横向翻页/纵向翻页)
     */
    private PDFPageOrientation orientation = PDFPageOrientation.VERTICAL;


    /**
     * 批注类型
     */
    private PDFCommentType commentType = PDFCommentType.DEFAULT;

    /**
     * 绘图方式：（默认/仿真）
     */
    private PDFDrawType drawType = PDFDrawType.DEFAULT;

    /**
     * @param readMode true:只读模式 false:非只读模式
     */
    public PDFSettings(boolean readMode) {
        // Only readMode is set here. readOnly stays false and the other fields keep their
        // initializers, so thickness is 0 and the view mode is READ.
        this.readMode = readMode;
    }

    /**
     * Delegates to the component constructor with three legacy component values and thickness 7.5.
     * annotationColor keeps its Color.RED initializer.
     */
    public PDFSettings() {
        this(0xFC, 0x24, 0x1B, 7.5f);
    }

    /**
     * Removes every key that store writes, so the next restore falls back to its defaults. apply
     * commits in memory at once and writes to disk in the background.
     */
    public static void clear(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove(KEY_ANNOTATION_RED)
                .remove(KEY_ANNOTATION_GREEN)
                .remove(KEY_ANNOTATION_BLACK)
                .remove(KEY_ANNOTATION_COLOR)
                .remove(KEY_ANNOTATION_THICKNESS)
                .remove(KEY_DELETE_LOCAL_FILE)
                .remove(KEY_UPLOAD_PROGRESS_DIALOG)
                .remove(KEY_OVERRIDE_APP_SETTINGS)
                .remove(KEY_COMMENT_PLAN)
                .remove(KEY_DRAW_TYPE)
                .remove(KEY_PAGE_ORIENTATION)
                .remove(KEY_VIEW_MODE)
                .remove(KEY_READ_MODE)
                .remove(KEY_READ_ONLY)
                .apply();
    }


    /**
     * Mirrors write field for field: four ints, a float, five flag bytes, the view-mode int, the
     * comment-type name, the draw-type int and the orientation name. The no-arg constructor only
     * supplies an instance, since every field is then overwritten. A truncated stream raises
     * EOFException from the DataInputStream reads.
     */
    public static PDFSettings read(DataInputStream dis) throws IOException {
        PDFSettings settings = new PDFSettings();
        settings.setAnnotationColorRed(dis.readInt());
        settings.setAnnotationColorGreen(dis.readInt());
        settings.setAnnotationColorBlack(dis.readInt());
        settings.setAnnotationColor(dis.readInt());
        settings.setAnnotationThickness(dis.readFloat());

        // Any nonzero byte reads as true, matching the 0x01 and 0x00 that write emits. readMode is
        // assigned directly, so setReadOnly's linking of the two flags does not apply.
        settings.readMode = dis.readByte() != 0x00;
        settings.readOnly = dis.readByte() != 0x00;
        settings.deleteLocalFile = dis.readByte() != 0x00;
        settings.showUploadProgressDialog = dis.readByte() != 0x00;
        settings.overrideAppSettings = dis.readByte() != 0x00;
        settings.viewMode = PDFViewMode.fromValue(dis.readInt());
        // Enum valueOf throws IllegalArgumentException when the name matches no PDFCommentType
        // constant, and it never returns null. So setCommentType's null fallback is not reached
        // from here.
        settings.setCommentType(PDFCommentType.valueOf(dis.readUTF()));
        settings.setDrawType(PDFDrawType.fromValue(dis.readInt()));
        settings.setOrientation(PDFPageOrientation.valueOf(dis.readUTF()));
        return settings;
    }

    /**
     * @param annotationColorRed   批注线红色分量
     * @param annotationColorGreen 批注线绿色分量
     * @param annotationColorBlack 批注线黑色分量
     * @param thickness            批注线粗细 {@link #setAnnotationThickness(float)}
     */
    public PDFSettings(int annotationColorRed, int annotationColorGreen, int annotationColorBlack, float thickness) {
        // Sets only the legacy components and the thickness. annotationColor stays Color.RED and
        // viewMode stays READ.
        this.annotationColorRed = annotationColorRed;
        this.annotationColorGreen = annotationColorGreen;
        this.annotationColorBlack = annotationColorBlack;
        this.annotationThickness = thickness;
    }

    /**
     * @param annotationColor 要存储的颜色值 {@link #setAnnotationColor(int)}
     * @param thickness       批注线粗细 {@link #setAnnotationThickness(float)}
     */
    public PDFSettings(@ColorInt int annotationColor, float thickness) {
        // Unlike the other public constructors, this one starts in WRITE mode, assigned directly
        // without going through setViewMode.
        this.annotationColor = annotationColor;
        this.annotationThickness = thickness;
        viewMode = PDFViewMode.WRITE;
    }

    /**
     * @return 从存储文件中读取的设置
     */
    public PDFSettings restore(Context context) {
        // Overwrites every field of this instance and returns it, so new
        // PDFSettings().restore(context) yields the stored settings. With nothing stored, the
        // components are 0, the color is Color.BLACK, the thickness is 8.5, all flags are false
        // and the orientation is VERTICAL.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        this.annotationColorRed = settings.getInt(KEY_ANNOTATION_RED, 0x00);
        this.annotationColorGreen = settings.getInt(KEY_ANNOTATION_GREEN, 0x00);
        this.annotationColorBlack = settings.getInt(KEY_ANNOTATION_BLACK, 0x00);
        this.annotationColor = settings.getInt(KEY_ANNOTATION_COLOR, Color.BLACK);
        this.annotationThickness = settings.getFloat(KEY_ANNOTATION_THICKNESS, 8.5f);
        this.showUploadProgressDialog = settings.getBoolean(KEY_UPLOAD_PROGRESS_DIALOG, false);
        this.overrideAppSettings = settings.getBoolean(KEY_OVERRIDE_APP_SETTINGS, false);
        this.deleteLocalFile = settings.getBoolean(KEY_DELETE_LOCAL_FILE, false);
        // The default code 1 becomes WRITE through fromValue. So with no stored value the mode is
        // WRITE, even though the field initializer is READ.
        this.viewMode = PDFViewMode.fromValue(settings.getInt(KEY_VIEW_MODE, 1));
        // Both the stored name and the default must name a PDFCommentType constant, or valueOf
        // throws IllegalArgumentException.
        this.commentType = PDFCommentType.valueOf(settings.getString(KEY_COMMENT_PLAN, "USE_FINGER"));
        // The default 1 maps to DEFAULT. A stored 2 maps to SIM, and any other number also gives
        // DEFAULT.
        this.drawType = PDFDrawType.fromValue(settings.getInt(KEY_DRAW_TYPE, 1));
        // Both flags are read back as stored, bypassing setReadOnly and setViewMode. So a saved
        // combination such as readMode true with readOnly false survives.
        this.readMode = settings.getBoolean(KEY_READ_MODE, false);
        this.readOnly = settings.getBoolean(KEY_READ_ONLY, false);
        // Orientation is stored by name. valueOf throws for a name that is not HORIZON or
        // VERTICAL, unlike PDFPageOrientation.fromName, which would fall back to VERTICAL.
        this.orientation = PDFPageOrientation.valueOf(settings.getString(KEY_PAGE_ORIENTATION, PDFPageOrientation.VERTICAL.name()));
        return this;
    }

    /**
     * @param context 要存储配置文件的目标 {@link android.content.Context} 对象
     */
    public void store(Context context) {
        // Writes all fourteen keys in one editor with apply. viewMode, commentType, drawType and
        // orientation must be non-null here, since each is dereferenced. setViewMode, setDrawType
        // and setOrientation store whatever they are given.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(KEY_ANNOTATION_RED, getAnnotationColorRed())
                .putInt(KEY_ANNOTATION_GREEN, getAnnotationColorGreen())
                .putInt(KEY_ANNOTATION_BLACK, getAnnotationColorBlack())
                .putInt(KEY_ANNOTATION_COLOR, getAnnotationColor())
                .putFloat(KEY_ANNOTATION_THICKNESS, getAnnotationThickness())
                .putInt(KEY_VIEW_MODE, getViewMode().getValue())
                .putString(KEY_COMMENT_PLAN, getCommentType().name())
                .putInt(KEY_DRAW_TYPE, getDrawType().getValue())
                .putString(KEY_PAGE_ORIENTATION, getOrientation().name())
                .putBoolean(KEY_READ_MODE, isReadMode())
                .putBoolean(KEY_READ_ONLY, isReadOnly())
                .putBoolean(KEY_DELETE_LOCAL_FILE, isDeleteLocalFile())
                .putBoolean(KEY_UPLOAD_PROGRESS_DIALOG, isShowUploadProgressDialog())
                .putBoolean(KEY_OVERRIDE_APP_SETTINGS, isOverrideAppSettings())
                .apply();
    }

    /**
     * The field order here is the stream format and must match read exactly. Four ints and a float
     * take 20 bytes, and five flag bytes and two ints add 13. Each writeUTF adds a 2-byte length
     * plus the modified UTF-8 name, so orientation VERTICAL adds 10 bytes.
     */
    public void write(DataOutputStream dos) throws IOException {
        dos.writeInt(getAnnotationColorRed());
        dos.writeInt(getAnnotationColorGreen());
        dos.writeInt(getAnnotationColorBlack());
        dos.writeInt(getAnnotationColor());
        dos.writeFloat(getAnnotationThickness());
        dos.writeByte(isReadMode() ? 0x01 : 0x00);
        dos.writeByte(isReadOnly() ? 0x01 : 0x00);
        dos.writeByte(isDeleteLocalFile() ? 0x01 : 0x00);
        dos.writeByte(isShowUploadProgressDialog() ? 0x01 : 0x00);
        dos.writeByte(isOverrideAppSettings() ? 0x01 : 0x00);
        dos.writeInt(getViewMode().getValue());
        dos.writeUTF(getCommentType().name());
        dos.writeInt(getDrawType().getValue());
        dos.writeUTF(getOrientation().name());
    }


    /**
     * @return 批注线颜色
     * @deprecated 现在不再通过设置红色分量和绿色分量确定要存储的颜色值,请使用 {@link #setAnnotationColor(int)} 设置颜色
     */
    @Deprecated
    public int getAnnotationColorRed() {
        return annotationColorRed;
    }

    /**
     * @param annotationColorRed 批注线颜色
     * @deprecated 现在不再通过设置红色分量和绿色分量确定要存储的颜色值,请使用 {@link #setAnnotationColor(int)} 设置颜色
     */
    @Deprecated
    public void setAnnotationColorRed(int annotationColorRed) {
        this.annotationColorRed = annotationColorRed;
    }

    /**
     * @return 批注线颜色
     * @deprecated 现在不再通过设置红色分量和绿色分量确定要存储的颜色值,请使用 {@link #setAnnotationColor(int)} 设置颜色
     */
    @Deprecated
    public int getAnnotationColorGreen() {
        return annotationColorGreen;
    }

    /**
     * @param annotationColorGreen 批注线颜色
     * @deprecated 现在不再通过设置红色分量和绿色分量确定要存储的颜色值,请使用 {@link #setAnnotationColor(int)} 设置颜色
     */
    @Deprecated
    public void setAnnotationColorGreen(int annotationColorGreen) {
        this.annotationColorGreen = annotationColorGreen;
    }

    /**
     * @return 批注线颜色
     * @deprecated 现在不再通过设置红色分量和绿色分量确定要存储的颜色值,请使用 {@link #setAnnotationColor(int)} 设置颜色
     */
    @Deprecated
    public int getAnnotationColorBlack() {
        return annotationColorBlack;
    }

    /**
     * @param annotationColorBlack 批注线颜色
     * @deprecated 现在不再通过设置红色分量和绿色分量确定要存储的颜色值,请使用 {@link #setAnnotationColor(int)} 设置颜色
     */
    @Deprecated
    public void setAnnotationColorBlack(int annotationColorBlack) {
        this.annotationColorBlack = annotationColorBlack;
    }


    public float getAnnotationThickness() {
        return annotationThickness;
    }

    public void setAnnotationThickness(float annotationThickness) {
        // No range check is made: any float, including zero or a negative value, is stored and
        // persisted as given.
        this.annotationThickness = annotationThickness;
    }

    @ColorInt
    public int getAnnotationColor() {
        return this.annotationColor;
    }

    public void setAnnotationColor(@ColorInt int annotationColor) {
        // No check is made on the value; it passes unchanged to store, write and the Parcel.
        this.annotationColor = annotationColor;
    }

    /**
     * @deprecated 请使用 {@link #getAnnotationColor()} 获取颜色
     */
    @Deprecated
    @ColorInt
    public int getColor() {
        // Returns the same field as getAnnotationColor.
        return annotationColor;
    }

    /**
     * @return 是否删除本地文件
     */
    public boolean isDeleteLocalFile() {
        return deleteLocalFile;
    }

    /**
     * @param deleteLocalFile 删除本地文件
     */
    public void setDeleteLocalFile(boolean deleteLocalFile) {
        this.deleteLocalFile = deleteLocalFile;
    }

    @Deprecated
    public boolean isReadMode() {
        // readMode can change without setReadMode, because setReadOnly and setViewMode(READ) also
        // assign it.
        return readMode;
    }

    @Deprecated
    public void setReadMode(boolean readMode) {
        this.readMode = readMode;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        // The chained assignment gives both flags the same value, so setReadOnly(true) also makes
        // isReadMode() return true. setReadMode leaves readOnly alone.
        this.readMode = this.readOnly = readOnly;
    }

    public boolean isShowUploadProgressDialog() {
        return showUploadProgressDialog;
    }

    public void setShowUploadProgressDialog(boolean showUploadProgressDialog) {
        this.showUploadProgressDialog = showUploadProgressDialog;
    }

    public void setOverrideAppSettings(boolean overrideAppSettings) {
        this.overrideAppSettings = overrideAppSettings;
    }

    public PDFViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(PDFViewMode mode) {
        // Choosing READ clears both flags, while WRITE leaves them. Order matters:
        // setReadOnly(true) then setViewMode(READ) ends with readOnly false, while the reverse
        // order ends with it true.
        this.viewMode = mode;
        if (mode == PDFViewMode.READ) {
            this.readOnly = false;
            this.readMode = false;
        }
    }

    public PDFCommentType getCommentType() {
        return commentType;
    }

    public void setCommentType(PDFCommentType commentType) {
        // Null becomes DEFAULT, so store, write and writeToParcel can call name() on the field.
        if (commentType == null) {
            commentType = PDFCommentType.DEFAULT;
        }
        this.commentType = commentType;
    }

    public PDFPageOrientation getOrientation() {
        return orientation;
    }

    public void setOrientation(PDFPageOrientation orientation) {
        this.orientation = orientation;
    }

    public PDFDrawType getDrawType() {
        return drawType;
    }

    public void setDrawType(PDFDrawType type) {
        this.drawType = type;
    }

    @Override
    public String toString() {
        // Leaves out readMode and the three legacy component values.
        return "PDFSettings{" +
                "readOnly=" + readOnly +
                ", deleteLocalFile=" + deleteLocalFile +
                ", viewMode=" + viewMode +
                ", orientation=" + orientation +
                ", commentType=" + commentType +
                ", drawType=" + drawType +
                ", showUploadProgressDialog=" + showUploadProgressDialog +
                ", overrideAppSettings=" + overrideAppSettings +
                ", annotationThickness=" + annotationThickness +
                ", annotationColor=" + annotationColor +
                '}';
    }


    @Override
    public int describeContents() {
        // 0 means the Parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses the same field order as write, but on a Parcel and reading fields directly rather
        // than through getters. The Parcel constructor must read back in exactly this order, and
        // strings go through writeString to match its readString.
        dest.writeInt(annotationColorRed);
        dest.writeInt(annotationColorGreen);
        dest.writeInt(annotationColorBlack);
        dest.writeInt(annotationColor);
        dest.writeFloat(annotationThickness);
        dest.writeByte(readMode ? (byte) 1 : (byte) 0);
        dest.writeByte(readOnly ? (byte) 1 : (byte) 0);
        dest.writeByte(deleteLocalFile ? (byte) 1 : (byte) 0);
        dest.writeByte(showUploadProgressDialog ? (byte) 1 : (byte) 0);
        dest.writeByte(overrideAppSettings ? (byte) 1 : (byte) 0);
        dest.writeInt(viewMode.getValue());
        dest.writeString(commentType.name());
        dest.writeInt(drawType.getValue());
        dest.writeString(orientation.name());
    }

    /**
     * Assigns fields directly, so setCommentType's null fallback is skipped. valueOf throws on a
     * name that matches no constant, and a null string from readString makes it throw
     * NullPointerException.
     */
    protected PDFSettings(Parcel in) {
        this.annotationColorRed = in.readInt();
        this.annotationColorGreen = in.readInt();
        this.annotationColorBlack = in.readInt();
        this.annotationColor = in.readInt();
        this.annotationThickness = in.readFloat();
        this.readMode = in.readByte() != 0;
        this.readOnly = in.readByte() != 0;
        this.deleteLocalFile = in.readByte() != 0;
        this.showUploadProgressDialog = in.readByte() != 0;
        this.overrideAppSettings = in.readByte() != 0;
        this.viewMode = PDFViewMode.fromValue(in.readInt());
        this.commentType = PDFCommentType.valueOf(in.readString());
        this.drawType = PDFDrawType.fromValue(in.readInt());
        this.orientation = PDFPageOrientation.valueOf(in.readString());
    }

    /**
     * Android uses this CREATOR to rebuild instances from a Parcel. newArray returns an array
     * whose slots are all null.
     */
    public static final Creator<PDFSettings> CREATOR = new Creator<PDFSettings>() {
        @Override
        public PDFSettings createFromParcel(Parcel source) {
            return new PDFSettings(source);
        }

        @Override
        public PDFSettings[] newArray(int size) {
            return new PDFSettings[size];
        }
    };
}
