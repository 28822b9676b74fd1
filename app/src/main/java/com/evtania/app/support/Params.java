/*
 * Holds every setting of one document request and carries it in two ways. As a Parcelable,
 * writeToParcel and the Parcel constructor move all fields in one fixed order. The write and read
 * methods use a shorter DataOutputStream layout with only the source, types, title, addresses,
 * identifier, mode, upload broadcast switches and FTP settings. The nested enums name the source,
 * Office version, Office file type and image type. buildUploadAddress and isUploadToFTPServer
 * choose between HTTP and FTP upload from the same two fields.
 */
package com.evtania.app.support;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of one document request: where the document comes from, what it is, how it opens and where it
 * is uploaded. Carried in Bundles between the agent and the document services.
 */
public class Params implements Parcelable {

    public enum SourceType {
        NEW, LOCAL, REMOTE
    }

    public enum OfficeVersion {
        COMPATIBLE(""), LATEST("x");

        private final String suffix;

        OfficeVersion(String suffix) {
            this.suffix = suffix;
        }

        /** Appended to the legacy extension: "doc" + "x". */
        public String getSuffix() {
            return suffix;
        }
    }

    public enum OfficeFileType {
        WORD, WORD_X, EXCEL, EXCEL_X, POWER_POINT, POWER_POINT_X, PDF;

        public OfficeVersion toOfficeVersion() {
            // The version follows the constant's name: WORD_X ends in _X and gives LATEST, while
            // WORD and PDF give COMPATIBLE.
            return name().endsWith("_X") ? OfficeVersion.LATEST : OfficeVersion.COMPATIBLE;
        }
    }

    public enum ImageFileType {
        /**
         * Each type pairs its dotted extension with its MIME type; JPG and JFIF share image/jpeg
         * but differ in extension, so fromType tells them apart.
         */
        PNG(".png", "image/png"), JPG(".jpg", "image/jpeg"), BMP(".bmp", "image/bmp"),
        TIFF(".tiff", "image/tiff"), JFIF(".jfif", "image/jpeg");

        private final String type;
        private final String mimeType;

        ImageFileType(String type, String mimeType) {
            this.type = type;
            this.mimeType = mimeType;
        }

        public String getType() {
            return type;
        }

        public String getMimeType() {
            return mimeType;
        }

        /** Accepts the type with or without its dot, in any case; null when it names no image type. */
        public static ImageFileType fromType(String fileType) {
            if (fileType == null) return null;
            // "PNG" becomes ".PNG" and matches PNG; "jpeg" becomes ".jpeg", matches no extension
            // and gives null.
            String wanted = fileType.startsWith(".") ? fileType : "." + fileType;
            for (ImageFileType item : values()) {
                if (item.type.equalsIgnoreCase(wanted)) return item;
            }
            return null;
        }
    }

    /**
     * Download broadcast switches, carried in the Parcel but not in the stream that write
     * produces.
     */
    public int sendBroadcastOnDownloadComplete = 0;
    public int sendBroadcastOnDownloadFailed = 0;
    /**
     * Upload broadcast switches: the sendBroadcastOnUpload setters store the int as given, and the
     * isBroadcastOnUpload getters report any non-zero value as true, so 2 counts the same as 1.
     * Both the Parcel and the stream carry them.
     */
    private int broadcastOnUploadBegins = 0;
    private int broadcastOnUploadFailed = 0;
    private int broadcastOnUploadComplete = 0;

    private SourceType sourceType;
    private int docType;
    private String createType;
    private String fileType;
    private OfficeFileType rawFileType;
    /**
     * Stays LATEST when the object is built from a SourceType or by read(), since neither sets it;
     * the Parcel constructor overwrites it, possibly with null.
     */
    private OfficeVersion officeVersion = OfficeVersion.LATEST;
    private String documentTitle;
    private String documentRemoteAddress;
    private String documentLocalAddress;
    private String documentUploadAddress;
    private String uniqueIdentifier;
    /**
     * "Normal" unless set; both the Parcel and the stream can carry null here.
     */
    private String docMode = "Normal";
    private String reviseUser;
    private boolean enterReviseMode;
    private boolean showReviewPanel;
    private boolean alertOnUploadFailed;
    private int inkColor;
    private float inkWidth;
    private boolean usePenMode;
    private boolean deleteFileAfterUploadComplete;
    private boolean retryOnUploadFailed;
    private boolean disableAllActionsIfPossible;
    private boolean uploadToDominoServer;
    private int documentUploadFailedRetryTimes;
    private String presentActivityOnClickUploadNotification;
    private FTPUploadingConfig ftpUploadingConfig;
    /**
     * Starts as an empty list and is never replaced: the Parcel constructor fills this same list,
     * and getBookmarkReplacements returns it directly, so changes made through the getter change
     * this object.
     */
    private List<BookmarkReplacement> bookmarkReplacements = new ArrayList<>();

