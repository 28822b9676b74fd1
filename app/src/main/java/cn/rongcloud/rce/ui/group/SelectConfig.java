/*
 * Holds the settings of a user-selection screen and carries them between Android components as a
 * Parcelable. A new instance seeds the current user into both the user list and the selected list.
 * addSelectedIds keeps that user from being appended a second time. writeToParcel and the Parcel
 * constructor must keep the same field order for the object to round-trip.
 */
package cn.rongcloud.rce.ui.group;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.rce.lib.IMTask;

import java.util.ArrayList;

public class SelectConfig implements Parcelable {
    private ArrayList<String> userIds = new ArrayList<String>();
    private ArrayList<String> selectedIds = new ArrayList<>();
    /**
     * Upper limit on selections: 3000 unless setMaxCount changes it. Nothing in this class
     * enforces it.
     */
    private int maxCount = 3000;
    private boolean multiSelect;
    private boolean showCheckBox;

    /**
     * Seeding both lists means the current user already counts as selected before any other id is
     * added.
     */
    public SelectConfig() {
        userIds.add(IMTask.IMKitApi.getCurrentUserId());
        selectedIds.add(IMTask.IMKitApi.getCurrentUserId());
    }

    /**
     * The user the selection is made for: the current user, whom the constructor seeds into both
     * lists.
     */
    public String getUserId() {
        return IMTask.IMKitApi.getCurrentUserId();
    }

    public ArrayList<String> getUserIds() {
        return userIds;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * Removes the current user from the caller's list, which changes that list, then appends the
     * rest. ArrayList.remove drops only the first match, and no other duplicates are filtered. For
     * example, with current user "me", passing ["a","me","b"] leaves the caller with ["a","b"] and
     * this object with ["me","a","b"].
     */
    public void addSelectedIds(ArrayList<String> selectedIds) {
        selectedIds.remove(IMTask.IMKitApi.getCurrentUserId());
        this.selectedIds.addAll(selectedIds);
    }

    public void setMultiSelect(boolean isSelectAll) {
        this.multiSelect = isSelectAll;
    }

    public ArrayList<String> getSelectedIds() {
        return selectedIds;
    }

    public void setShowCheckBox(boolean showCheckBox) {
        this.showCheckBox = showCheckBox;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isShowCheckBox() {
        return showCheckBox;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this.userIds);
        dest.writeStringList(this.selectedIds);
        dest.writeInt(this.maxCount);
        // Each boolean is written as one byte: 1 for true, 0 for false.
        dest.writeByte(this.multiSelect ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showCheckBox ? (byte) 1 : (byte) 0);
    }

    /**
     * Restores the fields in the exact order writeToParcel wrote them. Unlike the public
     * constructor, it does not reseed the current user, so the lists come back exactly as written.
     */
    protected SelectConfig(Parcel in) {
        this.userIds = in.createStringArrayList();
        this.selectedIds = in.createStringArrayList();
        this.maxCount = in.readInt();
        this.multiSelect = in.readByte() != 0;
        this.showCheckBox = in.readByte() != 0;
    }

    public static final Creator<SelectConfig> CREATOR = new Creator<SelectConfig>() {
        @Override
        public SelectConfig createFromParcel(Parcel source) {
            return new SelectConfig(source);
        }

        @Override
        public SelectConfig[] newArray(int size) {
            return new SelectConfig[size];
        }
    };
}
