/*
 * Reads the device address book into PersonContact objects, each holding a display name and a
 * comma-separated string of numbers with spaces and dashes removed. contact walks every contact
 * and runs a second query per contact for its numbers, so contacts without numbers appear with an
 * empty tel string. getPhoneContacts reads the phone-number table once and groups rows by contact
 * ID, so only contacts that have a number appear. Both methods query ContactsContract, which needs
 * the READ_CONTACTS permission.
 */
package cn.rongcloud.rce.ui.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import cn.rongcloud.rce.emergencyaddress.model.PersonContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonContactUtils {

    public List<PersonContact> contact(Context context) {
        List<PersonContact> list = new ArrayList<PersonContact>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            ContentResolver phoneResolver = context.getContentResolver();
            // The ID is concatenated straight into the selection, so each iteration issues a query
            // filtered to one contact.
            String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId;
            Cursor phoneCursor = phoneResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection, null, null);
            PersonContact contact = new PersonContact(name);
            StringBuffer sb = new StringBuffer();
            while (phoneCursor.moveToNext()) {
                String tel = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                tel = tel.replace("-", "").replace(" ", "");
                sb.append(tel);
                // Adds the separator only between numbers, so three numbers give "a,b,c" with no
                // trailing comma.
                if (!phoneCursor.isLast())
                    sb.append(",");
            }
            contact.setTel(sb.toString());
            list.add(contact);
            phoneCursor.close();
        }
        cursor.close();
        return list;
    }
    public List<PersonContact> getPhoneContacts(Context context) {
        List<PersonContact> contactList = new ArrayList<>();
        // Maps a contact ID to the index of its PersonContact in contactList, so later rows for
        // the same contact find and extend the existing entry.
        Map<Integer, Integer> contactsMap = new HashMap<Integer, Integer>();
        ContentResolver resolver = context.getContentResolver();
        Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                null, null, null);
        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {
                int contactId = phoneCursor.getInt(0); // 获取联系人ID
                String name = phoneCursor.getString(2); // 获取联系人的名字
                // Example: "12-34 56" becomes "123456".
                String phoneNumber = phoneCursor.getString(1).replace(" ", "")
                        .replace("-", ""); // 获取联系人的电话号码
                // Rows for one contact need not be adjacent. If ID 7 appears first and again
                // later, the first row creates the entry and records its index, and the later row
                // appends "," plus its number.
                if (contactsMap.containsKey(contactId)) {
                    // 同一联系人的多个号码以逗号拼接
                    PersonContact existingContact = contactList.get(contactsMap.get(contactId));
                    existingContact.setTel(existingContact.getTel() + "," + phoneNumber);
                } else {
                    // 创建联系人对象
                    PersonContact phoneContact = new PersonContact();
                    phoneContact.setName(name);
                    phoneContact.setTel(phoneNumber);
                    contactList.add(phoneContact);
                    // 将联系人ID和联系人在列表中的索引位置存放到Map中
                    contactsMap.put(contactId, contactList.size() - 1);
                }
            }
            phoneCursor.close();
            Log.i("新",contactList.toString());
            return contactList;
        }
        // A null cursor gives null rather than an empty list, so callers must handle both.
        return null;
    }
}
