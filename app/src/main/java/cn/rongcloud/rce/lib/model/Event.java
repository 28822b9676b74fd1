/*
 * Groups small payload classes under one outer class. Each payload is built with its data in the
 * constructor and exposes only getters, so its values cannot be changed after creation. Classes
 * with no fields act as bare signals that carry no data.
 */
package cn.rongcloud.rce.lib.model;

import java.util.List;

public class Event {
    /**
     * 通知刷新webview
     */
    public static class ReloadWebPageEvent {

    }

    /**
     * Carries the group id, user id and new nickname, exactly as passed to the constructor.
     */
    public static class GroupMemberInfoUpdateEvent {
        private String groupId;
        private String userId;
        private String nickname;

        public GroupMemberInfoUpdateEvent(String groupId, String userId, String nickname) {
            this.groupId = groupId;
            this.userId = userId;
            this.nickname = nickname;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getNickname() {
            return nickname;
        }

        public String getUserId() {
            return userId;
        }
    }

    /**
     * 清除应用审批数字
     */
    public static class ClearApprovalUnreadCount {

    }

    /**
     * 员工信息更新
     */
    public static class StaffInfoUpdateEvent {
        private StaffInfo staffInfo;
        /**
         * An int position passed in along with the staff info. The class does not check its range.
         */
        private int position;

        public StaffInfoUpdateEvent(StaffInfo staffInfo, int position) {
            this.staffInfo = staffInfo;
            this.position = position;
        }

        public int getPosition() {
            return position;
        }

        public StaffInfo getStaffInfo() {
            return staffInfo;
        }
    }

    /**
     * Has no fields, so only the type of the object carries meaning.
     */
    public static class CallLogUpdateEvent {

    }

    public static class LoginStatusEvent {
        /**
         * Holds the caller's list reference as given. The getter returns that same list.
         */
        private List<LoginInfo.LoginStatusEntity> entityList;

        public LoginStatusEvent(List<LoginInfo.LoginStatusEntity> entityList) {
            this.entityList = entityList;
        }

        public List<LoginInfo.LoginStatusEntity> getEntityList() {
            return entityList;
        }

        /**
         * Builds the text from the list's own toString, for example
         * LoginStatusEvent{entityList=[...]}. A null list prints as "null".
         */
        @Override
        public String toString() {
            return "LoginStatusEvent{" +
                    "entityList=" + entityList +
                    '}';
        }
    }

    public static class AliasChangedEvent {
        /**
         * These fields have package-private access, so code in this package can read them without
         * the getters.
         */
        String userId;
        String alias;
        int position;

        public AliasChangedEvent(String userId, String alias, int position) {
            this.userId = userId;
            this.alias = alias;
            this.position = position;
        }

        public String getAlias() {
            return alias;
        }

        public int getPosition() {
            return position;
        }

        public String getUserId() {
            return userId;
        }
    }

    public static class BackToConversationListEvent {

    }

    public static class FriendInfoEvent {
        private FriendInfo friendInfo;

        public FriendInfoEvent(FriendInfo friendInfo) {
            this.friendInfo = friendInfo;
        }

        public FriendInfo getFriendInfo() {
            return friendInfo;
        }
    }

    public static class FriendAcceptRequestEvent {
        private String userId;

        public FriendAcceptRequestEvent(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }

    public static class FriendRequestUpdateEvent {

    }

    public static class FriendRequestEvent {
        /**
         * Stores the count from the constructor. It is read back through getRequestUnreadCount.
         */
        private int requestCount;

        public FriendRequestEvent(int requestCount) {
            this.requestCount = requestCount;
        }

        public int getRequestUnreadCount() {
            return requestCount;
        }
    }

    public static class GroupInfoUpdateEvent {
        private GroupInfo groupInfo;

        public GroupInfoUpdateEvent(GroupInfo groupInfo) {
            this.groupInfo = groupInfo;
        }

        public GroupInfo getGroupInfo() {
            return groupInfo;
        }
    }
}
