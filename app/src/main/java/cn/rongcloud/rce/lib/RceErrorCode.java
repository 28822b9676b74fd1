/*
 * Maps the numeric result codes the library deals with to enum constants, each carrying an int
 * code and a short English message. Callers turn an incoming int into a constant with
 * valueOf(int), or with valueOf(int, String) when they also have their own text, and then read
 * getValue() and getMessage(). Codes are grouped by module, mostly in blocks of one hundred, but
 * declaration order does not follow numeric order. UNKNOWN is the fallback for any code no
 * constant declares. The message is state shared by every holder of a constant, because
 * valueOf(int, String) overwrites it on the constant itself.
 */
package cn.rongcloud.rce.lib;

/**
 * Constants are listed by module rather than by number: QRCODE_LOGIN_* use 10122–10124 inside the
 * user range, GROUP_NOTICE_HAS_NO_PERMISSION (10626) follows 10639, and the FRIEND_* codes
 * (10400s) come after NETWORK_ERROR (40000). Before adding a code, search the whole list for that
 * number, not only the module's block.
 */
public enum RceErrorCode {
    /**
     * 未知错误
     */
    UNKNOWN(-1, "unknown"),
    /**
     * 成功
     */
    SUCCESS(10000, "success"),
    /**
     * 没有权限
     */
    NOT_PERMITTED(10001, "not permitted"),
    /**
     * 不支持
     */
    NOT_SUPPORT(10002, "not support"),
    /**
     * 未知失败
     */
    MISC_FAILURE(10003, "misc failure"),
    /**
     * 未实现
     */
    NOT_IMPLEMENT(10004, "not implement"),
    /**
     * 融云服务器错误
     */
    RONG_SERVER_FAILURE(10005, "rong server failure"),
    /**
     * 无效的参数
     */
    INVALID_PARAMETER(10006, "invalid parameter"),
    /**
     * The general codes occupy 10000–10007, below the first module range at 10100, while UNKNOWN's
     * -1 sits outside every range.
     */
    NOT_MODIFIED(10007, "not modified"),

    /*****************************************************************************************
     * 用户模块
     * 起始范围：10100~10199
     *****************************************************************************************/
    /**
     * 用户不存在
     */
    USER_NOT_FOUND(10100, "user not found"),

    /**
     * 用户名和密码不匹配
     */
    USER_USERNAME_PASSWORD_NOT_MATCH(10101, "username and password not match"),

    /**
     * 无权限访问
     */
    USER_UNAUTHORIZED(10102, "unauthorized"),

    /**
     * 密码格式错误
     */
    USER_PASSWORD_FORMAT_ERROR(10103, "password format error"),

    /**
     * 昵称不能为空
     */
    USER_NICKNAME_EMPTY(10104, "nickname cannot be empty"),

    /**
     * 昵称太长
     */
    USER_NICKNAME_TOO_LONG(10105, "nickname too long"),

    /**
     * 头像Url不能为空
     */
    USER_PORTRAIT_URL_EMPTY(10106, "portrait url cannot be empty"),

    /**
     * 头像Url太长
     */
    USER_PORTRAIT_URL_TOO_LONG(10107, "portrait url too long"),

    /**
     * 未登入
     */
    USER_NO_LOGIN(10108, "no login"),

    /**
     * 用户名不能为空
     */
    USER_EMPTY_USERNAME(10109, "empty username"),

    /**
     * 密码不能为空
     */
    USER_EMPTY_PASSWORD(10110, "empty password"),

    /**
     * 用户被禁用
     */
    USER_DISABLED(10111, "user has been forbidden"),
    /**
     * 获取IM Token失败
     */
    USER_GET_IM_TOKEN_FAILURE(10112, "get im token failure"),

    /**
     * 用户ID不能为空
     */
    USER_ID_EMPTY(10113, "user Id cannot be empty"),

