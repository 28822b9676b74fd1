/*
 * A plain holder of a shared link's host, title, description and image URL, filled through setters
 * with no checks.
 */
package cn.rongcloud.rce.share.model;

/**
 * 分享链接的预览：页面标题、描述（分享内容）、图片与来源站点
 */
public class Link {
    private String host;
    private String title;
    private String description;
    private String imageUrl;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /** 分享内容即页面描述 */
    public String getContent() {
        // Content and description are one field, so setDescription changes what getContent
        // returns.
        return description;
    }

    /** 来源即页面所在站点 */
    public String getFrom() {
        // Likewise, from is host, so setHost changes it.
        return host;
    }
}
