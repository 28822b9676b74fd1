/*
 * An immutable key and value pair that travels in a Parcel.
 */
package com.evtania.app.support;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One key/value pair of CustomFields (a form field or an HTTP header).
 */
public class CustomFieldKeyPair implements Parcelable {
    private final String key;
    private final String value;

    public CustomFieldKeyPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Reads key then value, the order writeToParcel writes them; changing one order without the
     * other swaps the two strings.
     */
    protected CustomFieldKeyPair(Parcel in) {
        key = in.readString();
        value = in.readString();
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * A new pair with the same key and value strings.
     */
    protected CustomFieldKeyPair cloneProperties() {
        return new CustomFieldKeyPair(key, value);
    }

    @Override
    public int describeContents() {
        // 0 because the pair carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }

    @Override
    public String toString() {
        // Gives "key=value"; a null key or value appears as the text null.
        return key + "=" + value;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild pairs from a Parcel.
     */
    public static final Creator<CustomFieldKeyPair> CREATOR = new Creator<CustomFieldKeyPair>() {
        @Override
        public CustomFieldKeyPair createFromParcel(Parcel in) {
            return new CustomFieldKeyPair(in);
        }

        @Override
        public CustomFieldKeyPair[] newArray(int size) {
            return new CustomFieldKeyPair[size];
        }
    };
}
