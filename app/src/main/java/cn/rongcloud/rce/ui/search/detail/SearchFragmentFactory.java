/*
 * Builds a new DetailSearchFragment for a SearchActivity type code on every call. The factory
 * keeps no state: each fragment reads its own arguments once it runs. Codes that share a fragment
 * are written as fall-through cases.
 */
package cn.rongcloud.rce.ui.search.detail;

import cn.rongcloud.rce.ui.search.DetailSearchFragment;
import cn.rongcloud.rce.ui.search.SearchActivity;

/**
 * Maps search type codes to detail fragments. Several codes share one fragment, which then varies
 * by the type or its arguments.
 */
public class SearchFragmentFactory {
    public static DetailSearchFragment create(int type) {
        switch (type) {
            case SearchActivity.TYPE_CONTACT_SEARCH:
            case SearchActivity.TYPE_ORGANIZATION_CONTACT_SEARCH:
                return new ContactSearchFragment();

            case SearchActivity.TYPE_GROUP_SEARCH:
            case SearchActivity.TYPE_FAV_GROUP_SEARCH:
                return new GroupSearchFragment();

            case SearchActivity.TYPE_CONVERSATION_SEARCH:
                return new ConversationSearchFragment();

            // Both message codes get the same fragment, which reads only conversation and display
            // arguments, never the type.
            case SearchActivity.TYPE_MESSAGE_SEARCH:
            case SearchActivity.TYPE_MESSAGE_SEARCH_NO_EDITOR:
                return new MessageSearchFragment();

            case SearchActivity.TYPE_ADD_CONTACT_SEARCH:
                return new AddContactSearchFragment();

            case SearchActivity.TYPE_GROUP_MEMBER_SEARCH:
                return new GroupMemberSearchFragment();

            case SearchActivity.TYPE_MENTION_GROUP_MEMBER_SEARCH:
                return new MentionGroupMemberSearchFragment();

            // This fragment searches only the contacts already selected, with a synchronous local
            // call.
            case SearchActivity.TYPE_SELECTED_CONTACT_MANAGEMENT:
                return new SelectedContactSearchFragment();

            case SearchActivity.TYPE_GROUP_MEMBER_DELETE:
                return new DeleteGroupMemberSearchFragment();

            case SearchActivity.TYPE_GROUP_MUTE_WHITE_LIST:
            case SearchActivity.TYPE_GROUP_MUTE_BLACK_LIST:
            case SearchActivity.TYPE_GROUP_MUTE_WHITE_LIST_MEMBER:
            case SearchActivity.TYPE_GROUP_MUTE_BLACK_LIST_MEMBER:
                return new GroupMuteSearchFragment();

            case SearchActivity.TYPE_GROUP_TRANSFER_OWNER:
                return new GroupOwnerTransferSearchFragment();

            // PositionSearchFragment reads the "type" argument itself to choose the row layout. A
            // click on a position relaunches with TYPE_CERTAIN_POSITION_SEARCH, which comes back
            // through this case.
            case SearchActivity.TYPE_POSITION_SEARCH:
            case SearchActivity.TYPE_CERTAIN_POSITION_SEARCH:
                return new PositionSearchFragment();
            case SearchActivity.TYPE_ORGANIZATION_SEARCH:
                return new OrganizationSearchFragment();
            // Both add-position codes share one fragment, in the same way as the plain position
            // pair above.
            case SearchActivity.TYPE_ADD_POSITION_SEARCH:
            case SearchActivity.TYPE_ADD_CERTAIN_POSITION_SEARCH:
                return new AddPositionSearchFragment();
            case SearchActivity.TYPE_ADD_ORGANIZATION_SEARCH:
                return new AddOrganizationSearchFragment();

            case SearchActivity.TYPE_ADD_FRIEND_CONTACT_SEARCH:
                return new Add_FriendsContactSearchFragment();

            case SearchActivity.TYPE_ADD_CONTACT_SEARCH2:
                return new AddContactSearchFragment2();

            // Any unlisted code throws a RuntimeException, so callers may pass only the constants
            // handled here.
            default:
                // Any code not listed here throws, so callers must pass only the codes above.
                throw new RuntimeException("wrong type");
        }
    }
}
