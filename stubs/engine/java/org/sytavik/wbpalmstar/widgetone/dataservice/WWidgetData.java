// Stand-in for the hybrid engine's widget (web app) descriptor (the engine can't be had).
package org.sytavik.wbpalmstar.widgetone.dataservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class WWidgetData implements Parcelable {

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

    /** Screens that the app store starts get the widget in their intent's extras. */
    public static final Creator<WWidgetData> CREATOR = new Creator<WWidgetData>() {
        @Override
        public WWidgetData createFromParcel(Parcel in) {
            WWidgetData data = new WWidgetData();
            data.m_appId = in.readString();
            data.m_appkey = in.readString();
            data.m_ver = in.readString();
            data.m_channelCode = in.readString();
            data.m_widgetPath = in.readString();
            data.m_indexUrl = in.readString();
            data.m_updateurl = in.readString();
            data.m_wgtType = in.readInt();
            data.m_obfuscation = in.readInt();
            return data;
        }

        @Override
        public WWidgetData[] newArray(int size) {
            return new WWidgetData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_appId);
        dest.writeString(m_appkey);
        dest.writeString(m_ver);
        dest.writeString(m_channelCode);
        dest.writeString(m_widgetPath);
        dest.writeString(m_indexUrl);
        dest.writeString(m_updateurl);
        dest.writeInt(m_wgtType);
        dest.writeInt(m_obfuscation);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
