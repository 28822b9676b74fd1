/*
 * Flattens search results into display models for the search list: conversations, single messages,
 * groups, organizations, staff and positions. Each nested subclass fills the shared id, name and
 * portraitUrl from its source in its constructor, along with fields for its own kind. The
 * start/end pairs copy the match ranges reported with each result, so a view can highlight the
 * matched part of a name, alias, phone number or position. Fields are public and mutable, and
 * ResultListAdapter later writes a generated portraitUrl into models that lack one.
 */
package cn.rongcloud.rce.ui.search;

import android.content.Context;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.message.GroupNoticeMessage;
import cn.rongcloud.rce.lib.model.SearchGroupInfo;
import cn.rongcloud.rce.lib.model.SearchOrganizationInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.SearchConversationResult;
import io.rong.message.FileMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

import java.util.List;

public abstract class ItemModel {
    /**
     * Which of these shared fields each constructor sets varies by subclass; any left unset stay
     * null.
     */
    public String id;
    public String name;
    public String portraitUrl;


    /**
     * One conversation that matched a search, summarised by its latest message. Of the shared
     * fields only id is set here; name and portraitUrl stay null.
     */
    public static class ConversationItemModel extends ItemModel {
        public int matchCount;
        public long msgSentTime;
        public String matchStr;
        public String searchStr;
        /**
         * Conversation type as its integer value; ResultListAdapter compares it with the GROUP
         * value to choose a group portrait.
         */
        public int type;

        public ConversationItemModel(SearchConversationResult searchConversationResult, String searchStr, Context context) {
            id = searchConversationResult.getConversation().getTargetId();
            matchCount = searchConversationResult.getMatchCount();

            this.searchStr = searchStr;
            this.type = searchConversationResult.getConversation().getConversationType().getValue();

            // matchStr depends on the kind of the latest message. Text gives its content; a file
            // gives the file prefix string plus the file name; rich content gives its title and
            // content joined by a space. Any other kind leaves matchStr null.
            if (searchConversationResult.getConversation().getLatestMessage() instanceof TextMessage) {
                this.matchStr = ((TextMessage) searchConversationResult.getConversation().getLatestMessage()).getContent();
            } else if (searchConversationResult.getConversation().getLatestMessage() instanceof FileMessage) {
                FileMessage fmsg = (FileMessage) searchConversationResult.getConversation().getLatestMessage();
                StringBuilder sb = new StringBuilder();
                this.matchStr = sb.append(context.getString(R.string.rce_search_file_prefix)).append(fmsg.getName()).toString();
            } else if (searchConversationResult.getConversation().getLatestMessage() instanceof RichContentMessage) {
                RichContentMessage rich = (RichContentMessage) searchConversationResult.getConversation().getLatestMessage();
                this.matchStr = rich.getTitle() + " " + rich.getContent();
                StringBuilder sb = new StringBuilder();
                sb.append(context.getString(R.string.rce_search_rich_content_prefix)).append(this.matchStr);
            }

            // Taken from the conversation itself rather than from a matched message.
            msgSentTime = searchConversationResult.getConversation().getSentTime();
        }

    }

    /**
     * One matched message. Neither constructor sets searchShowName or searchStr, so callers assign
     * them; the adapter uses searchShowName to generate a default portrait.
     */
    public static class MessageItemModel extends ItemModel {
        public String searchShowName;
        public String targetContent;
        public int conversationType;
        public long messageSentTime;
        public String searchStr;

        /**
         * Leaves targetContent null; use the Context overload when a text preview is needed.
         */
        public MessageItemModel(Message message) {
            id = message.getTargetId();
            conversationType = message.getConversationType().getValue();
            messageSentTime = message.getSentTime();
        }

