/*
 * Holds a filter's integer type and keyword through plain accessors; keyword is also a public
 * field.
 */
package cn.rongcloud.rce.ui.group;

public class ContactFilter {
    private int type;
    public String keyword;
    public String getKeyword() { return keyword; }
    public void setType(int type){
        this.type = type;
    }
    public void setKeyword(String keyword) { this.keyword = keyword; }
    public int getType() { return type; }
}
