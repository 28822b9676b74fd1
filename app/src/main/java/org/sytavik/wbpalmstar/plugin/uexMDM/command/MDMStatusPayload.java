/*
 * Builds two small status property lists sent by the device. One acknowledges a command by its
 * UUID; the other is an Idle message that carries only Status and UDID.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM.command;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

public class MDMStatusPayload {
    public static String generateStatusAckPayload(String udidString ,String commandUUIDString) {
        NSDictionary StatusDict = new NSDictionary();
        StatusDict.put("CommandUUID", new NSString(commandUUIDString)); 
        // The status is always Acknowledged here; replies that report errors or data come from
        // MDMCommandAckTemplateBase.
        StatusDict.put("Status", new NSString("Acknowledged"));
        StatusDict.put("UDID", new NSString(udidString));
        String statusString = StatusDict.toXMLPropertyList();
        return statusString;
    }
    
    
    public static String generatetatusIdlePayload(String udidString) {
        NSDictionary StatusDict = new NSDictionary();
        StatusDict.put("Status", new NSString("Idle"));
        StatusDict.put("UDID", new NSString(udidString));
        String statusString = StatusDict.toXMLPropertyList();
        return statusString;
    }
}