        public MessageItemModel(Message message, Context context) {
            id = message.getTargetId();
            conversationType = message.getConversationType().getValue();
            messageSentTime = message.getSentTime();
            // targetContent depends on the content kind: text gives its content; a file gives the
            // file prefix plus the file name; rich content gives title and content joined by a
            // space. A group notice gives the notice label, then ':', then the notice text.
            // Anything else gives "", so this constructor never leaves targetContent null.
            if (message.getContent() instanceof TextMessage) {
                targetContent = ((TextMessage) message.getContent()).getContent();
            } else if (message.getContent() instanceof FileMessage) {
                FileMessage fmsg = (FileMessage) message.getContent();
                StringBuilder sb = new StringBuilder();
                targetContent = sb.append(context.getString(R.string.rce_search_file_prefix)).append(fmsg.getName()).toString();
            } else if (message.getContent() instanceof RichContentMessage) {
                RichContentMessage rich = (RichContentMessage) message.getContent();
                targetContent = rich.getTitle() + " " + rich.getContent();
                StringBuilder sb = new StringBuilder();
                sb.append(context.getString(R.string.rce_search_rich_content_prefix)).append(targetContent);
            } else if (message.getContent() instanceof GroupNoticeMessage) {
                GroupNoticeMessage noticeMessage = (GroupNoticeMessage) message.getContent();
                targetContent = context.getString(R.string.rce_group_notice) + ":" + noticeMessage.getContent();
            } else {
                targetContent = "";
            }
        }
    }

    /**
     * One matched group, with its member count, its type and the match range within its name.
     */
    public static class GroupItemModel extends ItemModel {
        public int memberCnt;

        public int groupNameMatchStart;

        public int groupNameMatchEnd;
        public int groupType;

        // 搜索请求返回的群成员
        public List<SearchStaffInfo> matchMemberList;

        /**
         * Name and alias of the first member that matched, each with its match range, taken as-is
         * from the search result. Unlike the public fields, these are package-private.
         */
        String firstMatchMemberName;
        int firstMatchMemberNameMatchStart;
        int firstMatchMemberNameMatchEnd;

        String firstMatchMemberAlias;
        int firstMatchMemberAliasMatchStart;
        int firstMatchMemberAliasMatchEnd;

        public GroupItemModel(SearchGroupInfo searchGroupInfo) {
            id = searchGroupInfo.getId();
            portraitUrl = searchGroupInfo.getGroupPortraitUrl();
            name = searchGroupInfo.getGroupName();
            memberCnt = searchGroupInfo.getMemberCnt();
            groupType = searchGroupInfo.getType();
            groupNameMatchStart = searchGroupInfo.getGroupNameMatchStart();
            groupNameMatchEnd = searchGroupInfo.getGroupNameMatchEnd();

            firstMatchMemberName = searchGroupInfo.getFirstMatchMemberName();
            firstMatchMemberNameMatchStart = searchGroupInfo.getFirstMatchMemberNameMatchStart();
            firstMatchMemberNameMatchEnd = searchGroupInfo.getFirstMatchMemberNameMatchEnd();

            firstMatchMemberAlias = searchGroupInfo.getFirstMatchMemberAlias();
            firstMatchMemberAliasMatchStart = searchGroupInfo.getFirstMatchMemberAliasMatchStart();
            firstMatchMemberAliasMatchEnd = searchGroupInfo.getFirstMatchMemberAliasMatchEnd();


            // Keeps the list object that the search result returns.
            matchMemberList = searchGroupInfo.getMatchMemberList();
        }

    }


    /**
     * A matched organization with its count and name match range. portraitUrl comes from the
     * result; ResultListAdapter.setPortraitUrl has no branch for this kind.
     */
    public static class OrganizationItemModel extends ItemModel {
        public int count;

        public int nameMatchStart;
        public int nameMatchEnd;

        public OrganizationItemModel(SearchOrganizationInfo searchOrganizationInfo) {
            name = searchOrganizationInfo.getName();
            id = searchOrganizationInfo.getId();
            count = searchOrganizationInfo.getCount();
            portraitUrl = searchOrganizationInfo.getPortraitUrl();
            nameMatchStart = searchOrganizationInfo.getNameMatchStart();
            nameMatchEnd = searchOrganizationInfo.getNameMatchEnd();
        }


    }

