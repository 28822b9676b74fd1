/*
 * A robot account's id, display name, portrait URL and user type. Gson fills the fields by their
 * names from a reply, and the setters can also build one by hand.
 */
package cn.rongcloud.rce.lib.model;

/**
 * A robot user (file-transfer helper, approval robot), from /staffs/{id} or t_robot.
 */
public class RobotUserInfo {
    private String id;
    private String name;
    private String portrait_url;
    /**
     * Kept as the raw int from the reply. The type getter and setter convert it through UserType,
     * and the setter needs a non-null type.
     */
    private int user_type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortraitUrl() {
        return portrait_url;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portrait_url = portraitUrl;
    }

    public UserType getUserType() {
        return UserType.valueOf(user_type);
    }

    public void setUserType(UserType userType) {
        this.user_type = userType.getValue();
    }
}
