/*
 * Plain data holder for one entry of the country and region list: a display name, a dialing zip
 * code, and the initial letter that the list adapter uses to group entries.
 */
package cn.rongcloud.rce.ui.register;

/**
 * 国家、地区列表的Item
 */
public class CountryItem {

    /**
     * 地区名称
     */
    private String name;

    /**
     * 国家、地区的区号
     */
    private String zipCode;

    /**
     * 名字首字母
     */
    private String initial;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getInitial() {
        return initial;
    }

    public void setInitial(String initial) {
        this.initial = initial;
    }
}
