package model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/**
 * A stored organization: the t_org_ice table of SchemaMigration, keyed by orgId. parentId -1 is the root level.
 */
@RealmClass(name = "t_org_ice")
public class Department extends RealmObject {

    @PrimaryKey
    private int orgId;
    private String name;
    private int parentId;
    private int version;
    private int sort;

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getDepartmentName() {
        return name;
    }
}
