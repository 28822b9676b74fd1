package cn.rongcloud.rce.emergencyaddress.model;

/**
 * Holds one contact row of the sync payload. Its fields match the t_contact_ice columns created in SchemaMigration,
 * where id is the primary key.
 */
public class IceContact {

    private int id;
    private String workNum;
    private String name;
    private String telA;
    private String telB;
    private String phoneA;
    private String phoneB;
    private String position;
    private String remark;
    private int version;
    private int orgId;
    private int sort;

    public int getId() {
        return id;
    }

    public String getWorkNum() {
        return workNum;
    }

    public String getName() {
        return name;
    }

    public String getTelA() {
        return telA;
    }

    public String getTelB() {
        return telB;
    }

    public String getPhoneA() {
        return phoneA;
    }

    public String getPhoneB() {
        return phoneB;
    }

    public String getPosition() {
        return position;
    }

    public String getRemark() {
        return remark;
    }

    public int getVersion() {
        return version;
    }

    public int getOrgId() {
        return orgId;
    }

    public int getSort() {
        return sort;
    }
}
