package cn.rongcloud.rce.lib.model;

/**
 * Reply of POST /groups: the new group's id.
 */
public class CreateGroupResultInfo {
    private String id;

    public String getId() {
        return id;
    }
}
