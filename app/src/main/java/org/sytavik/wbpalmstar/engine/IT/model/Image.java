package org.sytavik.wbpalmstar.engine.IT.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image of the device's gallery, as the picker, the preview and the feedback form hand it on.
 */
public class Image implements Parcelable {

    private int id;
    private String name;
    private String path;
    private String thumbPath;
    private long date;
    private String folderName;

    public Image() {
    }

    protected Image(Parcel in) {
        id = in.readInt();
        name = in.readString();
        path = in.readString();
        thumbPath = in.readString();
        date = in.readLong();
        folderName = in.readString();
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(thumbPath);
        dest.writeLong(date);
        dest.writeString(folderName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Two entries are the same image when their paths are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Image && path != null && path.equals(((Image) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    public String getPath() {
        return path;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }
}
