/*
 * Holds the integer request codes that screens pass to startActivityForResult and match again in
 * onActivityResult. The codes are grouped by feature into rough numeric ranges, and every value is
 * below 65536, so each fits the 16 bits the support library allows for request codes.
 */
package cn.rongcloud.rce.ui;

public class IntentRequestCode {

    public static final int GROUP_CREATE = 0;

    public static final int CHAT_BACKGROUND = 10;
    public static final int CHAT_GROUP_CREATE =  20;
    public static final int CHAT_GROUP_QUIT = 21;
    /** 会话进入群聊*/
    public static final int CHAT_PRIVATE_TO_GROUP = 22;


    /* 群组 */
    public static final int GROUP_REMOVE_MEMBER = 30;
    public static final int GROUP_CHANGE_NAME = 31;
    public static final int GROUP_ADD_MEMBER = 32;

    /***个人信息 */
    public static final int SET_UPDATE_PERSONAL_INFO=  40;
    public static final int SET_STAFF_INFO = 41;
    public static final int SET_STAFF_ALIAS = 42;
    public static final int VIEW_USER_DETAIL = 43;

    /** 查找 */
    public static final int PHONE_CONTACTS = 45;
    /**
     * This code is 55 but sits among the search codes in the 50s, and it is a different constant
     * from GROUP_ADD_MEMBER, which is 32.
     */
    public static final int ADD_GROUP_MEMBER = 55;
    public static final int SEARCH_ADD_CONTACT = 50;
    public static final int SELECT_CONTACT = 51;
    public static final int SELECT_FRIEND = 52;
    public static final int RECALL_BACK = 53;
    public static final int SEARCH_DETAIL = 54;

    /** 转发 */
    public static final int FORWARD_GROUP = 70;// 转发到新群组 返回
    public static final int FORWARD_SELECTED = 71; // 已选人员列表 转发
    public static final int FORWARD_NEW_GROUP = 72; // 和新人发起群聊
    public static final int FORWARD_MORE_CONTACT = 73; // 转发选择人员
    public static final int FORWARD_NEW_CONTACT = 74; // 转发选择人员
    /**
     * The codes 75 and 76 are for group-member actions but share the 70s range with the forward
     * codes.
     */
    public static final int GROUP_UPDATE_ALIAS= 75;//修改群内昵称
    public static final int GROUP_SELECT_MUTE_LIST= 76 ;// 选择禁言成员
    /**
     * This is 81, so it is set apart from the 70 to 76 run above it.
     */
    public static final int SELECT_CONTACT_CARD_BY_SEARCH = 81;


    /** 删除 */
    public static  final int REMOVE_ITEMS = 60;
    public static  final int REMOVED_OK= 61;


    /** 返回 */
    public static final int RESULT_BACK = 555;
    /**
     * The codes 5555 to 5557 and 556 are much larger than the rest, so they stay clear of the
     * smaller feature ranges.
     */
    public static  final  int FORWARD_SUCCESS_RETURN = 5555;
    public static  final  int TO_FORWARD_SELECT_ACTIVITY = 556;
    public static  final  int FORWARD_SUCCESS = 5556;
    public static  final  int FORWARD_RECALL_BACK = 5557;


    /**群管理*/
    public static final int GROUP_MANAGEMENT = 90;
    public static final int CREATE_GROUP_NOTICE = 91;
    public static final int TRANSFER_GROUP_OWNER = 92;
    public static final int TRANSFER_GROUP_OWNER_SEARCH = 93;



}
