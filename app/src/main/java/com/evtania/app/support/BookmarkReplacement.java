/*
 * Holds one bookmark name with its replacement text and carries the pair across processes as a
 * Parcelable or through a data stream. Both formats write the name first, then the replacement,
 * and each reader takes them back in that order.
 */
package com.evtania.app.support;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BookmarkReplacement implements Parcelable {

    private String bookmarkName;//书签
    private String replacement;//替换文字

    public BookmarkReplacement() {

    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected BookmarkReplacement(Parcel in) {
        bookmarkName = in.readString();
        replacement = in.readString();
    }

    public BookmarkReplacement(String bookmarkName, String replacement) {
        this.bookmarkName = bookmarkName;
        this.replacement = replacement;
    }

    /**
     * Counterpart of write: reads two modified-UTF strings, name then replacement; a truncated
     * stream throws EOFException.
     */
    public static BookmarkReplacement read(DataInputStream dataInputStream) throws IOException {
        BookmarkReplacement bookmarkReplacement = new BookmarkReplacement();
        bookmarkReplacement.bookmarkName = dataInputStream.readUTF();
        bookmarkReplacement.replacement = dataInputStream.readUTF();
        return bookmarkReplacement;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.bookmarkName);
        dest.writeString(this.replacement);
    }

    public String getBookmarkName() {
        return bookmarkName;
    }

    public void setBookmarkName(String bookmarkName) {
        this.bookmarkName = bookmarkName;
    }

    public String getReplacement() {
        return replacement;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    @Override
    public String toString() {
        return "BookmarkReplacement{" +
                "bookmarkName='" + bookmarkName + '\'' +
                ", replacement='" + replacement + '\'' +
                '}';
    }

    /**
     * Both fields must be non-null, since writeUTF rejects null, and each must encode to at most
     * 65535 bytes or writeUTF throws UTFDataFormatException.
     */
    public void write(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeUTF(this.bookmarkName);
        dataOutputStream.writeUTF(this.replacement);
    }

    /**
     * Used by Parcel to rebuild instances; newArray only allocates an array of nulls.
     */
    public static final Creator<BookmarkReplacement> CREATOR = new Creator<BookmarkReplacement>() {
        @Override
        public BookmarkReplacement createFromParcel(Parcel in) {
            return new BookmarkReplacement(in);
        }

        @Override
        public BookmarkReplacement[] newArray(int size) {
            return new BookmarkReplacement[size];
        }
    };


}
