/*
 * Builds the Authenticate message as an XML property list. It holds the topic, the UDID, the push
 * token as binary data and a fixed Android system type.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM.command;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import java.io.IOException;

public class MDMAuthenticatePayload {
	public static String generateAuthenticatePayload(String topicString,
			String udidString, String tokenString) throws IOException {
		NSDictionary AuthenticateDict = new NSDictionary();
		AuthenticateDict.put("MessageType", new NSString("Authenticate"));
		AuthenticateDict.put("Topic", new NSString(topicString));
		AuthenticateDict.put("UDID", new NSString(udidString));
		// The token arrives Base64-encoded and is stored as plist data.
		String encoderStr = tokenString;
		// NSData decodes the Base64 text into raw bytes, and input that is not valid Base64 throws
		// the IOException this method declares.
		AuthenticateDict.put("Token", new NSData(encoderStr));
		AuthenticateDict.put("systype", new NSString("Android"));
		String authenticatePayload = AuthenticateDict.toXMLPropertyList();
		return authenticatePayload;
	}

}
