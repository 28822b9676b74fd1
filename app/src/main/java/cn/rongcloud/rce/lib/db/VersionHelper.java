/*
 * Stores a version number for each service type in the t_version table, keyed by the enum
 * constant's name. getVersion returns -1 when no row exists. setVersion writes with INSERT OR
 * REPLACE and ignores a version of 0.
 */
package cn.rongcloud.rce.lib.db;

import android.database.Cursor;

import cn.rongcloud.rce.lib.db.adapter.SQLiteOpenHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;

public class VersionHelper {
    public enum ServiceType {
        FAV_GROUP, STAR_STAFF, STAFF_ALIAS, CONVERSATION, DEPARTMENT, DEPARTMENT_MEMBER, STAFF, FRIEND, FRIEND_REQUEST, COMPANY_VERSION
    }

    public static long getVersion(final SQLiteOpenHelper db, final ServiceType serviceType) {
        // String.format has no arguments here, so the query is the literal string; the service
        // type is bound through the ? placeholder.
        String query = String.format("SELECT version from t_version where serviceType = ? ");
        String[] selArgs = {serviceType.name()};
        Cursor cursor = db.getReadableDatabase().rawQuery(query, selArgs);

        long version = -1;
        // An empty result leaves the -1 default in place.
        if (cursor.moveToFirst()) {
            version = cursor.getLong(cursor.getColumnIndex("version"));
        }
        cursor.close();

        return version;
    }

    public static void setVersion(final SQLiteOpenHelper db, final ServiceType serviceType, final long version) {
        // A version of 0 is skipped, so whatever value is already stored stays unchanged.
        if (version == 0) {
            return;
        }

        String insert = "INSERT OR REPLACE INTO t_version(serviceType, version) VALUES(?, ?)";
        SQLiteStatement statement = db.getWritableDatabase().compileStatement(insert);
        statement.bindString(1, serviceType.name());
        statement.bindLong(2, version);
        statement.executeInsert();
        statement.close();
    }
}
