package cn.rongcloud.rce.ui.search.detail;

import cn.rongcloud.rce.ui.search.DetailSearchFragment;

/**
 * Maps search type codes to detail fragments. Several codes share one fragment, which then varies
 * by the type or its arguments.
 */
public class SearchFragmentFactory {
    public static DetailSearchFragment create(int type) {
        switch (type) {
            case 1:
            case 31:
                return new ContactSearchFragment();

            case 2:
            case 7:
                return new GroupSearchFragment();

            case 3:
                return new ConversationSearchFragment();

            case 4:
            case 5:
                return new MessageSearchFragment();

            case 6:
                return new AddContactSearchFragment();

            case 8:
                return new GroupMemberSearchFragment();

            case 9:
                return new MentionGroupMemberSearchFragment();

            case 12:
                return new SelectedContactSearchFragment();

            case 16:
                return new DeleteGroupMemberSearchFragment();

            case 17:
            case 18:
            case 20:
            case 21:
                return new GroupMuteSearchFragment();

            case 19:
                return new GroupOwnerTransferSearchFragment();

            case 22:
            case 23:
                return new PositionSearchFragment();
            case 24:
                return new OrganizationSearchFragment();
            case 25:
            case 27:
                return new AddPositionSearchFragment();
            case 26:
                return new AddOrganizationSearchFragment();

            case 30:
                return new Add_FriendsContactSearchFragment();

            case 32:
                return new AddContactSearchFragment2();

            default:
                // Any code not listed here throws, so callers must pass only the codes above.
                throw new RuntimeException("wrong type");
        }
    }
}
