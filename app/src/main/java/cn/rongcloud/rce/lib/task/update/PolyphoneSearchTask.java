/*
 * Fills the pinyin search columns of t_staff and t_group from each row's name and, for staff, also
 * the alias. execute starts one background thread that updates staff first and then groups; it
 * returns at once and gives no completion signal. Each pass reads every row into memory and closes
 * the cursor. It then runs one UPDATE per row inside a single transaction. Empty or null names and
 * aliases store empty strings.
 */
package cn.rongcloud.rce.lib.task.update;

import android.database.Cursor;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.utils.SearchUtils;

import java.util.ArrayList;
import java.util.List;

public class PolyphoneSearchTask {

    /**
     * The database handle is used on the new thread after this returns, so it must stay open until
     * both updates finish.
     */
    public static void execute(final SQLiteDatabase db) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateStaffTable(db);
                updateGroupTable(db);
            }
        }).start();
    }

    private static void updateGroupTable(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT _id, name FROM t_group", new String[0]);
        int idColumnIndex = cursor.getColumnIndex("_id");
        int nameColumnIndex = cursor.getColumnIndex("name");

        // Rows are collected first so the cursor is closed before any UPDATE runs on the same
        // table.
        List<List<String>> data = new ArrayList<>();
        while (cursor.moveToNext()) {
            List<String> param = new ArrayList<>();
            String name = cursor.getString(nameColumnIndex);
            String nameInitial = "";
            String nameFull = "";
            if (!TextUtils.isEmpty(name)) {
                nameInitial = SearchUtils.initialSearchableString(name);
                nameFull = SearchUtils.fullSearchableString(name);
            }

            // The order must match the statement's placeholders: initial, full, then _id for the
            // WHERE clause.
            param.add(nameInitial);
            param.add(nameFull);
            param.add(cursor.getString(idColumnIndex));
            data.add(param);
        }

        cursor.close();

        // All updates share one transaction and are committed together by endTransaction, because
        // setTransactionSuccessful is called first.
        db.beginTransaction();
        for (List<String> param : data) {
            db.execSQL("UPDATE t_group SET pinyin_initial = ?, pinyin_full = ? WHERE _id = ?", param.toArray());
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private static void updateStaffTable(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT _id, name, alias FROM t_staff", new String[0]);
        int idColumnIndex = cursor.getColumnIndex("_id");
        int nameColumnIndex = cursor.getColumnIndex("name");
        int aliasColumnIndex = cursor.getColumnIndex("alias");

        List<List<String>> data = new ArrayList<>();
        while (cursor.moveToNext()) {
            List<String> param = new ArrayList<>();
            String name = cursor.getString(nameColumnIndex);
            String nameInitial = "";
            String nameFull = "";
            if (!TextUtils.isEmpty(name)) {
                nameInitial = SearchUtils.initialSearchableString(name);
                nameFull = SearchUtils.fullSearchableString(name);
            }

            // The alias is handled like the name but independently, so a row can have its name
            // columns filled and its alias columns empty.
            String alias = cursor.getString(aliasColumnIndex);
            String aliasInitial = "";
            String aliasFull = "";
            if (!TextUtils.isEmpty(alias)) {
                aliasInitial = SearchUtils.initialSearchableString(alias);
                aliasFull = SearchUtils.fullSearchableString(alias);
            }

            // Four SET values and then _id, in the order of the UPDATE placeholders below.
            param.add(nameInitial);
            param.add(nameFull);
            param.add(aliasInitial);
            param.add(aliasFull);
            param.add(cursor.getString(idColumnIndex));
            data.add(param);
        }

        cursor.close();

        db.beginTransaction();
        for (List<String> param : data) {
            db.execSQL("UPDATE t_staff SET name_pinyin_initial = ?, name_pinyin_full = ?, alias_pinyin_initial = ?, " +
                    "alias_pinyin_full = ? WHERE _id = ?", param.toArray());
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
