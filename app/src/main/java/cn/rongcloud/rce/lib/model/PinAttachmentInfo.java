/*
 * Holds one attachment's metadata (owning pin id, own id, name, MIME type, size, URL and creation
 * time) and lets Android pass it between components as a Parcelable. writeToParcel writes the
 * seven fields in a fixed order. The Parcel constructor, reached through CREATOR, reads them back
 * in that same order.
 */
package cn.rongcloud.rce.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PinAttachmentInfo implements Parcelable {

    private String pin_uid; //关联的pin Id
    private String uid; //附件 id
    private String name; //附件名称
    private String mime_type; //附件类型
    private long size; //附件大小
    private String url; //附件url
    private long create_dt; //附件创建时间

    /**
     * Reads must match writeToParcel exactly: four strings, a long, a string, a long. Reordering
     * either side, or adding a field to only one side, shifts every later value.
     */
    protected PinAttachmentInfo(Parcel in) {
        pin_uid = in.readString();
        uid = in.readString();
        name = in.readString();
        mime_type = in.readString();
        size = in.readLong();
        url = in.readString();
        create_dt = in.readLong();
    }

    /**
     * Leaves every string null and both longs 0 until the setters fill them.
     */
    public PinAttachmentInfo() {

    }

    /**
     * Android's unmarshalling code looks up this public static CREATOR field by name to rebuild
     * instances from a Parcel.
     */
    public static final Creator<PinAttachmentInfo> CREATOR = new Creator<PinAttachmentInfo>() {
        @Override
        public PinAttachmentInfo createFromParcel(Parcel in) {
            return new PinAttachmentInfo(in);
        }

        @Override
        public PinAttachmentInfo[] newArray(int size) {
            return new PinAttachmentInfo[size];
        }
    };

    public String getAttachUrl() {
        return url;
    }

    public long getCreateTime() {
        return create_dt;
    }

    public String getMimeType()  {
        return mime_type;
    }

    public String getName() {
        return name;
    }

    public String getPinUid() {
        return pin_uid;
    }

    public long getSize() {
        return size;
    }

    public String getUid() {
        return uid;
    }

    public void setAttachUrl(String attachUrl) {
        this.url = attachUrl;
    }

    public void setCreateTime(long createTime) {
        this.create_dt = createTime;
    }

    public void setMimeType(String mineType) {
        this.mime_type = mineType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPinUid(String pinId) {
        this.pin_uid = pinId;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUid(String id) {
        this.uid = id;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here fixes the layout that the Parcel constructor reads back. flags is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pin_uid);
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(mime_type);
        dest.writeLong(size);
        dest.writeString(url);
        dest.writeLong(create_dt);
    }
}
