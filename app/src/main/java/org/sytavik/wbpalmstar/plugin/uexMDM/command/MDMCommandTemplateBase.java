/*
 * Parses an incoming command property list and exposes its parts. parseCommandTemplate reads the
 * root dictionary, its CommandUUID string and the nested Command dictionary with its RequestType,
 * and caches them in fields. The getters read those cached fields and assume a successful parse.
 * clear() drops all cached values.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM.command;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.XMLPropertyListParser;

import java.io.ByteArrayInputStream;

import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

public class MDMCommandTemplateBase {
    private String commandUUIDString = null, requestTypeString = null;
    private NSDictionary commandDict;
    private NSDictionary commandDictionary = null;

    public void clear() {
        commandUUIDString = null;
        requestTypeString = null;
        commandDict = null;
        commandDictionary = null;
    }

    public NSDictionary getCommandDictionary() {
        // Looks up Command again from the root, which gives the same dictionary cached in
        // commandDict.
        return (NSDictionary) commandDictionary.get("Command");
    }

    public String getCommandUUIDString() {
        return commandUUIDString;
    }

    /**
     * Throws if Identifier is missing from Command, because toString runs on the value that was
     * looked up.
     */
    public String getIdentifier() {
        return ((NSString) commandDict.get("Identifier")).toString();
    }

    public String getPayloadIdentifier() {
        // Reads PayloadIdentifier from the root dictionary, not from Command.
        return ((NSString) commandDictionary.get("PayloadIdentifier"))
                .toString();
    }

    public String getRequestTypeString() {
        return requestTypeString;
    }

    /**
     * Returns false for null or empty text and for any parse, cast or missing-key failure. A
     * failure after the root is parsed leaves the fields assigned so far in place.
     */
    public boolean parseCommandTemplate(String template) {
        if (template == null || template.equals("")) {
            return false;
        } else {
            try {
                commandDictionary = (NSDictionary) XMLPropertyListParser.parse(
                        new ByteArrayInputStream(template.getBytes("UTF-8")));
                
                commandUUIDString = ((NSString) commandDictionary
                        .get("CommandUUID")).toString();
                commandDict = (NSDictionary) commandDictionary.get("Command");
                
                requestTypeString = ((NSString) commandDict.get("RequestType"))
                        .toString();

                return true;

            } catch (Exception e) {
                LogUtils.oe("parseCommandTemplate", e);
                e.printStackTrace();
            }
            return false;
        }
    }
}
