/*
 * Works across engine builds whose WWidgetData may or may not have list-form disable fields. A
 * reflective check for a public field decides which form to use, both when copying engine data
 * into the plugin's EMMWWidgetData and elsewhere in the plugin.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import java.lang.reflect.Field;

import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/** 
 * 引擎的WWidgetData不一定有私有化判断字段(disablePluginsList等)，
 * 需进行兼容处理
 */
public class EngineWDataManager {
	
	/**
	 * Class.getField finds only public fields, including inherited ones. A missing field prints a
	 * stack trace and gives false. The check runs again on every call.
	 */
	public static boolean hasMemberInWWidgetData(String memberName) {
		Field field = null;
		try {
			field  = WWidgetData.class.getField(memberName);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return field != null;
	}

	/**
	 * If copying throws, the stack trace is printed and the partly filled object is still
	 * returned.
	 */
	public static EMMWWidgetData wWidgetData2Plugin(WWidgetData wData){
		EMMWWidgetData emmWData = new EMMWWidgetData();
		try{
			emmWData.m_appId = wData.m_appId;
			emmWData.m_ver = wData.m_ver;
			emmWData.m_channelCode = wData.m_channelCode;
			emmWData.m_widgetPath = wData.m_widgetPath;
			emmWData.m_indexUrl = wData.m_indexUrl;
			emmWData.m_obfuscation = wData.m_obfuscation;
			emmWData.m_wgtType = wData.m_wgtType;
			emmWData.m_updateurl = wData.m_updateurl;
			emmWData.m_appkey = wData.m_appkey;

			/** 引擎有这几个字段时使用列表形式 */
			if (hasMemberInWWidgetData("disablePluginsList")) {
				// Copies list references, so the plugin copy and the engine data share the same
				// list objects.
				emmWData.disablePluginsList = wData.disablePluginsList;
				emmWData.disableRootWindowsList = wData.disableRootWindowsList;
				emmWData.disableSonWindowsList = wData.disableSonWindowsList;
			} else {
				emmWData.disablePlugins = wData.disablePlugins;
				emmWData.disableRootWindows = wData.disableRootWindows;
				emmWData.disableSonWindows = wData.disableSonWindows;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return emmWData;
	}

}
