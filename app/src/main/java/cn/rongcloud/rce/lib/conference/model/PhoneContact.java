/*
 * Holds one phone contact's name, number, contact id, photo URI, lookup key and first character,
 * and lets it pass between Android components as a Parcelable. Identity rests only on the phone
 * number, so collections treat two entries with the same number as one contact.
 */
package cn.rongcloud.rce.lib.conference.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class PhoneContact implements Parcelable {
    /**
     * Android uses this to rebuild instances through the protected Parcel constructor and to
     * allocate typed arrays.
     */
    public static final Creator<PhoneContact> CREATOR = new Creator<PhoneContact>() {
        @Override
        public PhoneContact createFromParcel(Parcel in) {
            return new PhoneContact(in);
        }

        @Override
        public PhoneContact[] newArray(int size) {
            return new PhoneContact[size];
        }
    };

    private String displayName;

    private String phoneNum;

    private int contactId;

    private String photoUri;

    private String firstChar;

    private String lookUpKey;

    public PhoneContact() {
    }

    /**
     * The read order must match writeToParcel: contactId, displayName, phoneNum, photoUri,
     * lookUpKey. firstChar is not parcelled and comes back null.
     */
    protected PhoneContact(Parcel in) {
        this.contactId = in.readInt();
        this.displayName = in.readString();
        this.phoneNum = in.readString();
        this.photoUri = in.readString();
        this.lookUpKey = in.readString();
    }

    /**
     * Builds a number-only contact, enough for equality lookups; contactId stays 0 and other
     * fields null.
     */
    public PhoneContact(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PhoneContact)) {
            return false;
        }
        PhoneContact phoneContact = (PhoneContact) o;
        // TextUtils.equals treats two null numbers as equal, so two contacts lacking numbers
        // compare equal.
        return TextUtils.equals(this.phoneNum, phoneContact.getPhoneNum());
    }

    @Override
    public int hashCode() {
        // Matches equals: a null number hashes to 0, and equal numbers give equal hashes whatever
        // the other fields hold.
        return phoneNum == null ? 0 : phoneNum.hashCode();
    }

    public int getContactId() {
        return contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFirstChar() {
        return firstChar;
    }

    public String getLookUpKey() {
        return lookUpKey;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFirstChar(String firstChar) {
        this.firstChar = firstChar;
    }

    public void setLookUpKey(String lookUpKey) {
        this.lookUpKey = lookUpKey;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A field added here must be read at the same position in the Parcel constructor, or every
        // later field is misread.
        dest.writeInt(this.contactId);
        dest.writeString(this.displayName);
        dest.writeString(this.phoneNum);
        dest.writeString(this.photoUri);
        dest.writeString(this.lookUpKey);
    }
}
