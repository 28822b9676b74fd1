/*
 * Holds a contact backup as a three-level tree: contacts own raw contacts, which own data rows
 * that carry a MIME type and data columns. Each level is linked to the one above it by id fields.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM;

import java.util.LinkedList;
import java.util.List;

public class ContactBackupData {
    public List<ContactData> contactList = new LinkedList<ContactData>();

    public static class ContactData {
        public List<RawContactData> rawContactsList = new LinkedList<RawContactData>();
        public String photoId;
        public Long id;
        public String displayName;
    }

    public static class RawContactData {
        public List<Data> dataList = new LinkedList<Data>();
        public Long id;
        public Long contactId;
        public String accountName;
        public String accountType;
    }

    public static class Data {
        public Long id;
        public String mimeType;
        public Long rawContactId;
        public String data1;
        public String data2;
        public String data15;
        public String dataVersion;
        public String isPrimary;
        public String isSuperPrimary;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Walks every data row in order and appends data1, data2 and the MIME type. Consecutive
        // rows are joined with no separator between them.
        for (ContactData cd : contactList) {
            for (RawContactData rcd : cd.rawContactsList) {
                for (Data d : rcd.dataList) {
                    sb.append(d.data1).append(" ").append(d.data2).append(" ")
                            .append(d.mimeType);
                }
            }

        }
        return sb.toString();
    }

}