    /**
     * 密码不能为空
     */
    USER_PASSWORD_EMPTY(10114, "password cannot be empty"),
    /**
     * 非法的手机号
     */
    USER_INVALID_PHONE_NUMBER(10115, "invalid phone number"),
    /**
     * 发送验证码过于频繁
     */
    USER_SEND_CODE_OVER_FREQUENCY(10116, "send code over frequency"),
    /**
     * 验证码已过期
     */
    USER_VERIFY_CODE_OVER_TIME(10117, "verify code over time"),
    /**
     * 尚未发验证码
     */
    USER_NOT_SEND_CODE(10118, "not send code yet"),
    /**
     * 尚未通过验证码验证
     */
    USER_NOT_VERIFY_CODE(10119, "not verify code yet"),
    /**
     * 验证码错误
     */
    USER_VERIFY_CODE_ERROR(10120, "verify code error"),
    /**
     * 用户已存在
     */
    USER_EXIST(10121, "user exist"),
    /**
     * 用户被管理员禁用
     */
    USER_BLOCKED(10125, "user blocked by admin"),
    /**
     * 旧密码错误
     */
    USER_OLD_PASSWORD_INVALID(10126, "old password invalid"),
    /**
     * 无效的用户名
     */
    USER_NAME_INVALID_FORMAT(10127, "name invalid format"),
    /**
     * 账号被锁定，暂时不允许登录
     */
    USER_ACCOUNT_LOCKED(10128, "account is locked"),

    /*****************************************************************************************
     * 部门模块
     *****************************************************************************************/
    /**
     * 部门不存在
     */
    EAB_DEPART_NOT_FOUND(10200, "department not found"),
    /**
     * 部门名不能为空
     */
    EAB_NAME_EMPTY(10201, "department name cannot be empty"),

    /**
     * 无效的部门id
     */
    EAB_INVALID_DEPART_ID(10202, "invalid department id"),

    /**
     * 父部门不存在
     */
    EAB_PARENT_DEPART_NOT_FOUND(10203, "parent department not found"),

    /**
     * 无效的创建者Id
     */
    EAB_INVALID_CREATOR_ID(10204, "invalid creator id"),

    /**
     * 创建者员工不存在
     */
    EAB_CREATOR_NOT_FOUND(10205, "creator not found"),

    /**
     * 无效的管理员Id
     */
    EAB_INVALID_MANAGER_ID(10206, "invalid manager id"),

    /**
     * 管理员Id不存在
     */
    EAB_MANAGER_NOT_FOUND(10207, "manager not found"),

    /**
     * 无效的部门成员Id
     */
    EAB_INVALID_DEPART_MEMBER_ID(10208, "invalid depart member id"),

    /**
     * 部门成员不存在
     */
    EAB_DEPART_MEMBER_NOT_FOUND(10209, "depart member not found"),

    /**
     * 部门已存在
     */
    EAB_DEPART_EXISTED_UID(10210, "existed department uid"),

    /*****************************************************************************************
     * 联系人模块
     *****************************************************************************************/
    /**
     * 联系人不存在
     */
    CONTACT_NOT_FOUND(10300, "contact not found"),
    /**
     * 无效的联系人Id
     */
    CONTACT_INVALID_ID(10301, "invalid contact id"),

    /*****************************************************************************************
     * 员工模块
     * 起始范围：10500~10599
     *****************************************************************************************/
    /**
     * 员工不存在
     */
    STAFF_NOT_FOUND(10500, "staff not found"),

    /**
     * 用户名不能为空
     */
    STAFF_USERNAME_EMPTY(10501, "username cannot be empty"),

    /**
     * 用户名已存在
     */
    STAFF_USERNAME_EXISTED(10502, "username existed"),

    /**
     * 邮箱不能为空
     */
    STAFF_EMAIL_EMPTY(10503, "email cannot be empty"),

    /**
     * 邮箱已存在
     */
    STAFF_EMAIL_EXISTED(10504, "email existed"),

    /**
     * 无效的员工Id
     */
    STAFF_INVALID_ID(10505, "invalid staff id"),

    /**
     * 用户id已存在
     */
    STAFF_EXISTED_UID(10506, "existed staff uid"),

    /**
     * 主管不存在
     */
    STAFF_SUPERVISOR_NOT_FOUND(10507, "supervisor not found"),

    /**
     * 手机号不能为空
     */
    STAFF_MOBILE_EMPTY(10508, "mobile cannot be empty"),

