/*
 * Builds the registration messages sent to the management server as XML property lists. CheckOut
 * and ReActive carry only the message type, topic and UDID. TokenUpdate adds the push magic, two
 * Base64-decoded tokens, an app id and a fixed Android system type. Each method is static and
 * returns the XML text.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM.command;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import java.io.IOException;

public class MDMTokenUpdatePayload {
	
	
   public static String generateCheckOutTokenPayload(String topicString,String udidString) throws IOException{
	    NSDictionary tokenDict = new NSDictionary();

		tokenDict.put("MessageType", new NSString("CheckOut"));
		tokenDict.put("Topic", new NSString(topicString));
		tokenDict.put("UDID", new NSString(udidString));
		String tokenString = tokenDict.toXMLPropertyList();
		
		return tokenString;
	}

	public static String generateReActiveTokenPayload(String topicString,String udidString) throws IOException {
		NSDictionary tokenDict = new NSDictionary();
		tokenDict.put("MessageType", new NSString("ReActive"));
		tokenDict.put("Topic", new NSString(topicString));
		tokenDict.put("UDID", new NSString(udidString));
		String tokenString = tokenDict.toXMLPropertyList();

		return tokenString;
	}

	public static String generateTokenPayload(String pushMagicString,
			String tokenString, String topicString, String udidString,
			String token, String appid) throws IOException {
		NSDictionary tokenDict = new NSDictionary();

		tokenDict.put("MessageType", new NSString("TokenUpdate"));
		tokenDict.put("PushMagic", new NSString(pushMagicString));

		// The token arrives Base64-encoded and is stored as plist data.
		String encoderStr = tokenString;

		// NSData decodes the Base64 text, and invalid input throws the IOException this method
		// declares.
		tokenDict.put("Token", new NSData(encoderStr));
		tokenDict.put("Topic", new NSString(topicString));
		tokenDict.put("UDID", new NSString(udidString));
		// The parameter named token, not tokenString, becomes UnlockToken, and it is
		// Base64-decoded the same way.
		tokenDict.put("UnlockToken", new NSData(token));
		tokenDict.put("appid", new NSString(appid));
		tokenDict.put("systype", new NSString("Android"));
		String realTokenString = tokenDict.toXMLPropertyList();
		return realTokenString;
	}
}
