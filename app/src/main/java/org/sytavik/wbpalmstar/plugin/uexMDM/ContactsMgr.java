/*
 * Backs up the device's contacts to an RC4-encrypted JSON file on external storage and merges that
 * file back into the contacts provider. backupContacts walks contacts, then their raw contacts,
 * then their data rows through the ContentResolver into a ContactBackupData tree, serializes it
 * with parseBackupContacts2Json, encrypts it and writes it out. restoreContacts reads the same
 * file, decrypts it, rebuilds the tree with parseJson2BackupContacts and hands it to
 * writeContactsBackupData, which updates matching rows or inserts new ones. Both directions share
 * the static backupTempPath, so a restore reads exactly what the last backup wrote.
 * loadContactsData is separate and only prints names and phone numbers.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexMDM.ContactBackupData.ContactData;
import org.sytavik.wbpalmstar.plugin.uexMDM.ContactBackupData.RawContactData;
import org.sytavik.wbpalmstar.plugin.uexMDM.encryption.RC4Encryptor;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;

public class ContactsMgr {

	private static ContactsMgr sInstance = null;

	private Context mContext;

	public static final String TAG = "ContactsMgr";
	/**
	 * Path relative to the external storage root; backupContacts and restoreContacts both append
	 * it there, so changing this static field moves the file for both at once.
	 */
	public static String backupTempPath = "/widgetone/tmp/backupContacts.mdm";

	public ContactsMgr(Context context) {
		mContext = context;
	}

	/**
	 * Only the Context from the first call is kept; later calls return the same instance and
	 * ignore their argument.
	 */
	public static ContactsMgr getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ContactsMgr(context);
		}
		return sInstance;
	}

	/**
	 * Builds a three-level tree with nested queries: one query for all contacts, one raw-contact
	 * query per contact and one data query per raw contact. Each inner cursor is closed before the
	 * outer one advances. The JSON dump is only for logging, so its failure is caught and the tree
	 * is still returned.
	 */
	private ContactBackupData loadContactsBackupData()
			throws UnsupportedEncodingException {
		// 联系人
		ContentResolver resolver = mContext.getContentResolver();
		Uri uri = Contacts.CONTENT_URI;

		Cursor cursor = resolver.query(uri, new String[] { Contacts._ID,
				Contacts.DISPLAY_NAME, Contacts.PHOTO_ID }, null, null, null);
		ContactBackupData contactsBackupData = new ContactBackupData();
		while (cursor.moveToNext()) {
			ContactData contactData = new ContactData();

			contactData.id = cursor.getLong(cursor
					.getColumnIndex(Contacts._ID));
			contactData.displayName = cursor.getString(cursor
					.getColumnIndex(Contacts.DISPLAY_NAME));
			contactData.photoId = cursor.getString(cursor
					.getColumnIndex(Contacts.PHOTO_ID));

			// The selection is formed by concatenating the numeric contact id, e.g. "contact_id =
			// 42", so no selection arguments are needed.
			Cursor cursorTemp1 = resolver.query(RawContacts.CONTENT_URI,
					new String[] { RawContacts._ID, RawContacts.ACCOUNT_NAME },
					RawContacts.CONTACT_ID + " = " + contactData.id, null,
					null);
			while (cursorTemp1.moveToNext()) {
				RawContactData rawContactsData = new RawContactData();

				rawContactsData.id = cursorTemp1.getLong(cursorTemp1
						.getColumnIndex(RawContacts._ID));
				rawContactsData.accountName = cursorTemp1
						.getString(cursorTemp1
								.getColumnIndex(RawContacts.ACCOUNT_NAME));

				// 数据
				String[] projection = new String[] { Data._ID,
						Data.RAW_CONTACT_ID, Data.DATA1, Data.DATA2,
						Data.DATA_VERSION, Data.IS_PRIMARY,
						Data.IS_SUPER_PRIMARY, Data.MIMETYPE };
				// Only these eight columns of each data row are read, and each one fills a field
				// of the Data entry. Of the generic data columns, only DATA1 and DATA2 reach the
				// backup.
				Cursor cursorTemp2 = resolver.query(Data.CONTENT_URI,
						projection,
						Data.RAW_CONTACT_ID + " = " + rawContactsData.id,
						null, null);
				while (cursorTemp2.moveToNext()) {
					ContactBackupData.Data datas = new ContactBackupData.Data();

					datas.id = cursorTemp2.getLong(cursorTemp2
							.getColumnIndex(Data._ID));
					datas.rawContactId = cursorTemp2.getLong(cursorTemp2
							.getColumnIndex(Data.RAW_CONTACT_ID));
					// The flags are read as strings, and writeContactsBackupData later puts these
					// same strings back into the new rows.
					datas.isPrimary = cursorTemp2.getString(cursorTemp2
							.getColumnIndex(Data.IS_PRIMARY));
					datas.isSuperPrimary = cursorTemp2.getString(cursorTemp2
							.getColumnIndex(Data.IS_SUPER_PRIMARY));
					datas.mimeType = cursorTemp2.getString(cursorTemp2
							.getColumnIndex(Data.MIMETYPE));
					datas.data1 = cursorTemp2.getString(cursorTemp2
							.getColumnIndex(Data.DATA1));
					datas.data2 = cursorTemp2.getString(cursorTemp2
							.getColumnIndex(Data.DATA2));
					datas.dataVersion = cursorTemp2.getString(cursorTemp2
							.getColumnIndex(Data.DATA_VERSION));

					rawContactsData.dataList.add(datas);
				}
				cursorTemp2.close();
				contactData.rawContactsList.add(rawContactsData);
			}
			cursorTemp1.close();

			contactsBackupData.contactList.add(contactData);
		}
		cursor.close();

		try {
			LogUtils.i(TAG, "contactsBackupData "
					+ parseBackupContacts2Json(contactsBackupData));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return contactsBackupData;
	}

	/**
	 * For each contact whose HAS_PHONE_NUMBER is above zero, it appends ",number,label" once per
	 * phone row to the name and prints the result. For example, "Ann" with two numbers prints
	 * "Ann,555,x,777,y", where x and y are the status labels.
	 */
	private void loadContactsData() {
		ContentResolver resolver = mContext.getContentResolver();

		// 联系人
		Uri uri = Contacts.CONTENT_URI;
		Cursor cursor = resolver.query(uri, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				String contactId = cursor.getString(cursor
						.getColumnIndex(Contacts._ID));
				String name = cursor.getString(cursor
						.getColumnIndex(Contacts.DISPLAY_NAME));
				// 查询手机号码--可能有多个号码
				int phoneCount = cursor.getInt(cursor
						.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
				if (phoneCount > 0) {
					// 得到手机号码
					Cursor phones = resolver.query(Phone.CONTENT_URI, null,
							Phone.CONTACT_ID + " = " + contactId, null, null);
					// 得到手机号码----可能有一个号码，不一定
					if (phones.moveToFirst()) {
						do {
							String phoneNumber = phones.getString(phones
									.getColumnIndex(Phone.NUMBER));
							String type = phones.getString(phones
									.getColumnIndex(Phone.CONTACT_STATUS_LABEL));

							name = name + "," + phoneNumber + "," + type;
						} while (phones.moveToNext());
					}
					phones.close();
					System.out.println(name);// 输出联系人的姓名、号码、和联系人类型
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Produces
	 * {"contactList":[{"id","displayName","rawContactsList":[{"id","accountName","dataList":[{...}]}]}]}.
	 * The MIME type goes under the key "mimeTypeId", and parseJson2BackupContacts reads that same
	 * key, so both methods must change together. photoId is not written.
	 */
	private String parseBackupContacts2Json(ContactBackupData contactsBackupData)
			throws Exception {
		JSONObject jsonObject = new JSONObject();

		JSONArray contactsJsonArray = new JSONArray();
		// Each array is attached to its parent before it is filled. org.json keeps the reference,
		// so elements added later still appear in the output of toString.
		jsonObject.put("contactList", contactsJsonArray);

		for (int i = 0; i < contactsBackupData.contactList.size(); i++) {
			ContactData contactData = contactsBackupData.contactList.get(i);
			JSONObject contactJsonObject = new JSONObject();
			contactJsonObject.put("id", contactData.id);
			contactJsonObject.put("displayName", contactData.displayName);
			contactsJsonArray.put(contactJsonObject);

			JSONArray rawContactJsonArray = new JSONArray();
			contactJsonObject.put("rawContactsList", rawContactJsonArray);
			for (int j = 0; j < contactData.rawContactsList.size(); j++) {
				RawContactData rawContactData = contactData.rawContactsList
						.get(j);
				JSONObject rawContactJsonObject = new JSONObject();
				rawContactJsonObject.put("id", rawContactData.id);
				rawContactJsonObject.put("accountName",
						rawContactData.accountName);
				rawContactJsonArray.put(rawContactJsonObject);

				JSONArray dataJsonArray = new JSONArray();
				rawContactJsonObject.put("dataList", dataJsonArray);
				for (int k = 0; k < rawContactData.dataList.size(); k++) {

					ContactBackupData.Data data = rawContactData.dataList.get(k);
					JSONObject dataJsonObject = new JSONObject();
					dataJsonObject.put("id", data.id);
					dataJsonObject.put("isPrimary", data.isPrimary);
					dataJsonObject.put("isSuperPrimary", data.isSuperPrimary);
					dataJsonObject.put("mimeTypeId", data.mimeType);
					dataJsonObject.put("rawContactId", data.rawContactId);
					dataJsonObject.put("data1", data.data1);
					dataJsonObject.put("data2", data.data2);
					dataJsonObject.put("dataVersion", data.dataVersion);

				dataJsonArray.put(dataJsonObject);
				}				
			}
		}
		return jsonObject.toString();
	}

	/**
	 * Reverses parseBackupContacts2Json. Keys read with getLong or getString must be present, or a
	 * JSONException aborts the whole restore. accountName, data1, data2 and dataVersion use
	 * optString, which yields "" when the key is absent. A null value is not stored as a key by
	 * put, so a null account name from the backup comes back as "".
	 */
	private ContactBackupData parseJson2BackupContacts(String contactListJson)
			throws Exception {
		ContactBackupData contactsBackupData = new ContactBackupData();
		JSONObject jsonObject = new JSONObject(contactListJson);

		JSONArray contactsJsonArray = jsonObject.getJSONArray("contactList");
		for (int i = 0; i < contactsJsonArray.length(); i++) {
			ContactData contactData = new ContactData();
			JSONObject contactJsonObject = contactsJsonArray.getJSONObject(i);
			contactData.id = contactJsonObject.getLong("id");
			contactData.displayName = contactJsonObject
					.getString("displayName");

			JSONArray rawContactJsonArray = contactJsonObject
					.getJSONArray("rawContactsList");
			for (int j = 0; j < rawContactJsonArray.length(); j++) {
				RawContactData rawContactData = new RawContactData();
				JSONObject rawContactJsonObject = rawContactJsonArray
						.getJSONObject(j);
				rawContactData.id = rawContactJsonObject.getLong("id");
				rawContactData.accountName = rawContactJsonObject
						.optString("accountName");

				JSONArray dataJsonArray = rawContactJsonObject
						.getJSONArray("dataList");
				for (int k = 0; k < dataJsonArray.length(); k++) {
					ContactBackupData.Data data = new ContactBackupData.Data();
					JSONObject dataJsonObject = dataJsonArray.getJSONObject(k);
					data.id = dataJsonObject.getLong("id");
					data.isPrimary = dataJsonObject.getString("isPrimary");
					data.isSuperPrimary = dataJsonObject
							.getString("isSuperPrimary");
					data.mimeType = dataJsonObject.getString("mimeTypeId");
					data.rawContactId = dataJsonObject.getLong("rawContactId");
					data.data1 = dataJsonObject.optString("data1");
					data.data2 = dataJsonObject.optString("data2");
					data.dataVersion = dataJsonObject.optString("dataVersion");

					rawContactData.dataList.add(data);

				}
				contactData.rawContactsList.add(rawContactData);

			}
			contactsBackupData.contactList.add(contactData);
		}

		return contactsBackupData;
	}

	/**
	 * Merges the tree into the provider instead of replacing it. A contact is matched by display
	 * name, taking the first hit's id. A raw contact is matched by account name within that
	 * contact. A data row is matched by raw contact id, MIME type and DATA1. Matched rows are
	 * updated; anything unmatched is inserted. The ids stored in the backup are overwritten with
	 * the ids found on this device.
	 */
	private void writeContactsBackupData(ContactBackupData contactsBackupData)
			throws UnsupportedEncodingException {
		if (contactsBackupData == null) {
			return;
		}

		ContentResolver resolver = mContext.getContentResolver();
		for (int i = 0; i < contactsBackupData.contactList.size(); i++) {
			ContactData contactData = contactsBackupData.contactList.get(i);

			Cursor cursorTemp1 = mContext.getContentResolver().query(
					Contacts.CONTENT_URI, new String[] { Contacts._ID },
					Contacts.DISPLAY_NAME + " =? ",
					new String[] { contactData.displayName }, null);
			if (cursorTemp1.moveToNext()) {
				contactData.id = cursorTemp1.getLong(cursorTemp1
						.getColumnIndex(Contacts._ID));
			} else {
				// id must be a boxed Long so it can hold null, which marks "no contact with this
				// name exists here".
				contactData.id = null;
			}
			cursorTemp1.close();

			for (int j = 0; j < contactData.rawContactsList.size(); j++) {
				RawContactData rawContactData = contactData.rawContactsList
						.get(j);

				if (contactData.id != null) {
					Cursor cursorTemp2 = mContext.getContentResolver().query(
							RawContacts.CONTENT_URI,
							new String[] { RawContacts._ID },
							RawContacts.ACCOUNT_NAME
									+ " =? AND "
									+ RawContacts.CONTACT_ID
									+ "=?",
							new String[] { rawContactData.accountName,
									String.valueOf(contactData.id) }, null);

					if (cursorTemp2.moveToNext()) {
						rawContactData.id = cursorTemp2.getLong(cursorTemp2
								.getColumnIndex(RawContacts._ID));
					} else {
						rawContactData.id = null;
					}
					cursorTemp2.close();

				} else {
					// With no matching contact, every raw contact under it is treated as new.
					rawContactData.id = null;
				}

				for (int k = 0; k < rawContactData.dataList.size(); k++) {
					ContactBackupData.Data data = rawContactData.dataList.get(k);

					// The empty raw contact is inserted lazily, on the first data row, and its new
					// id is stored in rawContactData.id, so later rows of the same raw contact
					// reuse it. A raw contact with an empty dataList therefore creates nothing.
					if (rawContactData.id == null) {
						Uri rawContactContentUri = resolver
								.insert(RawContacts.CONTENT_URI,
										new ContentValues());
						rawContactData.id = ContentUris
								.parseId(rawContactContentUri);
					}

					ContentValues values = new ContentValues();
					// The backup's own data id and rawContactId are not used here; each row is
					// attached to the raw contact resolved on this device.
					values.put(Data.RAW_CONTACT_ID, rawContactData.id);
					values.put(Data.IS_PRIMARY, data.isPrimary);
					values.put(Data.IS_SUPER_PRIMARY, data.isSuperPrimary);
					values.put(Data.MIMETYPE, data.mimeType);
					values.put(Data.DATA1, data.data1);
					values.put(Data.DATA2, data.data2);
					values.put(Data.DATA_VERSION, data.dataVersion);

					// 根据条件更新数据
					int updateCount = resolver.update(Data.CONTENT_URI, values,
							Data.RAW_CONTACT_ID + " =? AND " + Data.MIMETYPE
									+ " =? AND " + Data.DATA1 + " =? ",
							new String[] {
									String.valueOf(rawContactData.id),
									data.mimeType, data.data1 });
					// For example, a phone row with DATA1 "555" updates an existing phone row
					// "555" under the same raw contact; if there is none, the update count is 0
					// and the row is inserted as new.
					if (updateCount == 0) {
						// 根据条件更新数据条数为0，则需要添加新的数据
						resolver.insert(Data.CONTENT_URI, values);
					}
				}
			}
		}
	}

	/**
	 * Returns true only when every step, from query through flush, completes. Any exception is
	 * printed and yields false, and the finally block closes whichever streams were opened.
	 */
	public boolean backupContacts() {
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		boolean istrue = false;
		try {
			ContactBackupData backupData = loadContactsBackupData();

			String jsonData = parseBackupContacts2Json(backupData);
			String backupContactsString = new String(jsonData.getBytes(),
					"UTF-8");

			// The encrypted string is encoded as UTF-8 and copied to the file through a 4 KB
			// buffer.
			String outputData = RC4Encryptor
					.encry_RC4_string(backupContactsString);
			inputStream = new ByteArrayInputStream(outputData.getBytes("UTF-8"));
			String backupFileName = backupTempPath;
			String fileName = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + backupFileName;
			File file = new File(fileName);
			// The result of mkdirs is not checked. If the directory still does not exist, the
			// FileOutputStream constructor throws, and the method returns false.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			// Opening without append mode replaces any earlier backup file at this path.
			fileOutputStream = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];
			int index;
			while ((index = inputStream.read(buffer, 0, buffer.length)) != -1) {
				fileOutputStream.write(buffer, 0, index);
			}
			fileOutputStream.flush();
			istrue = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return istrue;
	}

	/**
	 * Returns false without touching the contacts when no backup file exists. Otherwise it reads
	 * the file in 4 KB chunks, decoding each chunk as UTF-8 into one string before decrypting it.
	 */
	public boolean restoreContacts() {
		InputStream inputStream = null;
		boolean istrue = false;
		try {
			String backupFileName = backupTempPath;
			String fileName = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + backupFileName;
			File file = new File(fileName);
			if (!file.exists()) {
				return istrue;
			}
			inputStream = new FileInputStream(file);
			byte[] buffer = new byte[4 * 1024];
			int index;
			StringBuilder stringBuilderData = new StringBuilder();
			while ((index = inputStream.read(buffer, 0, buffer.length)) != -1) {
				stringBuilderData.append(new String(buffer, 0, index, "UTF-8"));
			}
			String jsonData = stringBuilderData.toString();
			String inputData = RC4Encryptor.decry_RC4(jsonData);
			ContactBackupData backupData = parseJson2BackupContacts(inputData);
			// Rows are written one at a time, so an exception partway through leaves the earlier
			// updates and inserts in place while the method returns false.
			writeContactsBackupData(backupData);
			istrue = true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return istrue;
	}

}
