// Stand-in for the hybrid engine's widget (web app) descriptor (the engine can't be had).
package org.sytavik.wbpalmstar.widgetone.dataservice;

import java.util.ArrayList;
import java.util.List;

public class WWidgetData {

    public String m_appId;
    public String m_appkey;
    public String m_ver;
    public String m_channelCode;
    public String m_widgetPath;
    public String m_indexUrl;
    public String m_updateurl;
    public int m_wgtType;
    public int m_obfuscation;

    public String[] disablePlugins;
    public String[] disableRootWindows;
    public String[] disableSonWindows;
    public List<String> disablePluginsList = new ArrayList<String>();
    public List<String> disableRootWindowsList = new ArrayList<String>();
    public List<String> disableSonWindowsList = new ArrayList<String>();

    public String getWidgetPath() {
        return m_widgetPath;
    }
}
