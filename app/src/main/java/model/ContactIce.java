package model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/**
 * A stored contact: the t_contact_ice table of SchemaMigration, keyed by id. telA and telB are the telephones,
 * phoneA and phoneB the mobiles, position the post.
 */
@RealmClass(name = "t_contact_ice")
public class ContactIce extends RealmObject {

    @PrimaryKey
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

    public void setId(int id) {
        this.id = id;
    }

    public String getWorkNum() {
        return workNum;
    }

    public void setWorkNum(String workNum) {
        this.workNum = workNum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTelA() {
        return telA;
    }

    public void setTelA(String telA) {
        this.telA = telA;
    }

    public String getTelB() {
        return telB;
    }

    public void setTelB(String telB) {
        this.telB = telB;
    }

    public String getPhoneA() {
        return phoneA;
    }

    public void setPhoneA(String phoneA) {
        this.phoneA = phoneA;
    }

    public String getPhoneB() {
        return phoneB;
    }

    public void setPhoneB(String phoneB) {
        this.phoneB = phoneB;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getTelephone() {
        return telA;
    }

    public String getTelephone2() {
        return telB;
    }

    public String getMobile() {
        return phoneA;
    }

    public String getMobile2() {
        return phoneB;
    }

    public String getPost() {
        return position;
    }
}