    /**
     * 手机号已存在
     */
    STAFF_MOBILE_EXISTED(10509, "mobile existed"),

    /**
     * 没有有效的uid提供
     */
    STAFF_NO_VALID_UID(10510, "no valid uid"),

    /**
     * 员工已被删除
     */
    STAFF_IS_DELETED(10511, "staff is deleted"),

    /*****************************************************************************************
     * 群组模块
     * 起始范围：10600~10699
     *****************************************************************************************/
    /**
     * 群组不存在
     */
    GROUP_NOT_FOUND(10600, "group not found"),

    /**
     * 群组名不能为空
     */
    GROUP_NAME_EMPTY(10601, "group name cannot be empty"),

    /**
     * 群组名太长
     */
    GROUP_NAME_TOO_LONG(10602, "group name too long"),

    /**
     * 群成员数目到达最大限制
     */
    GROUP_MEMBER_TO_MAX(10603, "member up to maximum"),

    /**
     * 群组数目到达最大限制
     */
    GROUP_NUMBER_TO_MAX(10604, "group number up to maximum"),

    /**
     * 群成员不存在
     */
    GROUP_MEMBER_NOT_FOUND(10605, "group member not found"),

    /**
     * 该用户已经是群成员
     */
    GROUP_MEMBER_EXISTS(10606, "group member has existed"),

    /**
     * 无效的群组Id
     */
    GROUP_INVALID_ID(10607, "invalid group id"),

    /**
     * 无效的群成员Id
     */
    GROUP_INVALID_MEMBER_ID(10608, "invalid group member id"),

    /**
     * 映射部门不存在
     */
    GROUP_MAPPING_DEPART_NOT_FOUND(10609, "mapping depart not found"),

    /**
     * 无效的映射部门id
     */
    GROUP_INVALID_MAPPING_DEPART_ID(10610, "invalid mapping depart id"),

    /**
     * 缺少群组类型
     */
    GROUP_NO_TYPE(10611, "lack of group type"),

    /**
     * 群组已存在
     */
    GROUP_EXISTED_UID(10612, "existed group uid"),

    /**
     * 官方群已经存在
     */
    GROUP_OFFICIAL_GROUP_EXISTS(10613, "official group has existed"),

    /**
     * 映射公司不存在
     */
    GROUP_MAPPING_COMPANY_NOT_FOUND(10614, "mapping company not found"),

    /**
     * 无效的映射公司Id
     */
    GROUP_INVALID_MAPPING_COMPANY_ID(10615, "invalid mapping company id"),

    /**
     * 群公告不存在
     */
    GROUP_NOTICE_NOT_FOUND(10639, "group notice not found"),

    /**
     * 没有权限
     */
    GROUP_NOTICE_HAS_NO_PERMISSION(10626, "has no permission"),

    /**
     * 该群组已删除
     */
    GROUP_HAS_DELETED(10641, "group has deleted"),

    /*****************************************************************************************
     * 公司模块
     * 起始范围：10700~10799
     *****************************************************************************************/
    /**
     * 公司不存在
     */
    COMPANY_NOT_FOUND(10700, "company not found"),

    /**
     * 无效的公司Id
     */
    COMPANY_INVALID_ID(10701, "invalid company id"),

    /**
     * 公司id已经存在
     */
    COMPANY_EXISTED_UID(10702, "existed company uid"),

    /**
     * 公司名为空
     */
    COMPANY_EMPTY_NAME(10703, "empty company name"),

    /**
     * 公司全名为空
     */
    COMPANY_EMPTY_FULLNAME(10704, "empty company fullname"),

    /**
     * 公司群组名为空
     */
    COMPANY_EMPTY_GROUP_NAME(10705, "empty company group name"),

    /**
     * 公司官方群已存在
     */
    COMPANY_EXISTED_OFFICIAL_GROUP(10706, "existed official group"),

    /**
     * 公司无官方群
     */
    COMPANY_NO_OFFICIAL_GROUP(10707, "no official group"),

    /*****************************************************************************************
     * 收藏群组模块
     * 起始范围：10800~10899
     *****************************************************************************************/
    /**
     * 无效的收藏群组Id
     */
    FAV_GROUP_INVALID_ID(10800, "invalid favorite group id"),

