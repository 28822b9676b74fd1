/*
 * Collects the string keys that the forwarding and contact-selection screens refer to by name, so
 * every writer and reader of a value uses the same key.
 */
package cn.rongcloud.rce.ui.forward;

public class ForwardConst {
    /**
     * These fields are not final, so an assignment at runtime would change the key for every user.
     */
    public static String FORWARD_MESSAGE_LIST = "message_list";
    public static String SINGLE_FORWARD = "single_transmit";
    public static String FORWARD_MESSAGE = "message";
    public static String IS_MULTI_SELECT = "isMultiSelect";
    public static String IS_FORWARD = "isForward";
    public static String FROM_FORWARD = "fromForward";
    public static String REMOVED = "removed";
    public static String FROM_WHERE = "FROM_WHERE";
    public static String CREATE_NEW_CHAT = "create_new_chat";
    public static String SELECTED_CONTACTS = "selected_contacts";
    public static String SELECTED_BACK = "selectedContents";
}
