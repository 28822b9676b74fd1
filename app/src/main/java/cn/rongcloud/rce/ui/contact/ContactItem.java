/*
 * Models the rows of a contact list as a small class hierarchy in which every row kind reports
 * exactly one of the integer type constants through getItemType, giving callers a key for each
 * kind of row. The shared display fields (portrait URL, fallback avatar resource, name, id, alias)
 * live on the base class, and each subclass constructor fills only the ones its row shows. Section
 * items keep a mutable child list and an expanded flag, so a header can hold nested rows. Title
 * and favourite-group rows add a count, staff rows wrap either department-member or staff records,
 * and action rows carry a click handler and an unread count.
 */
package cn.rongcloud.rce.ui.contact;

import android.view.View;

import cn.rongcloud.rce.lib.model.DepartmentMemberInfo;
import cn.rongcloud.rce.lib.model.FavGroupInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.util.ArrayList;

abstract class ContactItem {
    abstract int getItemType();

    /**
     * These are the values returned by getItemType, one per concrete subclass; avatarRes stays 0
     * and id stays null wherever a constructor does not set them.
     */
    public static final int DIVIDER = 0;
    public static final int SECTION_CHILD = 1;
    public static final int SECTION_HEADER = 2;
    public static final int ACTION = 3;
    public static final int TITLE = 4;
    public static final int FAV_GROUP = 5;
    public static final int FAVORITE_STAFF = 6;


    String portraitUrl;
    int avatarRes;
    String name;
    String id;
    String alias;


    static class DividerItem extends ContactItem {
        @Override
        int getItemType() {
            return DIVIDER;
        }
    }


    abstract static class SectionItem extends ContactItem {

        /**
         * Starts false, and nothing in these classes changes it.
         */
        boolean expanded;
        ArrayList<ContactItem> children = new ArrayList<>();

        /**
         * Returns this so that addChild calls can be chained; duplicates are not checked, so
         * adding the same child twice lists it twice.
         */
        SectionItem addChild(ContactItem child) {
            children.add(child);
            return this;
        }

        /**
         * Empties the children but leaves expanded as it was.
         */
        void clear() {
            children.clear();
        }

    }

    static class SectionHeaderItem extends SectionItem {

        SectionHeaderItem(String portraitUrl, int avatarRes, String name) {
            this.portraitUrl = portraitUrl;
            this.avatarRes = avatarRes;
            this.name = name;
        }

        @Override
        int getItemType() {
            return SECTION_HEADER;
        }
    }

    /**
     * SectionChildItem extends SectionItem too, so a child row can hold children of its own.
     */
    static class SectionChildItem extends SectionItem {
        SectionChildItem(String portraitUrl, String name) {
            this.portraitUrl = portraitUrl;
            this.name = name;
        }

        @Override
        int getItemType() {
            return SECTION_CHILD;
        }
    }


    static class TitleItem extends ContactItem {


        TitleItem(String id, String portraitUrl, String name, int count) {
            this.id = id;
            this.portraitUrl = portraitUrl;
            this.name = name;
            this.count = count;
        }

        /**
         * Stored exactly as passed in, with no range check.
         */
        int count;

        @Override
        public int getItemType() {
            return TITLE;
        }
    }

    static class FavGroupItem extends ContactItem {


        /**
         * info must be non-null; its values are read once here, so later setter calls on info do
         * not reach this item.
         */
        FavGroupItem(FavGroupInfo info) {

            this.id = info.getId();
            this.portraitUrl = info.getPortraitUrl();
            this.name = info.getName();
            this.count = info.getCount();
        }

        int count;

        @Override
        public int getItemType() {
            return FAV_GROUP;
        }
    }


    static class StaffItem extends ContactItem {

        /**
         * Neither constructor sets these, so they stay null until assigned directly.
         */
        String departmentName;
        OnContactSelectedListener listener;

        /**
         * The two constructors map the differently named id getters, getId and getUserId, onto the
         * same id field.
         */
        public StaffItem(DepartmentMemberInfo info) {
            this.id = info.getId();
            this.portraitUrl = info.getPortraitUrl();
            this.name = info.getName();
            this.alias = info.getAlias();
        }

        public StaffItem(StaffInfo info) {
            this.id = info.getUserId();
            this.portraitUrl = info.getPortraitUrl();
            this.name = info.getName();
            this.alias = info.getAlias();
        }

        /**
         * Staff rows built from either source report FAVORITE_STAFF.
         */
        @Override
        public int getItemType() {
            return FAVORITE_STAFF;
        }

    }


    static class ActionItem extends ContactItem {
        View.OnClickListener clickListener;
        /**
         * Starts at 0 and changes only through setUnreadCount.
         */
        private int unreadCount;


        ActionItem(final String portraitUrl, int avatarRes, final String name, View.OnClickListener clickListener) {

            this.portraitUrl = portraitUrl;
            this.avatarRes = avatarRes;
            this.name = name;
            this.clickListener = clickListener;

        }

        @Override
        public int getItemType() {
            return ACTION;
        }

        public void setUnreadCount(int unreadCount) {
            this.unreadCount = unreadCount;
        }

        public int getUnreadCount() {
            return unreadCount;
        }
    }


}
