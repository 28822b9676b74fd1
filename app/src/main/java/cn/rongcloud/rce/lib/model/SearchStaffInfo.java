/*
 * Describes one staff member found by a search: id, name, alias, position, mobile, telephone,
 * department, portrait URL, a count and an executive flag. Five of the text fields (name, alias,
 * position, mobile and tel) each have a start/end pair recording where the match fell in that
 * text. Every pair starts at -1 and keeps that value until set, so -1 means no position was
 * recorded. Unlike SearchGroupInfo, this class does not override equals or hashCode, so two
 * instances are equal only if they are the same object.
 */
package cn.rongcloud.rce.lib.model;

public class SearchStaffInfo {

    private String id;
    private String name;
    /**
     * Each start/end pair is written by two separate setters and kept exactly as given. Nothing
     * here ties end to start or to the length of the field's text.
     */
    private int nameMatchStart = -1;
    private int nameMatchEnd = -1;
    private String alias;
    private int aliasMatchStart = -1;
    private int aliasMatchEnd = -1;
    private String position;
    private int positionMatchStart = -1;
    private int positionMatchEnd = -1;
    private String mobile;
    private int mobileMatchStart = -1;
    private int mobileMatchEnd = -1;
    private String tel;
    private int telMatchStart = -1;
    private int telMatchEnd = -1;
    /**
     * departName and portraitUrl have no match positions, so a match in them cannot be located
     * through this class.
     */
    private String departName;
    private String portraitUrl;
    private int count;
    private boolean isExecutive;

    public String getAlias() {
        return alias;
    }

    public int getAliasMatchEnd() {
        return aliasMatchEnd;
    }

    public int getAliasMatchStart() {
        return aliasMatchStart;
    }

    public int getCount() {
        return count;
    }

    public String getDepartName() {
        return departName;
    }

    public String getId() {
        return id;
    }

    public String getMobile() {
        return mobile;
    }

    public int getMobileMatchEnd() {
        return mobileMatchEnd;
    }

    public int getMobileMatchStart() {
        return mobileMatchStart;
    }

    public String getName() {
        return name;
    }

    public int getNameMatchEnd() {
        return nameMatchEnd;
    }

    public int getNameMatchStart() {
        return nameMatchStart;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public String getPosition() {
        return position;
    }

    public int getPositionMatchEnd() {
        return positionMatchEnd;
    }

    public int getPositionMatchStart() {
        return positionMatchStart;
    }

    public String getTel() {
        return tel;
    }

    public int getTelMatchEnd() {
        return telMatchEnd;
    }

    public int getTelMatchStart() {
        return telMatchStart;
    }

    /**
     * The getter is isExecutive and the setter is setExecutive, forming a JavaBean-style boolean
     * pair over the field isExecutive.
     */
    public boolean isExecutive() {
        return isExecutive;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setAliasMatchEnd(int aliasMatchEnd) {
        this.aliasMatchEnd = aliasMatchEnd;
    }

    public void setAliasMatchStart(int aliasMatchStart) {
        this.aliasMatchStart = aliasMatchStart;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDepartName(String departName) {
        this.departName = departName;
    }

    /**
     * Assigns without "this." because the parameter is named executive, not isExecutive, so it
     * does not shadow the field.
     */
    public void setExecutive(boolean executive) {
        isExecutive = executive;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setMobileMatchEnd(int mobileMatchEnd) {
        this.mobileMatchEnd = mobileMatchEnd;
    }

    public void setMobileMatchStart(int mobileMatchStart) {
        this.mobileMatchStart = mobileMatchStart;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameMatchEnd(int nameMatchEnd) {
        this.nameMatchEnd = nameMatchEnd;
    }

    public void setNameMatchStart(int nameMatchStart) {
        this.nameMatchStart = nameMatchStart;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setPositionMatchEnd(int positionMatchEnd) {
        this.positionMatchEnd = positionMatchEnd;
    }

    public void setPositionMatchStart(int positionMatchStart) {
        this.positionMatchStart = positionMatchStart;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setTelMatchEnd(int telMatchEnd) {
        this.telMatchEnd = telMatchEnd;
    }

    public void setTelMatchStart(int telMatchStart) {
        this.telMatchStart = telMatchStart;
    }
}
