/*
 * Holds one named on/off flag and carries it across Android parcels. writeToParcel writes the name
 * and then the flag as one byte, and the private Parcel constructor, reached through CREATOR,
 * reads them back in that same order. The name is fixed at construction; only the flag can change
 * afterwards.
 */
package com.evtania.app.office.support.wps.params;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class EditEntry implements Parcelable {
    public static final Creator<EditEntry> CREATOR = new Creator<EditEntry>() {
        @Override
        public EditEntry createFromParcel(Parcel in) {
            return new EditEntry(in);
        }

        @Override
        public EditEntry[] newArray(int size) {
            return new EditEntry[size];
        }
    };
    private String name;
    private boolean enable;

    private EditEntry(Parcel in) {
        name = in.readString();
        // Any nonzero byte reads as true, which matches the 1 or 0 that writeToParcel writes.
        enable = in.readByte() != 0;
    }

    public EditEntry(final String name, final boolean enable) {
        this.name = name;
        this.enable = enable;
    }

    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(final boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        // Renders as name and flag in braces, for example {AT_SAVE:true}.
        return "{" + name + ":" + enable + "}";
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeByte((byte) (enable ? 1 : 0));
    }
}
