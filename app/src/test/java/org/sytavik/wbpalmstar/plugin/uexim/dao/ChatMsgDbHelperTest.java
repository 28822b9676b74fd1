/*
 * Checks under Robolectric that a chat's message helper keeps its table in a database file of the
 * logged-in user. The imid stored in the "xmpp_info" preferences picks the folder, and the chat's
 * id picks the table name. One row goes in through the helper's own table name and is read back by
 * the expected name, so the two must agree.
 */
package org.sytavik.wbpalmstar.plugin.uexim.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ChatMsgDbHelperTest {

    @Test
    public void eachChatHasItsTableInTheLoggedInUsersDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() stores the imid at once, before the helper below is created.
        context.getSharedPreferences("xmpp_info", Context.MODE_PRIVATE).edit().putString("imid", "bob").commit();

        ChatMsgDbHelper helper = new ChatMsgDbHelper(context, "alice.x-1,2");
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(BaseMsgDbHelper.FIELD_ID, "m1");
        values.put(BaseMsgDbHelper.FIELD_CONTENT, "hello");
        db.insert(helper.getTableName(), null, values);

        // In this expected name the id's ".", "-" and "," stand as two, one and three underscores:
        // "alice.x-1,2" gives "msg_alice__x_1___2".
        assertEquals("msg_alice__x_1___2", helper.getTableName());
        // The folder is named by the stored imid "bob", not by the chat's id.
        assertTrue(new File(context.getFilesDir(), "bob/message.db").exists());
        try (Cursor cursor = db.query("msg_alice__x_1___2", null, null, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("hello", cursor.getString(cursor.getColumnIndexOrThrow(BaseMsgDbHelper.FIELD_CONTENT)));
        }
        helper.close();
    }
}
