/*
 * Defines the row models of a contact list. Each subclass reports its own integer type from
 * getType, from 0 for dividers to 6 for people, so rows can be told apart by that number. The
 * shared fields hold id, portrait, name, alias and a fallback icon resource; each subclass fills
 * only the ones its constructor takes and leaves the rest null or zero. Expandable kinds also keep
 * a child list and an expanded flag.
 */
package cn.rongcloud.rce.ui.contact;

import android.view.View;

import cn.rongcloud.rce.lib.model.DepartmentMemberInfo;
import cn.rongcloud.rce.lib.model.FavGroupInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;

import java.util.ArrayList;

abstract class ItemModel {
    String id;
    String portraitUrl;
    String name;
    String alias;
    int defaultIconId;

    abstract int getType();

    /**
     * A divider sets none of the shared fields, so they all stay null or zero.
     */
    static class DivideItemModel extends ItemModel {
        final static int TYPE = 0;

        @Override
        int getType() {
            return TYPE;
        }
    }

    static abstract class ExpandItemModel extends ItemModel {
        /**
         * isExpand starts false and nothing in these classes changes it, so callers track whether
         * the sub-items are shown.
         */
        boolean isExpand;
        ArrayList<ItemModel> subItemList = new ArrayList<>();
        /**
         * Returns this so that several sub-items can be added in one chained expression.
         */
        ItemModel.ExpandItemModel addSubItem(ItemModel itemModel) {
            subItemList.add(itemModel);
            return this;
        }

        void clearSubItem() {
            subItemList.clear();
        }
    }

    static class OrganizeItemModel extends ExpandItemModel {
        final static int TYPE = 1;

        OrganizeItemModel(String portraitUrl, String name) {
            this.portraitUrl = portraitUrl;
            this.name = name;
        }

        @Override
        int getType() {
            return TYPE;
        }
    }

    static class StarItemModel extends ExpandItemModel {
        final static int TYPE = 2;

        StarItemModel(String portraitUrl, int defaultIconId, String name) {
            this.portraitUrl = portraitUrl;
            this.defaultIconId = defaultIconId;
            this.name = name;
        }

        @Override
        int getType() {
            return TYPE;
        }
    }

    static class LinkItemModel extends ItemModel {
        final static int TYPE = 3;

        /**
         * unReadCount starts at 0 and changes only through setUnReadCount; listener is whatever
         * the constructor was given.
         */
        private int unReadCount;
        View.OnClickListener listener;

        LinkItemModel(String portraitUrl, int defaultIconId, String name, View.OnClickListener listener) {
            this.portraitUrl = portraitUrl;
            this.defaultIconId = defaultIconId;
            this.name = name;
            this.listener = listener;
        }

        @Override
        public int getType() {
            return TYPE;
        }

        public int getUnReadCount() {
            return unReadCount;
        }

        public void setUnReadCount(int unReadCount) {
            this.unReadCount = unReadCount;
        }
    }

    static class TeamItemModel extends ItemModel {
        final static int TYPE = 4;
        int memberCount;

        /**
         * count is stored unchanged as memberCount; alias and defaultIconId stay unset.
         */
        TeamItemModel(String id, String portraitUrl, String name, int count) {
            this.id = id;
            this.portraitUrl = portraitUrl;
            this.name = name;
            this.memberCount = count;
        }

        @Override
        public int getType() {
            return TYPE;
        }
    }

    static class GroupItemModel extends ItemModel {
        final static int TYPE = 5;
        int memberCount;

        /**
         * Reads each value from groupInfo once, at construction.
         */
        GroupItemModel(FavGroupInfo groupInfo) {
            this.id = groupInfo.getId();
            this.portraitUrl = groupInfo.getPortraitUrl();
            this.name = groupInfo.getName();
            this.memberCount = groupInfo.getCount();
        }

        @Override
        public int getType() {
            return TYPE;
        }
    }

    static class PeopleItemModel extends ItemModel {
        static final int TYPE = 6;
        /**
         * Neither constructor sets deptId or onContactItemClickListener, so both stay null until
         * assigned directly.
         */
        String deptId;
        OnContactItemClickListener onContactItemClickListener;

        public PeopleItemModel(DepartmentMemberInfo memberInfo) {
            this.id = memberInfo.getId();
            this.portraitUrl = memberInfo.getPortraitUrl();
            this.name = memberInfo.getName();
            this.alias = memberInfo.getAlias();
        }

        /**
         * Maps a staff entry onto the same fields as a department member, with the user ID as id.
         */
        public PeopleItemModel(StaffInfo staffInfo) {
            this.id = staffInfo.getUserId();
            this.portraitUrl = staffInfo.getPortraitUrl();
            this.name = staffInfo.getName();
            this.alias = staffInfo.getAlias();
        }

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
