package com.evtania.app.office.support.wps.params;

import android.os.Parcel;

/**
 * The same menu-bar entries as {@link WPSMenuBarViewHiddenList}; here a true flag disables the entry instead of
 * hiding it.
 */
public class WPSMenuBarViewDisabledList extends WPSMenuBarViewHiddenList {

    public WPSMenuBarViewDisabledList() {
    }

    protected WPSMenuBarViewDisabledList(Parcel in) {
        super(in);
    }

    public interface Itr {
        void callback(WPSMenuBarViewDisabledList thiz, String key, boolean accessibility);
    }

    /**
     * Calls itr once per entry with the entry's flag.
     */
    public void mapEntries(final Itr itr) {
        mapEntries(new WPSMenuBarViewHiddenList.Itr() {
            @Override
            public void callback(WPSMenuBarViewHiddenList thiz, String key, boolean value) {
                itr.callback(WPSMenuBarViewDisabledList.this, key, value);
            }
        });
    }

    public static final Creator<WPSMenuBarViewDisabledList> CREATOR = new Creator<WPSMenuBarViewDisabledList>() {
        @Override
        public WPSMenuBarViewDisabledList createFromParcel(Parcel in) {
            return new WPSMenuBarViewDisabledList(in);
        }

        @Override
        public WPSMenuBarViewDisabledList[] newArray(int size) {
            return new WPSMenuBarViewDisabledList[size];
        }
    };
}
