/*
 * Builds a Link preview from a page's HTML using Jsoup. Meta tags supply the image, description
 * and title. Fallbacks then fill each missing field from the page title, the host or the first img
 * element. A null URL, empty HTML or any exception during parsing makes the result null.
 */
package cn.rongcloud.rce.share.parse;

import android.text.TextUtils;

import cn.rongcloud.rce.share.model.Link;

import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LinkParser {

    public static Link parse(URL url, String html) {
        Link link = null;
        try {
            if (url != null && !TextUtils.isEmpty(html)) {
                link = new Link();
                link.setHost(url.getHost());
                Document document = Jsoup.parse(html);
                Elements elements = document.select("meta");
                for (Element element : elements) {
                    // Each meta tag fills at most one field, checked image first. A later tag for
                    // the same field overwrites an earlier one, so the last match in document
                    // order wins.
                    if (element.attr("property").equalsIgnoreCase("og:image")
                            ||element.attr("name").equalsIgnoreCase("image"))
                        link.setImageUrl(element.attr("content"));
                    else if (element.attr("name").equalsIgnoreCase("description")
                            ||element.attr("property").equalsIgnoreCase("og:description"))
                        link.setDescription(element.attr("content"));
                    else if (element.attr("name").equalsIgnoreCase("title")||element.attr("property").equalsIgnoreCase("og:title"))
                        link.setTitle(element.attr("content"));
                }
                if (link.getTitle() == null && !TextUtils.isEmpty(document.title()))
                    link.setTitle(document.title());
                link.setDescription(link.getDescription() != null ? link.getDescription() : "我正在看:" + link.getHost());
                link.setTitle(link.getTitle() != null ? link.getTitle() : link.getHost());
                link.setHost(link.getHost() != null ? (link.getHost().startsWith("www.") ? link.getHost() : "www." + link.getHost()) : "");
                link.setImageUrl(link.getImageUrl() != null ? link.getImageUrl() : findImage(document, url));
            }
        } catch (Exception e) {
                e.printStackTrace();
                link = null;
        }
        return link;
    }

    private static String findImage(Document document, URL url) {
        String imageSrc = null;
        try {
            Elements elements = document.getElementsByTag("img");
            imageSrc = elements.size() > 0 ? elements.get(0).attr("src") : null;
            if (imageSrc == null || !imageSrc.startsWith("http")) {
                imageSrc = imageSrc != null ? new URL(url, imageSrc).toString() : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            imageSrc = null;
        }
        return imageSrc;
    }
}
