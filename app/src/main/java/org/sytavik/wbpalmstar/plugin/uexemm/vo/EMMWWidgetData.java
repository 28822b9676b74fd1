/*
 * Mutable holder of the widget's fields, with the disabled plug-ins and windows kept both as
 * arrays and as lists.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

import java.util.List;

/**
 * The plug-in's own copy of the engine's widget data (EngineWDataManager fills it).
 */
public class EMMWWidgetData {
    public String m_appId;
    public String m_appkey;
    public String m_ver;
    public String m_channelCode;
    public String m_widgetPath;
    public String m_widgetName;
    public String m_indexUrl;
    public String m_updateurl;
    public int m_obfuscation;
    public int m_wgtType;
    /**
     * The array and list forms are independent fields; whoever fills one must also fill the other.
     */
    public String[] disablePlugins;
    public String[] disableRootWindows;
    public String[] disableSonWindows;
    public List<String> disablePluginsList;
    public List<String> disableRootWindowsList;
    public List<String> disableSonWindowsList;
}
