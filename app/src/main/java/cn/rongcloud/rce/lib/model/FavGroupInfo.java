/*
 * Holds one favourite-group entry: count, id, name, portrait URL, group type, version and
 * timestamps. Fields use snake_case names such as create_dt and portrait_url, so with default
 * field naming the JSON keys match the field names. Getters expose them in camel case.
 */
package cn.rongcloud.rce.lib.model;

public class FavGroupInfo {
    private int count;
    private long create_dt;
    private String id;
    private String name;
    private String portrait_url;
    /**
     * Typed as GroupInfo.GroupType. It is stored and returned as given, with no conversion.
     */
    private GroupInfo.GroupType type;
    private long update_dt;
    private int version;

    public int getCount() {
        return count;
    }

    public long getCreateDt() {
        return create_dt;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPortraitUrl() {
        return portrait_url;
    }

    public GroupInfo.GroupType getType() {
        return type;
    }

    public long getUpdateDt() {
        return update_dt;
    }

    public int getVersion() {
        return version;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * setCreate_dt and setUpdate_dt keep the snake_case field names, while their getters are
     * getCreateDt and getUpdateDt.
     */
    public void setCreate_dt(long create_dt) {
        this.create_dt = create_dt;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPortraitUrl(String portrait_url) {
        this.portrait_url = portrait_url;
    }

    public void setType(GroupInfo.GroupType type) {
        this.type = type;
    }

    public void setUpdate_dt(long update_dt) {
        this.update_dt = update_dt;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