    /**
     * 映射群组不存在
     */
    FAV_GROUP_MAPPING_GROUP_NOT_FOUND(10801, "mapping group not found"),

    /**
     * 收藏群组不存在
     */
    FAV_GROUP_NOT_EXISTED(10802, "favorite group not existed"),

    /*****************************************************************************************
     * 收藏联系人模块
     * 起始范围：10900~10999
     *****************************************************************************************/
    /**
     * 映射员工不存在
     */
    FAV_CONTACT_MAPPING_STAFF_NOT_FOUND(10900, "mapping staff not found"),
    /**
     * 收藏联系人不存在
     */
    FAV_CONTACT_NOT_EXISTED(10901, "favorite contact not existed"),

    /*****************************************************************************************
     * 个人配置模块
     * 起始范围：11000~11099
     *****************************************************************************************/
    /**
     * 设置范围不存在
     */
    USER_SETTING_NOT_FOUND_SCOPE(11000, "not found scope"),

    /**
     * 设置名称不存在
     */
    USER_SETTING__NOT_FOUND_NAME(11001, "not found name"),


    /*****************************************************************************************
     * 在场模块
     *****************************************************************************************/
    /**
     * 无效的Topic
     */
    PRESENCE_INVALID_TOPIC(12000, "invalid topic"),


    /*****************************************************************************************
     * 扫码登入
     *****************************************************************************************/
    /**
     * token过期，二维码失效
     */
    QRCODE_LOGIN_TOKEN_TIMEOUT(10122, "login token timeout"),

    /**
     * token无效
     */
    QRCODE_LOGIN_TOKEN_INVALID(10123, "login token invalid"),

    /**
     * token状态为轮询中
     */
    QRCODE_LOGIN_TOKEN_POLLING(10124, "login token polling"),


    /*****************************************************************************************
     * 音视频模块
     * 起始范围：11500~11599
     *****************************************************************************************/
    /**
     * 没有参与者
     */
    CONFERENCE_NO_PARTICIPANT(11500, "No participant"),

    /**
     * 群组不存在
     */
    CONFERENCE_GROUP_NOT_EXIST(11501, "group not exist"),

    /**
     * 用户忙
     */
    CONFERENCE_MEMBER_BUSY(11502, "member busy"),

    /**
     * 不存在的会议
     */
    CONFERENCE_NOT_EXIST(11503, "conference not exist"),

    /**
     * 操作不允许
     */
    CONFERENCE_OPERATION_NOT_ALLOWED(11504, "operation not allowed"),

    /**
     * 会议不存在
     */
    CONFERENCE_CONFERENCE_NOT_EXIST(11505, "operation not allowed"),

    /**
     * 用户不在群内
     */
    CONFERENCE_MEMBER_NOT_IN_GROUP(11506, "member not in group"),

    /**
     * 远端错误
     */
    CONFERENCE_REMOTE_ERROR(11507, "remote error"),

    /*****************************************************************************************
     * 值班
     * 起始范围：13000~13099
     *****************************************************************************************/
    /**
     * 值班记录不存在
     */
    DUTY_NOT_FOUND(13000, "duty not found"),

    /*****************************************************************************************
     * Argument error
     *****************************************************************************************/
    /**
     * 参数错误
     */
    ARGUMENT_ERROR(30000, "argument error"),

    /*****************************************************************************************
     * Network error
     *****************************************************************************************/
    /**
     * 网络错误
     */
    NETWORK_ERROR(40000, "network error"),

    /*****************************************************************************************
     * 好友模块
     *****************************************************************************************/
    /**
     * 无法加自己为好友
     */
    FRIEND_CAN_NOT_ADD_SELF(10400, "can not add yourself"),

    /**
     * 无申请
     */
    FRIEND_REQUEST_NOT_EXIST(10401, "request not exist"),

    /**
     * 无好友
     */
    FRIEND_NOT_FOUND(10402, "friend not found"),

    /**
     * 申请超时
     */
    FRIEND_REQUEST_TIMEOUT(10403, "request is timeout"),

