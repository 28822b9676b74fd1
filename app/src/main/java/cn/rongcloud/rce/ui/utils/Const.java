/*
 * Holds the string keys used to put and read Intent extras across screens, plus one int. The
 * sending and receiving activities must use the same field, because extras are looked up by exact
 * string. For example, SetUserProfileActivity passes USER_ALIAS, USER_ID and USER_NAME to
 * SetAliasActivity, which answers with ALIAS. SetUserProfileActivity then returns ALIAS and
 * FAV_CONTACT_CHANGED to its own caller. Changing a value here changes the key wherever the field
 * is used.
 */
package cn.rongcloud.rce.ui.utils;

public class Const {

    /**
     * The fields from here through TIME are public static but not final. Any code can reassign
     * them at runtime, and because they are not compile-time constants they cannot be used as case
     * labels in a switch.
     */
    public static String USER_ID = "USER_ID";
    public static String PORTRAIT = "PORTRAIT";
    /**
     * USER_ALIAS carries the current alias into an editing screen, while ALIAS carries the edited
     * alias back out in a result Intent.
     */
    public static String USER_ALIAS = "USER_ALIAS";
    public static String USER_NAME = "USER_NAME";
    public static String ALIAS = "ALIAS";
    public static String POSITION = "POSITION";
    public static String CRUMB_DATA = "CRUMB_DATA";
    public static String NAME = "name";
    public static String GROUP_NAME = "groupName";
    public static String GROUP_ALIAS = "groupAlias";
    public static String TARGET_ID = "targetId";
    public static String CONVERSATION_TYPE = "conversationType";
    public static String IS_FROM_CARD = "isFromCard";
    public static String MEMBER_COUNT = "memberCount";
    public static String TITLE = "title";
    public static String MESSAGE = "Message";
    public static String FILE_MESSAGE = "FileMessage";
    public static String PROGRESS = "Progress";
    /**
     * Put as true only when the star switch ended in a different state than the one loaded; when
     * it is absent, the reader has to fall back to its own default.
     */
    public static String FAV_CONTACT_CHANGED = "favContactChanged";
    public static String USER_INFO = "userInfo";
    public static String ALL_MEMBER = "allMember";
    public static String RE_LOGIN = "reLogin";
    public static String REMOVE = "isRemove";
    public static String SHOW_CHECKBOX = "showCheckBox";
    public static String URL = "URL";
    public static String ABOUT = "isAbout";
    public static String CONTACT = "contact";
    public static String CALL_ACTION = "callAction";
    public static String LOGOUT = "logout";
    public static String PASSWORD_CHANGED = "passwordChanged";
    public static String CONTACT_SELECTABLE = "contactSelectable";
    public static String FROM_MY_ORGANIZE = "isFromMyOrganize";
    public static String QR_CODE_TYPE = "QR_CODE_TYPE";
    public static String UPDATE_STAR_CONTACT = "update_start_contact";
    public static String FROM_FRIEND = "fromFriendRequestList";
    public static String HIDE_FULL_NAME = "user_detail_hide_full_name";
    public static String GROUP_MUTE_TYPE = "group_mute_type";
    public static String REQUEST_ID = "requestId";
    public static String GROUP_ID = "groupId";
    public static String GROUP_NOTICE = "groupNotice";
    public static String INVITED_MEMBERS = "invitedMembers";
    public static String INVITED_NUMBERS = "invitedNumbers";
    public static String ADD_MEMBERS = "addMembers";
    public static String ADD_NUMBERS = "addNumbers";
    public static String ADD_PHONE_CONTACTS = "addPhoneContacts";
    public static String DELETE_MEMBERS = "deleteMembers";
    public static String ALL_SELECTED_INTERNAL = "allSelectedInternal";
    public static String SELECTED_INTERNAL_COUNT = "selectedInternalCount";
    public static String CONFERENCE_INTERNAL_MEMBERS_STATUS = "conferenceInternalMembersStatus";
    public static String CONFERENCE_EXTERNAL_MEMBERS_STATUS = "conferenceExternalMembersStatus";
    public static String HOST_ID = "hostId";
    public static String CONFERENCE_ACTION = "conferenceAction";
    public static String FROM_WHERE = "fromWhere";
    public static String FROM_CONVERSATION = "fromConversation";
    public static String FROM_CONFERENCE_CALL = "fromConferenceCall";
    public static String FROM_CALL_LOG = "fromConferenceCallLog";
    public static String TIME = "time";
    // 登录账号
    public static final String LOGIN_ACCOUNT = "login_account";
    // 若是审批登录试密码，则需要传递验证码
    public static final String APPROVAL_LOGIN_CODE = "approval_login_code";
    //登录时暂存的旧密码
    public static final String LOGIN_OLD_PWD = "login_oldPwd";
    /**
     * From here on the fields are final, so their values are compile-time constants.
     */
    public static final String IS_FROM_SEARCH_SELECT = "from_search_select";
    public static final String SELECT_CONFIG = "selectConfig";
    public static final String SELECTED_CONTACTS = "selectedContacts";
    public static final String SELECTED_PHONE_CONTACTS = "selectedPhoneContacts";
    public static final String MAX_SELECT_COUNT = "maxSelectCount";
    public static final String IS_AIR_GROUP = "is_air_group";

    // APP 下载地址
    public static final String APP_DOWNLOAD_URL = "app_download_url";
    // APP 版本信息
    public static final String APP_DOWNLOAD_VERSION = "app_download_version_info";
    // 群组转移成功
    public static final String GROUP_OWNER_TRANSFER_SUCCESS = "group_owner_transfer_success";
    // 群组解散成功
    public static final String GROUP_DISMISS_SUCCESS = "group_dismiss_success";

    /**
     * The only int field; every other field here is a String.
     */
    public static final int REQUEST_CODE_CONFERENCE_ADD_MEMBER = 100;

    public static final String DEPARTMENT_ID = "depart_id";
    public static final String STAFF_POSITION = "staff_position";

    /**
     * Declared after the final fields but, like the first group, not final.
     */
    public static String SPEAKER_ON = "speakerOn";

}
