/*
 * Holds the options for opening a word-processing document in the external editor, and carries
 * them between components as a Parcelable. Callers build an instance with the no-argument
 * constructor and the setters. writeToParcel flattens the inherited uniqueIdentifier and this
 * class's own fields into a Parcel. CREATOR rebuilds an instance through the protected Parcel
 * constructor, which must read the values back in the same order. The two menu-bar lists are
 * nested Parcelables, each written as a single entry.
 */
package com.evtania.app.office.support.wps.params;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class WPSWordParameters extends WPSDocumentParameters implements Parcelable {

    /**
     * Android uses this factory to unmarshal instances: createFromParcel delegates to the Parcel
     * constructor, and newArray only allocates an empty array of the requested size.
     */
    public final static Creator<WPSWordParameters> CREATOR = new Creator<WPSWordParameters>() {

        public WPSWordParameters createFromParcel(Parcel source) {
            return new WPSWordParameters(source);
        }


        public WPSWordParameters[] newArray(int size) {
            return new WPSWordParameters[size];
        }
    };

    private String username;
    /**
     * These defaults apply only to objects built with the no-argument constructor; an object read
     * from a Parcel takes whatever values were written.
     */
    private int inkColor = Color.BLACK;
    private float inkWidth = 8.8f;
    private String openInView;
    private boolean revisionMode;
    private boolean showReviewPanel;
    private boolean usePenMode;
    private boolean deleteLocalFile;

    private WPSMenuBarViewDisabledList menuBarViewDisabledList;
    private WPSMenuBarViewHiddenList menuBarViewHiddenList;

    public WPSWordParameters() {
        super();
        // Only the no-argument path sets this default, and the Parcel constructor overwrites it
        // with the stored string, which may be null.
        openInView = "Normal";
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here is the wire format: the Parcel constructor reads the same
        // eleven values in the same sequence, so adding, removing or reordering a field means
        // changing both methods together.
        dest.writeString(this.uniqueIdentifier);
        dest.writeString(this.username);
        dest.writeInt(this.inkColor);
        dest.writeFloat(this.inkWidth);
        dest.writeString(this.openInView);
        // Each flag is written as one byte, 1 for true and 0 for false, and the reader treats any
        // non-zero byte as true.
        dest.writeByte(this.revisionMode ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showReviewPanel ? (byte) 1 : (byte) 0);
        dest.writeByte(this.usePenMode ? (byte) 1 : (byte) 0);
        dest.writeByte(this.deleteLocalFile ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.menuBarViewDisabledList, flags);
        dest.writeParcelable(this.menuBarViewHiddenList, flags);
    }

    protected WPSWordParameters(Parcel in) {
        this.uniqueIdentifier = in.readString();
        this.username = in.readString();
        this.inkColor = in.readInt();
        this.inkWidth = in.readFloat();
        this.openInView = in.readString();
        this.revisionMode = in.readByte() != 0;
        this.showReviewPanel = in.readByte() != 0;
        this.usePenMode = in.readByte() != 0;
        this.deleteLocalFile = in.readByte() != 0;
        // The class loader of each list type is passed so the nested Parcelable can be rebuilt
        // when the Parcel is read in another component, and a list written as null comes back as
        // null.
        this.menuBarViewDisabledList = in.readParcelable(WPSMenuBarViewDisabledList.class.getClassLoader());
        this.menuBarViewHiddenList = in.readParcelable(WPSMenuBarViewHiddenList.class.getClassLoader());
    }

    public boolean isDeleteLocalFile() {
        return deleteLocalFile;
    }

    public void setDeleteLocalFile(boolean deleteLocalFile) {
        this.deleteLocalFile = deleteLocalFile;
    }

    public int getInkColor() {
        return inkColor;
    }

    public void setInkColor(int inkColor) {
        this.inkColor = inkColor;
    }

    public float getInkWidth() {
        return inkWidth;
    }

    public void setInkWidth(float inkWidth) {
        this.inkWidth = inkWidth;
    }

    public WPSMenuBarViewDisabledList getMenuBarViewDisabledList() {
        return menuBarViewDisabledList;
    }

    public void setMenuBarViewDisabledList(WPSMenuBarViewDisabledList menuBarViewDisabledList) {
        this.menuBarViewDisabledList = menuBarViewDisabledList;
    }

    public WPSMenuBarViewHiddenList getMenuBarViewHiddenList() {
        return menuBarViewHiddenList;
    }

    public void setMenuBarViewHiddenList(WPSMenuBarViewHiddenList menuBarViewHiddenList) {
        this.menuBarViewHiddenList = menuBarViewHiddenList;
    }

    public String getOpenInView() {
        return openInView;
    }

    public void setOpenInView(String openInView) {
        this.openInView = openInView;
    }

    public boolean isRevisionMode() {
        return revisionMode;
    }

    public void setRevisionMode(boolean revisionMode) {
        this.revisionMode = revisionMode;
    }

    public boolean isShowReviewPanel() {
        return showReviewPanel;
    }

    public void setShowReviewPanel(boolean showReviewPanel) {
        this.showReviewPanel = showReviewPanel;
    }

    public boolean isUsePenMode() {
        return usePenMode;
    }

    public void setUsePenMode(boolean usePenMode) {
        this.usePenMode = usePenMode;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