    /**
     * 好友关系已建立
     */
    FRIEND_ALREADY_CREATED(10404, "friendship is created"),

    /***********************
     * PIN 模块
     ***********************/
    /**
     * 从数据库中读取PIN失败
     */
    PIN_GET_LIST_FROM_DB_ERROR(12000, "read pin data from db error"),

    /**
     * 不在PIN接收人列表中
     */
    PIN_NOT_IN_RECEIVER_LIST(11400, "not in receiver list"),

    /**
     * 非PIN创建者
     */
    PIN_NOT_THE_CREATOR(11401, "not the creator of the pin"),

    /**
     * 未确认
     */
    PIN_NOT_CONFIRMED(11402, "not confirmed"),
    /***
     * PIN不存在
     */
    PIN_NOT_EXIST(11403, "pin has been deleted"),
    /***
     * PIN已发出
     */
    PIN_ALREADY_SENT(11404, "pin has been sent"),

    /**
     * PIN还未发出
     */
    PIN_NOT_SEND(11405, "pin still not send"),
    /**
     * New constants go above this line. If a new constant reuses a code held by an earlier
     * constant, valueOf(int) will never return it. That already happens for 12000
     * (PRESENCE_INVALID_TOPIC before PIN_GET_LIST_FROM_DB_ERROR).
     */
    ;
    /**
     * Final and set once by the constructor; valueOf(int) scans for it and getValue() returns it.
     */
    private final int code;
    /**
     * Not final, because valueOf(int, String) reassigns it. An enum constant is a single instance,
     * so the new text is seen through every reference to that constant until the next
     * reassignment, and the declared English text is not restored.
     */
    private String msg;

    /**
     * Runs once per constant when the enum class initializes; for example USER_NO_LOGIN starts
     * with 10108 and "no login".
     */
    RceErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Linear search in declaration order. For example, 10108 returns USER_NO_LOGIN, 12000 returns
     * PRESENCE_INVALID_TOPIC, and 99999 matches nothing and falls through to UNKNOWN. This
     * overloads the compiler-generated valueOf(String), which looks up by constant name, and does
     * not replace it.
     */
    public static RceErrorCode valueOf(int intCode) {
        // values() returns a fresh copy of the constant array on every call, so each lookup
        // allocates one array.
        RceErrorCode[] codes = RceErrorCode.values();
        for (RceErrorCode code : codes) {
            // This compares against getValue(), the declared code.
            if (intCode == code.getValue()) {
                // -1 also ends here, on UNKNOWN itself, because UNKNOWN is declared first.
                return code;
            }
        }
        // No constant matched, so UNKNOWN is returned; its getValue() stays -1.
        RceErrorCode code = RceErrorCode.UNKNOWN;
        // The result is never null, so callers such as RceInterceptor can switch on it without a
        // null check.
        return code;
    }

    /**
     * Looks the code up exactly as valueOf(int) does, then writes errorMsg into that constant and
     * returns it. For example, valueOf(10101, "wrong password") returns
     * USER_USERNAME_PASSWORD_NOT_MATCH, and from then on its getMessage() gives "wrong password"
     * everywhere. An undeclared code rewrites UNKNOWN's message instead, and its value stays -1.
     */
    public static RceErrorCode valueOf(int intCode, String errorMsg) {
        RceErrorCode code = valueOf(intCode);
        // errorMsg is stored as given, so a null makes getMessage() return null and toString()
        // print msg='null'.
        code.msg = errorMsg;
        return code;
    }

    /**
     * Returns the declared text unless valueOf(int, String) has since overwritten it for this
     * constant.
     */
    public String getMessage() {
        return msg;
    }

    /**
     * This is the number that valueOf(int) matches on. For UNKNOWN it is -1.
     */
    public int getValue() {
        // Unlike the message, this never changes after construction.
        return code;
    }

    /**
     * Used whenever a constant is concatenated into a string, as in the log lines of
     * RceInterceptor and SimpleResultCallback; for example, SUCCESS prints
     * RceErrorCode{code=10000, msg='success'}. The constant's name is not included, so use name()
     * to get it. Switch statements compare constants and do not use this text.
     */
    @Override
    public String toString() {
        return "RceErrorCode{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
