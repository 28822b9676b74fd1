/*
 * Ordered list of key/value pairs used for form fields and HTTP headers, transported either as a
 * Parcelable typed list or as a counted sequence of UTF strings. The stream format is a count
 * followed by key and value for each pair, e.g. a single pair ("a","1") is written as int 1, "a",
 * "1", and read rebuilds it in that order.
 */
package com.evtania.app.support;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 自定义字段,(用于表单提交参数等)
 */
@SuppressWarnings("unused")
public class CustomFields implements Parcelable {

    /**
     * Public and returned by getFieldsList without copying, so callers share and can modify this
     * very list.
     */
    public List<CustomFieldKeyPair> fieldsList = new ArrayList<>();

    public CustomFields() {
    }

    private CustomFields(Parcel in) {
        // Fills the list made by the field initialiser, in the order writeTypedList wrote it.
        in.readTypedList(fieldsList, CustomFieldKeyPair.CREATOR);
    }

    /**
     * The list is unmodifiable, so add on the result throws UnsupportedOperationException.
     */
    public static CustomFields empty() {
        CustomFields fields = new CustomFields();
        fields.fieldsList = Collections.unmodifiableList(new ArrayList<>());
        return fields;
    }

    public static CustomFields read(DataInputStream dataInputStream) throws IOException {
        CustomFields fields = new CustomFields();
        final int count = dataInputStream.readInt();
        // A zero or negative count yields an empty instance.
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                fields.add(new CustomFieldKeyPair(dataInputStream.readUTF(), dataInputStream.readUTF()));
            }
        }
        return fields;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(fieldsList);
    }

    public void add(CustomFieldKeyPair... customFieldKeyPair) {
        Collections.addAll(this.fieldsList, customFieldKeyPair);
    }

    public int size() {
        return fieldsList.size();
    }

    public List<CustomFieldKeyPair> getFieldsList() {
        return fieldsList;
    }

    /**
     * Copies each pair through its own cloneProperties into a new, modifiable instance, even when
     * the source came from empty().
     */
    protected CustomFields cloneProperties() {
        CustomFields clone = new CustomFields();
        for (CustomFieldKeyPair element : fieldsList) {
            clone.add(element.cloneProperties());
        }
        return clone;
    }

    @Override
    public String toString() {
        return "CustomFields{ " + fieldsList + " }";
    }

    public void write(DataOutputStream dataOutputStream) throws IOException {
        // Keys and values must be non-null, since writeUTF rejects null.
        dataOutputStream.writeInt(size());
        for (CustomFieldKeyPair keyPair : fieldsList) {
            dataOutputStream.writeUTF(keyPair.getKey());
            dataOutputStream.writeUTF(keyPair.getValue());
        }
    }

    public static final Creator<CustomFields> CREATOR = new Creator<CustomFields>() {

        @Override
        public CustomFields createFromParcel(Parcel in) {
            return new CustomFields(in);
        }

        @Override
        public CustomFields[] newArray(int size) {
            return new CustomFields[size];
        }
    };
}
