/*
 * Mutable bean for an organization entry that has only accessors. Its five fields match the
 * columns SchemaMigration creates for t_org_ice, which is keyed by orgId. RModel carries lists of
 * it, one for insert or update and one for deletion.
 */
package cn.rongcloud.rce.emergencyaddress.model;

public class IceOrg {

    private int orgId;
    private String name;
    private int parentId;
    private int version;
    private int sort;

    public String getName() {
        return name;
    }

    public int getOrgId() {
        return orgId;
    }

    public int getParentId() {
        return parentId;
    }

    public int getSort() {
        return sort;
    }

    public int getVersion() {
        return version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
