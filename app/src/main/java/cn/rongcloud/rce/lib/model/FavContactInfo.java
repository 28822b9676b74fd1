package cn.rongcloud.rce.lib.model;

/**
 * A starred contact: the colleague's id and when the star was set and changed.
 */
public class FavContactInfo {
    private String id;
    private long create_dt;
    private long update_dt;

    public String getId() {
        return id;
    }

    public long getCreate_dt() {
        return create_dt;
    }

    public long getUpdate_dt() {
        return update_dt;
    }
}
