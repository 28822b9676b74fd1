/*
 * Holds the values read from an XML property-list configuration profile: the MDM payload's access
 * rights, check-in URL, server URL and topic, and the certificate payload's file name, Base64 data
 * and password. Instances come either from parseMobileConfigProfile, which reads a stream, or from
 * the Parcel constructor. Every field is public and mutable.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM.data;

import android.os.Parcel;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.dd.plist.XMLPropertyListParser;

import java.io.InputStream;
import java.io.Serializable;

/**
 * MDMMobileConfig Contains the information of configurationProfiles
 *
 */
public class MDMMobileConfig implements Serializable {

    /**
     * Stays 0 when no payload carries an AccessRights key, because only the parser assigns it.
     */
    public int accessRights;

    public String checkInUrl;
    public String serverUrl;
    public String payloadCertificateFileName;

    public String dataP12;
    public String password;

    public String topic;

    /**
     * Create a new MDMMobileConfig object.
     */
    public MDMMobileConfig() {
        super();
        checkInUrl = null;
        serverUrl = null;
        payloadCertificateFileName = null;
        dataP12 = null;
        password = null;
        topic = null;

    }

    /**
     * Reads one int and then six strings in field order, so the parcel must have been written in
     * exactly that order or values land in the wrong fields.
     */
    public MDMMobileConfig(Parcel source) {
        accessRights = source.readInt();
        checkInUrl = source.readString();
        serverUrl = source.readString();
        payloadCertificateFileName = source.readString();
        dataP12 = source.readString();
        password = source.readString();
        topic = source.readString();

    }

    /**
     * parse configurationProfile ,get info
     *
     * @param is configurationProfile
     * @return MDMMobileConfig, or null if the stream is null
     * @throws Exception if the profile cannot be parsed
     */
    public static MDMMobileConfig parseMobileConfigProfile(InputStream is)
            throws Exception {
        MDMMobileConfig mdm = null;
        if (is == null) {
            return null;
        }
        mdm = new MDMMobileConfig();
        NSDictionary rootDict = (NSDictionary) XMLPropertyListParser
                .parse(is);
        NSArray payloadContent = (NSArray) rootDict.get("PayloadContent");
        // A root with no PayloadContent, or with fewer than two entries, yields an object whose
        // strings are null and whose accessRights is 0; for example, a one-entry array is skipped
        // even if that entry holds AccessRights.
        if (payloadContent == null || payloadContent.count() < 2) {
            return mdm;
        }
        // Entries are matched by key, not by position. A later matching entry overwrites values
        // from an earlier one, and entries with neither key are ignored.
        for (int i = 0; i < payloadContent.count(); i++) {
            NSDictionary dic = (NSDictionary) payloadContent.objectAtIndex(i);
            if (dic.containsKey("AccessRights")) {

                mdm.accessRights = ((NSNumber) dic.get("AccessRights"))
                        .intValue();
                // CheckInURL, ServerURL and Topic must all be present, since a missing key makes
                // toString run on null and the NullPointerException reaches the caller.
                mdm.checkInUrl = ((NSString) dic.get("CheckInURL")).toString();
                mdm.serverUrl = ((NSString) dic.get("ServerURL")).toString();
                mdm.topic = ((NSString) dic.get("Topic")).toString();
            } else if (dic.containsKey("Password")) {
                mdm.payloadCertificateFileName = ((NSString) dic
                        .get("PayloadCertificateFileName")).toString();
                // The certificate payload's raw bytes are kept as Base64 text.
                mdm.dataP12 = ((NSData) dic.get("PayloadContent"))
                        .getBase64EncodedData();
                mdm.password = ((NSString) dic.get("Password")).toString();
            }
        }
        return mdm;
    }

    @Override
    public String toString() {
        return "MDMMobileConfig [accessRights=" + accessRights + ", checkInUrl="
                + checkInUrl + ", serverUrl=" + serverUrl
                + ", payloadCertificateFileName=" + payloadCertificateFileName
                + ", dataP12=" + dataP12 + ", password=" + password + ", topic="
                + topic + "]";
    }
}
