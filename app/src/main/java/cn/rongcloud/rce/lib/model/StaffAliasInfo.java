/*
 * A pair of a colleague's id and the alias the current user gave them; lists of these arrive in
 * InternalAliasInfo.
 */
package cn.rongcloud.rce.lib.model;

/**
 * The current user's alias for a colleague.
 */
public class StaffAliasInfo {
    private String id;
    private String alias;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
