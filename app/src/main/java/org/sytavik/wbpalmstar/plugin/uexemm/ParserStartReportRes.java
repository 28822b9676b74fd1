/*
 * Applies a start-report response to the engine's WWidgetData and persists the raw response.
 * Disabled plugins arrive as a JSON array of objects with a "name" key. Disabled windows arrive as
 * a comma-separated string in which son windows contain ':'. Both methods parse only when the code
 * is 0 and the data is non-empty, yet always store data in SharedPrefUtils under appId.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class ParserStartReportRes {

    public static void saveDisablePlugins(Context context, WWidgetData wData, int beatCode, String data, String appId){
        if(!TextUtils.isEmpty(data) && beatCode == 0){
            try {
                JSONArray jsonArray = new JSONArray(data);
                if (EngineWDataManager.hasMemberInWWidgetData("disablePluginsList")) {
                    for(int i=0;i<jsonArray.length();i++){
                        String pluginName = jsonArray.getJSONObject(i).getString("name");
                        // The list form appends, so names accumulate across calls. The array form
                        // below replaces the array each time.
                        wData.disablePluginsList.add(pluginName);
                    }
                } else {
                    wData.disablePlugins = new String[jsonArray.length()];
                    for(int i=0;i<jsonArray.length();i++){
                        String pluginName = jsonArray.getJSONObject(i).getString("name");
                        // An element without "name" throws and is caught. In array form, earlier
                        // slots stay filled and later ones stay null.
                        wData.disablePlugins[i] = pluginName;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // Runs for any code and for empty or null data too, overwriting the stored value.
        SharedPrefUtils.putString(context, appId, "disablePlugins", data);
    }

    public static void saveDisableWindows(Context context, WWidgetData wData, int beatCode, String data, String appId){
        if(!TextUtils.isEmpty(data) && beatCode == 0){
            try{
                // Example: "root1,main:detail,root2" gives root windows root1 and root2, and son
                // window "maindetail", since every ':' is removed.
                String[] windows = data.split(",");
                if (EngineWDataManager.hasMemberInWWidgetData("disableRootWindowsList")) {
                    for (String window : windows) {
                        if (window.contains(":")) {
                            String son = window.replaceAll(":", "");
                            wData.disableSonWindowsList.add(son);
                        }else{
                            wData.disableRootWindowsList.add(window);
                        }
                    }
                } else {
                    // Each name gets a trailing comma. String.split drops trailing empty strings,
                    // so "a,b," becomes ["a","b"].
                    StringBuilder rootWindowsSb = new StringBuilder();
                    StringBuilder sonWindowsSb = new StringBuilder();
                    for (String window : windows) {
                        if (window.contains(":")) {
                            String son = window.replaceAll(":", "");
                            sonWindowsSb.append(son).append(",");
                        }else{
                            rootWindowsSb.append(window).append(",");
                        }
                    }
                    // With no root entries, an earlier disableRootWindows value is left as it was.
                    // The same holds for son windows.
                    if(rootWindowsSb.length() > 0)
                        wData.disableRootWindows = rootWindowsSb.toString().split(",");
                    if(sonWindowsSb.length() > 0)
                        wData.disableSonWindows = sonWindowsSb.toString().split(",");
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        SharedPrefUtils.putString(context, appId, "disableWindows", data);
    }

}
