/*
 * Parses a widget's config.xml with a pull parser and returns a widget data object holding appId
 * and version from the first widget element.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.util.Xml;

import java.io.InputStream;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads an installed widget's config.xml: its root element widget carries appId and version
 * attributes.
 */
public class WidgetDataMgr {

    /**
     * A missing attribute gives null, and without a widget element both fields stay unset. The
     * stream is closed in every case, and parse errors propagate to the caller.
     */
    public static WWidgetData getWidgetDataOfXML(InputStream in) throws Exception {
        WWidgetData data = new WWidgetData();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "widget".equals(parser.getName())) {
                    data.m_appId = parser.getAttributeValue(null, "appId");
                    data.m_ver = parser.getAttributeValue(null, "version");
                    break;
                }
            }
        } finally {
            in.close();
        }
        return data;
    }
}
