/*
 * Holds one staff member's profile, department, supervisor, status and type, and carries it
 * between Android components as a Parcelable. writeToParcel writes every instance field in a fixed
 * order, and the protected Parcel constructor, reached through CREATOR, reads them back in that
 * same order. Status and user type are kept as raw ints, and getState, getUserType, setState and
 * setUserType convert them through the StaffState and UserType enums. The executive flag is
 * likewise kept as the int 1 or 0.
 */
package cn.rongcloud.rce.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StaffInfo implements Parcelable {
    /**
     * These string fields start as "" so a new instance returns non-null values until a setter
     * passes null, while id, contactAlias, departPath, code, managerId and the supervisor fields
     * start as null.
     */
    private String name = "";
    private String email = "";
    private String portrait_url = "";
    private String portrait_big_url = "";
    private String mobile = "";
    private String tel = "";

    private String id;
    private String contactAlias;//当前企业与联系人的备注信息
    private String depart_id = "";
    private String depart_name = "";
    private String duty_name = "";
    private String departPath;
    private int version;//当前版本号
    private String company_id = "";
    private String code;
    /**
     * No setter exists for order here, so it changes only when read from a Parcel and stays 0 on a
     * new instance.
     */
    private int order;//排序
    private String managerId;//上级ID

    /**
     * Raw StaffState value: 0 normal, 1 disabled, 2 deleted; a new instance holds 0, which
     * getState turns into NORMAL.
     */
    private int state;//当前员工状态
    private String supervisor_id;
    private String supervisor_name;
    /**
     * Read back through UserType.valueOf, so any unknown code is reported as VISITOR rather than
     * failing.
     */
    private int user_type;//员工类型,0:正式员工,1:访客,2:机器人
    private String vchar_p3 = "";
    private String extra = "";

    /**
     * Kept as 1 or 0 by setExecutive; isExecutive treats only exactly 1 as true.
     */
    private int is_executive;//是否为企业主任执行人
    private int int_p1;
    private int int_p2;

    public StaffInfo() {
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them, because a Parcel has no
     * field names; adding or moving one field on only one side shifts every later value, for
     * example an int landing where a string is expected.
     */
    protected StaffInfo(Parcel in) {
        id = in.readString();
        name = in.readString();
        email = in.readString();
        portrait_url = in.readString();
        portrait_big_url = in.readString();
        mobile = in.readString();
        tel = in.readString();
        depart_id = in.readString();
        depart_name = in.readString();
        company_id = in.readString();
        duty_name = in.readString();
        managerId = in.readString();
        version = in.readInt();
        departPath = in.readString();
        contactAlias = in.readString();
        state = in.readInt();
        supervisor_id = in.readString();
        user_type = in.readInt();
        supervisor_name = in.readString();
        order = in.readInt();
        code = in.readString();
        is_executive = in.readInt();
        int_p1 = in.readInt();
        int_p2 = in.readInt();
        vchar_p3 = in.readString();
        extra = in.readString();
    }

    /**
     * Android calls CREATOR to rebuild single instances and arrays from a Parcel, and
     * createFromParcel delegates to the protected constructor.
     */
    public static final Creator<StaffInfo> CREATOR = new Creator<StaffInfo>() {
        @Override
        public StaffInfo createFromParcel(Parcel in) {
            return new StaffInfo(in);
        }

        @Override
        public StaffInfo[] newArray(int size) {
            return new StaffInfo[size];
        }
    };

    public String getAlias() {
        return contactAlias;
    }


    public String getCode() {
        return code;
    }

    public String getCompanyId() {
        return company_id;
    }

    //获取员工所属部门的部门路径
    public String getDepartPath() {
        return departPath;
    }

    //获取员工所属部门的部门ID
    public String getDepartmentId() {
        return depart_id;
    }

    //获取员工所属部门的部门名
    public String getDepartmentName() {
        return depart_name;
    }

    public String getDuty() {
        return duty_name;
    }

    public String getEmail() {
        return email;
    }

    public String getExtra() {
        return extra;
    }

    public int getExtra1() {
        return int_p1;
    }

    public int getExtra2() {
        return int_p2;
    }

    public String getExtra3() {
        return vchar_p3;
    }

    public String getManagerId() {
        return managerId;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public String getPortraitBigUrl() {
        return portrait_big_url;
    }

    public String getPortraitUrl() {
        return portrait_url;
    }

    /**
     * Returns null when state holds a code outside 0 to 2, e.g. 5, because StaffState.valueOf
     * falls through its loop.
     */
    public StaffState getState() {
        return StaffState.valueOf(state);
    }

    public String getSupervisorId() {
        return supervisor_id;
    }

    public String getSupervisorName() {
        return supervisor_name;
    }

    public String getTel() {
        return tel;
    }

    //用户id
    public String getUserId() {
        return id;
    }

    /**
     * Unknown codes map to VISITOR, e.g. 7 gives VISITOR, while a new instance's 0 gives STAFF.
     */
    public UserType getUserType() {
        return UserType.valueOf(user_type);
    }

    //版本号
    public int getVersion() {
        return version;
    }

    /**
     * Compares the raw int, so it still works for codes that getState would turn into null.
     */
    public boolean isDeleted() {
        return state == StaffState.DELETED.getValue();
    }

    public boolean isExecutive() {
        return is_executive == 1;
    }

    public void setAlias(String alias) {
        this.contactAlias = alias;
    }


    public void setCode(String code) {
        this.code = code;
    }

    public void setCompanyId(String company_id) {
        this.company_id = company_id;
    }

    public void setDepartPath(String departPath) {
        this.departPath = departPath;
    }

    public void setDepartmentId(String depart_id) {
        this.depart_id = depart_id;
    }

    public void setDepartmentName(String depart_name) {
        this.depart_name = depart_name;
    }

    public void setDuty(String duty_name) {
        this.duty_name = duty_name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    //设置员工是否为主任执行人
    public void setExecutive(boolean is_executive) {
        // true is stored as 1 and false as 0, matching the test in isExecutive.
        this.is_executive = is_executive ? 1 : 0;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setExtra1(int int_p1) {
        this.int_p1 = int_p1;
    }

    public void setExtra2(int int_p2) {
        this.int_p2 = int_p2;
    }

    public void setExtra3(String vchar_p3) {
        this.vchar_p3 = vchar_p3;
    }

    //员工id
    public void setId(String id) {
        this.id = id;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPortraitBigUrl(String portrait_big_url) {
        this.portrait_big_url = portrait_big_url;
    }

    public void setPortraitUrl(String portrait_url) {
        this.portrait_url = portrait_url;
    }

    /**
     * The argument must be non-null, since calling getValue on null throws NullPointerException.
     */
    public void setState(StaffState state) {
        this.state = state.getValue();
    }

    public void setSupervisorId(String supervisor_id) {
        this.supervisor_id = supervisor_id;
    }

    public void setSupervisorName(String supervisor_name) {
        this.supervisor_name = supervisor_name;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    /**
     * The argument must be non-null, for the same reason as in setState.
     */
    public void setUserType(UserType userType) {
        this.user_type = userType.getValue();
    }

    //版本号
    public void setVersion(int version) {
        this.version = version;
    }


    public static enum StaffState {
        NORMAL(0),//正常
        DISABLE(1),//停用
        DELETED(2);//删除

        private int state;

        StaffState(int state) {
            this.state = state;
        }

        /**
         * Scans the constants in order and returns null when none matches; this int overload sits
         * beside the enum's built-in valueOf(String).
         */
        public static StaffState valueOf(int val) {
            for (StaffState state : values()) {
                if (val == state.getValue()) {
                    return state;
                }
            }
            return null;
        }

        public int getValue() {
            return state;
        }
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format that the Parcel constructor reads back; any change must be
        // mirrored there.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(portrait_url);
        dest.writeString(portrait_big_url);
        dest.writeString(mobile);
        dest.writeString(tel);
        dest.writeString(depart_id);
        dest.writeString(depart_name);
        dest.writeString(company_id);
        dest.writeString(duty_name);
        dest.writeString(managerId);
        dest.writeInt(version);
        dest.writeString(departPath);
        dest.writeString(contactAlias);
        dest.writeInt(state);
        dest.writeString(supervisor_id);
        dest.writeInt(user_type);
        dest.writeString(supervisor_name);
        dest.writeInt(order);
        dest.writeString(code);
        dest.writeInt(is_executive);
        dest.writeInt(int_p1);
        dest.writeInt(int_p2);
        dest.writeString(vchar_p3);
        dest.writeString(extra);
    }
}