    /**
     * Only the source is set; every other field keeps its initial value until a setter runs.
     */
    public Params(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or moving a
     * field in one method without the other shifts every later value.
     */
    protected Params(Parcel in) {
        sendBroadcastOnDownloadComplete = in.readInt();
        sendBroadcastOnDownloadFailed = in.readInt();
        broadcastOnUploadBegins = in.readInt();
        broadcastOnUploadFailed = in.readInt();
        broadcastOnUploadComplete = in.readInt();
        // Enums travel by name, and null stays null; a name that is not a constant of these enums
        // makes valueOf throw IllegalArgumentException.
        String source = in.readString();
        sourceType = source == null ? null : SourceType.valueOf(source);
        docType = in.readInt();
        createType = in.readString();
        fileType = in.readString();
        String raw = in.readString();
        rawFileType = raw == null ? null : OfficeFileType.valueOf(raw);
        String version = in.readString();
        officeVersion = version == null ? null : OfficeVersion.valueOf(version);
        documentTitle = in.readString();
        documentRemoteAddress = in.readString();
        documentLocalAddress = in.readString();
        documentUploadAddress = in.readString();
        uniqueIdentifier = in.readString();
        docMode = in.readString();
        reviseUser = in.readString();
        // Booleans travel as ints, 1 for true and 0 for false; any non-zero int reads back as
        // true.
        enterReviseMode = in.readInt() != 0;
        showReviewPanel = in.readInt() != 0;
        alertOnUploadFailed = in.readInt() != 0;
        inkColor = in.readInt();
        inkWidth = in.readFloat();
        usePenMode = in.readInt() != 0;
        deleteFileAfterUploadComplete = in.readInt() != 0;
        retryOnUploadFailed = in.readInt() != 0;
        disableAllActionsIfPossible = in.readInt() != 0;
        uploadToDominoServer = in.readInt() != 0;
        documentUploadFailedRetryTimes = in.readInt();
        presentActivityOnClickUploadNotification = in.readString();
        // Read with its own class's loader; comes back null when writeParcelable was given null.
        ftpUploadingConfig = in.readParcelable(FTPUploadingConfig.class.getClassLoader());
        // readTypedList fills the list made by the field initializer, building each entry through
        // BookmarkReplacement.CREATOR.
        in.readTypedList(bookmarkReplacements, BookmarkReplacement.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sendBroadcastOnDownloadComplete);
        dest.writeInt(sendBroadcastOnDownloadFailed);
        dest.writeInt(broadcastOnUploadBegins);
        dest.writeInt(broadcastOnUploadFailed);
        dest.writeInt(broadcastOnUploadComplete);
        // Mirrors the Parcel constructor field for field; the two must change together.
        dest.writeString(sourceType == null ? null : sourceType.name());
        dest.writeInt(docType);
        dest.writeString(createType);
        dest.writeString(fileType);
        dest.writeString(rawFileType == null ? null : rawFileType.name());
        dest.writeString(officeVersion == null ? null : officeVersion.name());
        dest.writeString(documentTitle);
        dest.writeString(documentRemoteAddress);
        dest.writeString(documentLocalAddress);
        dest.writeString(documentUploadAddress);
        dest.writeString(uniqueIdentifier);
        dest.writeString(docMode);
        dest.writeString(reviseUser);
        dest.writeInt(enterReviseMode ? 1 : 0);
        dest.writeInt(showReviewPanel ? 1 : 0);
        dest.writeInt(alertOnUploadFailed ? 1 : 0);
        dest.writeInt(inkColor);
        dest.writeFloat(inkWidth);
        dest.writeInt(usePenMode ? 1 : 0);
        dest.writeInt(deleteFileAfterUploadComplete ? 1 : 0);
        dest.writeInt(retryOnUploadFailed ? 1 : 0);
        dest.writeInt(disableAllActionsIfPossible ? 1 : 0);
        dest.writeInt(uploadToDominoServer ? 1 : 0);
        dest.writeInt(documentUploadFailedRetryTimes);
        dest.writeString(presentActivityOnClickUploadNotification);
        dest.writeParcelable(ftpUploadingConfig, flags);
        // Written last, so the constructor's readTypedList must stay last as well.
        dest.writeTypedList(bookmarkReplacements);
    }

    /**
     * Writes a presence flag and then, only when present, the text in writeUTF's modified UTF-8
     * with a two-byte length; null therefore round-trips, and the text must encode to at most
     * 65535 bytes.
     */
    private static void writeNullable(DataOutputStream out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) out.writeUTF(value);
    }

