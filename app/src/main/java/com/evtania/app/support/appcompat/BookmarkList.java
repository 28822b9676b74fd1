/*
 * Carries a list of strings across a Parcel, and RetrieveBookmarksCmd reads one from a reply
 * bundle to pass to its callback. writeToParcel writes the list as a single string list and the
 * Parcel constructor reads it back with createStringArrayList, so the two must stay in step.
 */
package com.evtania.app.support.appcompat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BookmarkList implements Parcelable {
    private List<String> list = new ArrayList<String>();

    public BookmarkList() {
    }

    protected BookmarkList(Parcel in) {
        list = in.createStringArrayList();
    }

    public static final Creator<BookmarkList> CREATOR = new Creator<BookmarkList>() {
        @Override
        public BookmarkList createFromParcel(Parcel in) {
            return new BookmarkList(in);
        }

        @Override
        public BookmarkList[] newArray(int size) {
            return new BookmarkList[size];
        }
    };

    /**
     * Returns the held list itself, so changes made by a caller show up in the next writeToParcel.
     */
    public List<String> getList() {
        return list;
    }

    public void setList(List<String> list) {
        this.list = list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringList(this.list);
    }
}
