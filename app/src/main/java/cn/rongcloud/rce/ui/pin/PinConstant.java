/*
 * Shared constants for the pin screens: intent extra keys, size limits and integer state codes.
 */
package cn.rongcloud.rce.ui.pin;

public class PinConstant {
    /**
     * Caps how many receivers can be selected, at 200.
     */
    public static final int PIN_MAX_SELECT_NUMBER = 200;
    public static final String RECEIVER_ID_LIST = "receiver_id_list";
    public static final String PIN_IS_FROM_DETAIL = "pinIsFromDetail";
    public static final String PIN_UID = "pinUid";
    public static final String PIN_ATTACH_INFO = "pinAttachInfo";
    public static final String PIN_CREATOR_NAME = "creatorName";
    public static final String PIN_TYPE = "pinType";
    /**
     * 60 * 1000 = 60000 ms in one minute.
     */
    public static final long MILLS_PER_MINUTE = 60 * 1000;
    public static final int INTENT_FLAG_FOR_PIN_RECEIVER_LIST = 1;
    public static final int PIN_COUNT_ONE_PAGE = 20;
    public static final int ATTACH_DOWNLOADING = 1;
    /**
     * Equals 2, one past the downloading code.
     */
    public static final int ATTACH_DOWNLOADED = ATTACH_DOWNLOADING + 1;
    public static final int ATTACH_COPYING = 11;
    /**
     * Equals 12; the copy codes start at 11, so they stay apart from the download codes 1 and 2.
     */
    public static final int ATTACH_COPIED = ATTACH_COPYING + 1;
    public static final int IS_FROM_PICTURE_ALBUM = 1;
    /**
     * Equals 2, one past the album code.
     */
    public static final int IS_FROM_TAKING_PHOTO = IS_FROM_PICTURE_ALBUM + 1;
    public static final String PIN_ATTACH = "pinAttach";
}
