/*
 * String keys the forward screens use for Intent extras and results;
 * ForwardSelectedDetailActivity, for instance, returns removed user ids under REMOVED.
 */
package cn.rongcloud.rce.ui.forward;

public class ForwardExtras {

    public static String MESSAGE_LIST = "message_list";

    public static String SINGLE_TRANSMIT = "single_transmit";

    public static String MESSAGE = "message";

    public static String IS_MULTI_SELECT = "isMultiSelect";

    public static String IS_FORWARD = "isForward";

    public static String FROM_FORWARD = "fromForward";

    public static String REMOVED = "removed";

    public static String FROM_WHERE = "FROM_WHERE";

    public static String CREATE_NEW_CHAT = "create_new_chat";

    public static String SELECTED_CONTACTS = "selected_contacts";

    public static String  SELECTED_CONTENTS = "selectedContents";
}