    /**
     * Reads the flag written by writeNullable; false gives null without reading any text.
     */
    private static String readNullable(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * Writes what a viewer needs to be relaunched: where the document is, what it is and where it is uploaded.
     * read() reads the same layout.
     */
    public void write(DataOutputStream out) throws IOException {
        // Only these fields go into the stream; officeVersion, ink, revise and upload options, the
        // download switches, bookmark replacements and the rest come back from read with their
        // defaults.
        writeNullable(out, sourceType == null ? null : sourceType.name());
        out.writeInt(docType);
        writeNullable(out, fileType);
        writeNullable(out, rawFileType == null ? null : rawFileType.name());
        writeNullable(out, documentTitle);
        writeNullable(out, documentRemoteAddress);
        writeNullable(out, documentLocalAddress);
        writeNullable(out, documentUploadAddress);
        writeNullable(out, uniqueIdentifier);
        writeNullable(out, docMode);
        out.writeInt(broadcastOnUploadBegins);
        out.writeInt(broadcastOnUploadFailed);
        out.writeInt(broadcastOnUploadComplete);
        // The flag tells read whether FTP settings follow; FTPUploadingConfig.read must consume
        // exactly what FTPUploadingConfig.write emits.
        out.writeBoolean(ftpUploadingConfig != null);
        if (ftpUploadingConfig != null) ftpUploadingConfig.write(out);
    }

    /**
     * Reads the layout of write in the same order; a shorter stream ends in an EOFException, which
     * is an IOException.
     */
    public static Params read(DataInputStream in) throws IOException {
        String source = readNullable(in);
        // The source comes first because the constructor needs it; an unknown name throws
        // IllegalArgumentException rather than IOException.
        Params params = new Params(source == null ? null : SourceType.valueOf(source));
        params.docType = in.readInt();
        params.fileType = readNullable(in);
        String raw = readNullable(in);
        params.rawFileType = raw == null ? null : OfficeFileType.valueOf(raw);
        params.documentTitle = readNullable(in);
        params.documentRemoteAddress = readNullable(in);
        params.documentLocalAddress = readNullable(in);
        params.documentUploadAddress = readNullable(in);
        params.uniqueIdentifier = readNullable(in);
        params.docMode = readNullable(in);
        params.broadcastOnUploadBegins = in.readInt();
        params.broadcastOnUploadFailed = in.readInt();
        params.broadcastOnUploadComplete = in.readInt();
        if (in.readBoolean()) params.ftpUploadingConfig = FTPUploadingConfig.read(in);
        return params;
    }

    /**
     * Parcelable needs this CREATOR; newArray only sizes an array of nulls.
     */
    public static final Creator<Params> CREATOR = new Creator<Params>() {
        @Override
        public Params createFromParcel(Parcel in) {
            return new Params(in);
        }

        @Override
        public Params[] newArray(int size) {
            return new Params[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /** The address the document is uploaded to: the HTTP address, else the FTP server's. */
    public String buildUploadAddress() {
        if (documentUploadAddress != null) return documentUploadAddress;
        if (ftpUploadingConfig != null) {
            return "ftp://" + ftpUploadingConfig.getServerAddress() + ":" + ftpUploadingConfig.getServerPort()
                    + "/" + ftpUploadingConfig.getServerFolder();
        }
        return null;
    }

    public boolean isUploadToFTPServer() {
        // True exactly when buildUploadAddress takes its FTP branch: no HTTP upload address, but
        // FTP settings present.
        return documentUploadAddress == null && ftpUploadingConfig != null;
    }

    public void sendBroadcastOnUploadBegins(int value) {
        broadcastOnUploadBegins = value;
    }

    public void sendBroadcastOnUploadFailed(int value) {
        broadcastOnUploadFailed = value;
    }

    public void sendBroadcastOnUploadComplete(int value) {
        broadcastOnUploadComplete = value;
    }

    public boolean isBroadcastOnUploadBegins() {
        return broadcastOnUploadBegins != 0;
    }

    public boolean isBroadcastOnUploadFailed() {
        return broadcastOnUploadFailed != 0;
    }

    public boolean isBroadcastOnUploadComplete() {
        return broadcastOnUploadComplete != 0;
    }

    public SourceType getSourceType() { return sourceType; }
    public void setSourceType(SourceType sourceType) { this.sourceType = sourceType; }
    public int getDocType() { return docType; }
    public void setDocType(int docType) { this.docType = docType; }
    public String getCreateType() { return createType; }
    public void setCreateType(String createType) { this.createType = createType; }
    public String getFileType() { return fileType; }
    public void setFileType(String fileType) { this.fileType = fileType; }
    public OfficeFileType getRawFileType() { return rawFileType; }
    public void setRawFileType(OfficeFileType rawFileType) { this.rawFileType = rawFileType; }
    public OfficeVersion getOfficeVersion() { return officeVersion; }
    public void setOfficeVersion(OfficeVersion officeVersion) { this.officeVersion = officeVersion; }
    public String getDocumentTitle() { return documentTitle; }
    public void setDocumentTitle(String documentTitle) { this.documentTitle = documentTitle; }
    public String getDocumentRemoteAddress() { return documentRemoteAddress; }
    public void setDocumentRemoteAddress(String documentRemoteAddress) { this.documentRemoteAddress = documentRemoteAddress; }
    public String getDocumentLocalAddress() { return documentLocalAddress; }
    public void setDocumentLocalAddress(String documentLocalAddress) { this.documentLocalAddress = documentLocalAddress; }
    public String getDocumentUploadAddress() { return documentUploadAddress; }
    public void setDocumentUploadAddress(String documentUploadAddress) { this.documentUploadAddress = documentUploadAddress; }
    public String getUniqueIdentifier() { return uniqueIdentifier; }
    public void setUniqueIdentifier(String uniqueIdentifier) { this.uniqueIdentifier = uniqueIdentifier; }
    public String getDocMode() { return docMode; }
    public void setDocMode(String docMode) { this.docMode = docMode; }
    public String getReviseUser() { return reviseUser; }
    public void setReviseUser(String reviseUser) { this.reviseUser = reviseUser; }
    public boolean isEnterReviseMode() { return enterReviseMode; }
    public void setEnterReviseMode(boolean enterReviseMode) { this.enterReviseMode = enterReviseMode; }
    public boolean isShowReviewPanel() { return showReviewPanel; }
    public void setShowReviewPanel(boolean showReviewPanel) { this.showReviewPanel = showReviewPanel; }
    public boolean isAlertOnUploadFailed() { return alertOnUploadFailed; }
    public void setAlertOnUploadFailed(boolean alertOnUploadFailed) { this.alertOnUploadFailed = alertOnUploadFailed; }
    public int getInkColor() { return inkColor; }
    public void setInkColor(int inkColor) { this.inkColor = inkColor; }
    public float getInkWidth() { return inkWidth; }
    public void setInkWidth(float inkWidth) { this.inkWidth = inkWidth; }
    public boolean isUsePenMode() { return usePenMode; }
    public void setUsePenMode(boolean usePenMode) { this.usePenMode = usePenMode; }
    public boolean isDeleteFileAfterUploadComplete() { return deleteFileAfterUploadComplete; }
    public void setDeleteFileAfterUploadComplete(boolean value) { this.deleteFileAfterUploadComplete = value; }
    public boolean isRetryOnUploadFailed() { return retryOnUploadFailed; }
    public void setRetryOnUploadFailed(boolean retryOnUploadFailed) { this.retryOnUploadFailed = retryOnUploadFailed; }
    /**
     * These four fields have getters only, so from outside they keep the value read from the
     * Parcel or their default.
     */
    public boolean isDisableAllActionsIfPossible() { return disableAllActionsIfPossible; }
    public boolean isUploadToDominoServer() { return uploadToDominoServer; }
    public int getDocumentUploadFailedRetryTimes() { return documentUploadFailedRetryTimes; }
    public String getPresentActivityOnClickUploadNotification() { return presentActivityOnClickUploadNotification; }
    public FTPUploadingConfig getFtpUploadingConfig() { return ftpUploadingConfig; }
    public void setFtpUploadingConfig(FTPUploadingConfig ftpUploadingConfig) { this.ftpUploadingConfig = ftpUploadingConfig; }
    public List<BookmarkReplacement> getBookmarkReplacements() { return bookmarkReplacements; }

    @Override
    public String toString() {
        // Shows only the source, file type, title and local address; the other fields are left
        // out.
        return "Params{" + sourceType + ", " + fileType + ", " + documentTitle + ", " + documentLocalAddress + "}";
    }
}
