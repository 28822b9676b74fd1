/*
 * A department row for the search results: its id, name, count and portrait, plus the start and
 * end of the keyword's match within the name so the view can mark it. Every field is set one by
 * one through the setters.
 */
package cn.rongcloud.rce.lib.model;

/**
 * A department found by the local search, with the matched part of its name.
 */
public class SearchOrganizationInfo {
    private String id;
    private String name;
    private int count;
    private String portraitUrl;
    /**
     * Plain indexes into name; nothing here checks them against the name's length or against each
     * other.
     */
    private int nameMatchStart;
    private int nameMatchEnd;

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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public int getNameMatchStart() {
        return nameMatchStart;
    }

    public void setNameMatchStart(int nameMatchStart) {
        this.nameMatchStart = nameMatchStart;
    }

    public int getNameMatchEnd() {
        return nameMatchEnd;
    }

    public void setNameMatchEnd(int nameMatchEnd) {
        this.nameMatchEnd = nameMatchEnd;
    }
}
