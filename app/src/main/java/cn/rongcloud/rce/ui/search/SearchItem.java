/*
 * Flat, display-ready records built from search results of different kinds: staff, groups,
 * conversations, messages and organizations. Each subclass fills its fields in its constructor
 * from one source object. The id, name and portrait URL live in the base class. The MatchStart and
 * MatchEnd pairs are copied unchanged from the source. Conversation and message items instead turn
 * a message into one display string, chosen by message type.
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

public abstract class SearchItem {
    /**
     * Not every subclass fills all three base fields: ConversationItem sets only id, and
     * MessageItem sets only id. SearchResultAdapter may later write a generated default URL into
     * portraitUrl.
     */
    public String id;
    public String name;
    public String portraitUrl;

    /**
     * Staff result with position, phone numbers and their match ranges. Unlike DetailedStaffItem
     * it keeps a count and a position range but no department or name range.
     */
    public static class StaffItem extends SearchItem {
        public int count;
        public boolean executive = false;   //主管
        /**
         * Match range within position, copied as given by the source.
         */
        public int positionMatchStart;
        public int positionMatchEnd;
        public String position;
        public String mobile;
        public String tel;
        public String alias;
        /**
         * Match ranges within mobile and tel, copied as given by the source.
         */
        public int mobileMatchStart;
        public int mobileMatchEnd;
        public int telMatchStart;
        public int telMatchEnd;

        public StaffItem(SearchStaffInfo searchStaffInfo) {
            id = searchStaffInfo.getId();
            name = searchStaffInfo.getName();
            portraitUrl = searchStaffInfo.getPortraitUrl();
            alias = searchStaffInfo.getAlias();
            position = searchStaffInfo.getPosition();
            count = searchStaffInfo.getCount();
            positionMatchStart = searchStaffInfo.getPositionMatchStart();
            positionMatchEnd = searchStaffInfo.getPositionMatchEnd();
            executive = searchStaffInfo.isExecutive();
            mobile = searchStaffInfo.getMobile();
            tel = searchStaffInfo.getTel();
            mobileMatchStart = searchStaffInfo.getMobileMatchStart();
            mobileMatchEnd = searchStaffInfo.getMobileMatchEnd();
            telMatchStart = searchStaffInfo.getTelMatchStart();
            telMatchEnd = searchStaffInfo.getTelMatchEnd();
        }
    }

    /**
     * Staff result with department name and match ranges for name, alias, mobile and tel.
     */
    public static class DetailedStaffItem extends SearchItem {

        public boolean executive;
        public String departName;   //所在部门
        public int nameMatchStart;
        public int nameMatchEnd;
        public String alias;
        public int aliasMatchStart;
        public int aliasMatchEnd;
        public String mobile;
        public String tel;
        public int mobileMatchStart;
        public int mobileMatchEnd;
        public int telMatchStart;
        public int telMatchEnd;

        /**
         * Leaves every field at its default of null, false or 0, for code in this package that
         * fills the fields directly.
         */
        DetailedStaffItem() {

        }

        public DetailedStaffItem(SearchStaffInfo searchStaffInfo) {
            id = searchStaffInfo.getId();
            portraitUrl = searchStaffInfo.getPortraitUrl();
            name = searchStaffInfo.getName();
            alias = searchStaffInfo.getAlias();
            departName = searchStaffInfo.getDepartName();
            nameMatchStart = searchStaffInfo.getNameMatchStart();
            nameMatchEnd = searchStaffInfo.getNameMatchEnd();
            aliasMatchStart = searchStaffInfo.getAliasMatchStart();
            aliasMatchEnd = searchStaffInfo.getAliasMatchEnd();
            executive = searchStaffInfo.isExecutive();
            mobile = searchStaffInfo.getMobile();
            tel = searchStaffInfo.getTel();
            mobileMatchStart = searchStaffInfo.getMobileMatchStart();
            mobileMatchEnd = searchStaffInfo.getMobileMatchEnd();
            telMatchStart = searchStaffInfo.getTelMatchStart();
            telMatchEnd = searchStaffInfo.getTelMatchEnd();
        }
    }

    /**
     * Same data as DetailedStaffItem plus a tag string supplied by the caller; the tag is visible
     * only inside this package.
     */
    public static class TaggedStaffItem extends DetailedStaffItem {

        String tag;

        public TaggedStaffItem(String tag, SearchStaffInfo searchStaffInfo) {
            super(searchStaffInfo);
            this.tag = tag;
        }
    }


    /**
     * Group result with member count, type and name match range. For a match through a member, it
     * also holds the first matching member's name and alias with their ranges, and the list of
     * matching members.
     */
    public static class GroupItem extends SearchItem {

        public int memberCount;
        public int groupType;

        public int groupNameMatchStart;
        public int groupNameMatchEnd;

        /**
         * These first-match fields are package-private, unlike the public group fields above.
         */
        String firstMatchMemberName;
        int firstMatchMemberNameMatchStart;
        int firstMatchMemberNameMatchEnd;
        String firstMatchMemberAlias;
        int firstMatchMemberAliasMatchStart;
        int firstMatchMemberAliasMatchEnd;

        public List<SearchStaffInfo> matchMemberList;

        public GroupItem(SearchGroupInfo groupInfo) {
            id = groupInfo.getId();
            portraitUrl = groupInfo.getGroupPortraitUrl();
            name = groupInfo.getGroupName();
            memberCount = groupInfo.getMemberCnt();
            groupType = groupInfo.getType();
            groupNameMatchStart = groupInfo.getGroupNameMatchStart();
            groupNameMatchEnd = groupInfo.getGroupNameMatchEnd();
            firstMatchMemberName = groupInfo.getFirstMatchMemberName();
            firstMatchMemberNameMatchStart = groupInfo.getFirstMatchMemberNameMatchStart();
            firstMatchMemberNameMatchEnd = groupInfo.getFirstMatchMemberNameMatchEnd();
            firstMatchMemberAlias = groupInfo.getFirstMatchMemberAlias();
            firstMatchMemberAliasMatchStart = groupInfo.getFirstMatchMemberAliasMatchStart();
            firstMatchMemberAliasMatchEnd = groupInfo.getFirstMatchMemberAliasMatchEnd();
            matchMemberList = groupInfo.getMatchMemberList();
        }
    }

    /**
     * Conversation result built from a conversation search hit plus the keyword used; id is the
     * conversation's target id.
     */
    public static class ConversationItem extends SearchItem {

        /**
         * Number of matches in this conversation, as reported by the search result.
         */
        public int matchCount;
        /**
         * The keyword passed in at construction, kept with the item.
         */
        public String keyword;
        public String content;
        public int conversationType;
        public long sentTime;

        public ConversationItem(SearchConversationResult item, String currentKeyword, Context context) {
            id = item.getConversation().getTargetId();
            matchCount = item.getMatchCount();
            keyword = currentKeyword;
            // Stored as the enum's integer value, so it is compared with getValue() of a type, as
            // the adapter does for GROUP.
            conversationType = item.getConversation().getConversationType().getValue();
            // content is set only when the latest message is text, file or rich content. For any
            // other type it stays null, unlike MessageItem, which sets an empty string.
            if (item.getConversation().getLatestMessage() instanceof TextMessage) {
                content = ((TextMessage) item.getConversation().getLatestMessage()).getContent();
            } else if (item.getConversation().getLatestMessage() instanceof FileMessage) {
                FileMessage fileMessage = (FileMessage) item.getConversation().getLatestMessage();
                StringBuilder contentBuilder = new StringBuilder();
                // File messages show a localized prefix followed by the file name.
                contentBuilder.append(context.getString(R.string.rce_search_file_prefix)).append(fileMessage.getName());
                content = contentBuilder.toString();
            } else if (item.getConversation().getLatestMessage() instanceof RichContentMessage) {
                RichContentMessage richContentMessage = (RichContentMessage) item.getConversation().getLatestMessage();
                // Rich content is shown as the title, a space, then the body.
                content = richContentMessage.getTitle() + " " + richContentMessage.getContent();

                StringBuilder contentBuilder = new StringBuilder();
                contentBuilder.append(context.getString(R.string.rce_search_rich_content_prefix)).append(content);


            }
            // The conversation's sent time is copied for every message type.
            sentTime = item.getConversation().getSentTime();
        }
    }

    /**
     * Single message result. The constructor sets id, type, time and content, but never avatarName
     * or subtitle.
     */
    public static class MessageItem extends SearchItem {

        public String avatarName;
        public String content;
        public String subtitle;
        public int conversationType;
        public long sentTime;

        public MessageItem(Message params, Context context) {
            id = params.getTargetId();
            conversationType = params.getConversationType().getValue();
            sentTime = params.getSentTime();
            // Picks the display text by content type. Group notices get a localized label and a
            // colon before their text. Any type not listed gets an empty string.
            if (params.getContent() instanceof TextMessage) {
                content = ((TextMessage) params.getContent()).getContent();
            } else if (params.getContent() instanceof FileMessage) {
                FileMessage fileMessage = (FileMessage) params.getContent();
                StringBuilder contentBuilder = new StringBuilder();
                contentBuilder.append(context.getString(R.string.rce_search_file_prefix)).append(fileMessage.getName());
                content = contentBuilder.toString();
            } else if (params.getContent() instanceof RichContentMessage) {
                RichContentMessage richContentMessage = (RichContentMessage) params.getContent();
                content = richContentMessage.getTitle() + " " + richContentMessage.getContent();
                StringBuilder contentBuilder = new StringBuilder();
                contentBuilder.append(context.getString(R.string.rce_search_rich_content_prefix)).append(content);
            } else if (params.getContent() instanceof GroupNoticeMessage){
                GroupNoticeMessage groupNoticeMessage = (GroupNoticeMessage) params.getContent();
                content = context.getString(R.string.rce_group_notice) + ":" + groupNoticeMessage.getContent();
            }else {
                content = "";
            }
        }
    }

    /**
     * Organization result with a count and a name match range.
     */
    public static class OrganizationItem extends SearchItem{

        public int nameMatchStart;
        public int nameMatchEnd;
        public int count;

        public OrganizationItem(SearchOrganizationInfo searchOrganizationInfo) {
            name = searchOrganizationInfo.getName();
            id = searchOrganizationInfo.getId();
            count = searchOrganizationInfo.getCount();
            portraitUrl = searchOrganizationInfo.getPortraitUrl();
            nameMatchStart = searchOrganizationInfo.getNameMatchStart();
            nameMatchEnd = searchOrganizationInfo.getNameMatchEnd();
        }
    }
}