    /**
     * A person shown in a group context: all the staff fields from PeopleItemModel, plus a
     * package-private nickName passed in separately.
     */
    public static class GroupPeopleItemModel extends PeopleItemModel{
        String nickName;
        public GroupPeopleItemModel(String nickName, SearchStaffInfo searchStaffInfo) {
            super(searchStaffInfo);
            this.nickName = nickName;
        }

    }

    /**
     * A matched staff member. Each of name, alias, mobile and tel has its own match start and end,
     * copied from the search result.
     */
    public static class PeopleItemModel extends ItemModel {
        public String deptName;
        public String alias;
        public int nameMatchStart;
        public int nameMatchEnd;

        public int aliasMatchStart;
        public int aliasMatchEnd;

        public boolean isExecutive;

        public String mobile;
        public int mobileMatchStart;
        public int mobileMatchEnd;

        public String tel;
        public int telMatchStart;
        public int telMatchEnd;

        /**
         * Leaves every field at its default (null, 0 or false). Being package-private, it can only
         * be used by code in this package, such as subclasses.
         */
        PeopleItemModel() {

        }

        public PeopleItemModel(SearchStaffInfo searchStaffInfo) {
            id = searchStaffInfo.getId();
            portraitUrl = searchStaffInfo.getPortraitUrl();
            name = searchStaffInfo.getName();
            alias = searchStaffInfo.getAlias();
            deptName = searchStaffInfo.getDepartName();

            nameMatchStart = searchStaffInfo.getNameMatchStart();
            nameMatchEnd = searchStaffInfo.getNameMatchEnd();

            aliasMatchStart = searchStaffInfo.getAliasMatchStart();
            aliasMatchEnd = searchStaffInfo.getAliasMatchEnd();

            isExecutive = searchStaffInfo.isExecutive();

            mobile = searchStaffInfo.getMobile();
            mobileMatchStart = searchStaffInfo.getMobileMatchStart();
            mobileMatchEnd = searchStaffInfo.getMobileMatchEnd();

            tel = searchStaffInfo.getTel();
            telMatchStart = searchStaffInfo.getTelMatchStart();
            telMatchEnd = searchStaffInfo.getTelMatchEnd();
        }

    }


    /**
     * A staff member matched by position. It is like PeopleItemModel but adds the position with
     * its match range and a count, and has no department or name and alias ranges.
     */
    public static class PositionItemModel extends ItemModel {
        public String position;
        public int positionMatchStart;
        public int positionMatchEnd;
        public int count;
        /**
         * The constructor always overwrites this false initializer with the result's value.
         */
        public boolean isExecutive = false;

        public String mobile;
        public int mobileMatchStart;
        public int mobileMatchEnd;

        public String tel;
        public int telMatchStart;
        public int telMatchEnd;

        public String alias;

        public PositionItemModel(SearchStaffInfo searchStaffInfo) {
            id = searchStaffInfo.getId();
            name = searchStaffInfo.getName();
            portraitUrl = searchStaffInfo.getPortraitUrl();
            alias = searchStaffInfo.getAlias();

            position = searchStaffInfo.getPosition();
            count = searchStaffInfo.getCount();

            positionMatchStart = searchStaffInfo.getPositionMatchStart();
            positionMatchEnd = searchStaffInfo.getPositionMatchEnd();

            isExecutive = searchStaffInfo.isExecutive();

            mobile = searchStaffInfo.getMobile();
            tel = searchStaffInfo.getTel();

            mobileMatchStart = searchStaffInfo.getMobileMatchStart();
            mobileMatchEnd = searchStaffInfo.getMobileMatchEnd();

            telMatchStart = searchStaffInfo.getTelMatchStart();
            telMatchEnd = searchStaffInfo.getTelMatchEnd();
        }

    }


}
