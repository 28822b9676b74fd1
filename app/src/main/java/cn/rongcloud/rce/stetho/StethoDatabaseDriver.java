/*
 * Lets the Stetho inspector list and query the app's databases, opening each with a stored
 * password. getDatabaseNames turns the provider's files into display names, and every query method
 * maps a name back to a file through findDatabaseFile, opens a read-write connection, runs its
 * work and closes the connection before returning. Files outside a path containing "databases" are
 * shown with their parent directory name in front, and the lookup undoes that naming. The name
 * list is built on first request and then reused.
 */
package cn.rongcloud.rce.stetho;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;

import com.facebook.stetho.common.Util;
import com.facebook.stetho.inspector.database.DatabaseConnectionProvider;
import com.facebook.stetho.inspector.database.DatabaseFilesProvider;
import com.facebook.stetho.inspector.protocol.module.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StethoDatabaseDriver extends Database.DatabaseDriver {
    /**
     * Tried in order by stripSuffix; the first suffix the path ends with is cut off.
     */
    private static final String[] journalSuffixes = {"", "", "", ""};

    private final DatabaseFilesProvider filesProvider;
    private final DatabaseConnectionProvider connectionProvider;
    /**
     * Filled once by getDatabaseNames and never cleared, so files added afterwards stay unlisted.
     */
    private List<String> cachedDatabaseNames;
    /**
     * Handed to SQLiteDatabase.openDatabase for each connection.
     */
    private String password = "";

    public StethoDatabaseDriver(Context context,
                                DatabaseFilesProvider filesProvider,
                                DatabaseConnectionProvider connectionProvider) {
        this(context, filesProvider, connectionProvider, "");
    }

    public StethoDatabaseDriver(Context context,
                                DatabaseFilesProvider filesProvider,
                                DatabaseConnectionProvider connectionProvider, String password) {
        super(context);
        this.filesProvider = filesProvider;
        this.connectionProvider = connectionProvider;
        this.password = password;
    }

    /**
     * Throws on a null name; an unknown name still yields a path in the context's database
     * directory, so any failure comes from opening that path.
     */
    private SQLiteDatabase openDatabase(String databaseName) {
        Util.throwIfNull(databaseName);
        final File databaseFile = findDatabaseFile(databaseName);

        return SQLiteDatabase.openDatabase(databaseFile.getPath(), password, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Example: a file at /data/user/0/app/files/user42/rce.db is shown as "user42 rce.db", while a
     * file whose absolute path contains "databases" keeps its plain name.
     */
    private String getDisplayName(@NonNull File databaseFile) {
        String displayName = databaseFile.getName();
        if (!databaseFile.getAbsolutePath().contains("databases")) {
            String parentPath = databaseFile.getParent();
            String userName = parentPath.substring(parentPath.lastIndexOf('/') + 1);
            displayName = userName + " " + displayName;
        }
        return displayName;
    }

    private static String stripSuffix(String path, String[] suffixes) {
        for (String s : suffixes) {
            if (path.endsWith(s)) {
                return path.substring(0, path.length() - s.length());
            }
        }
        return path;
    }

    /**
     * Keeps input order and drops a file only when stripping a suffix changes its path and the
     * stripped path is itself in the list, so a journal beside its database is hidden.
     */
    static List<File> removeSuffixedDuplicates(List<File> input) {
        Set<File> all = new HashSet<>(input);
        List<File> filtered = new ArrayList<>();

        for (File file : input) {
            String path = file.getPath();
            String stripped = stripSuffix(path, journalSuffixes);
            if (!stripped.equals(path))
                if (all.contains(new File(stripped)))
                    continue;
            filtered.add(file);
        }

        return filtered;
    }

    /**
     * Tries files in provider order: a "databases" path must match by file name; any other must
     * split the display name on a space into exactly two parts, directory text found in the path
     * and the file name, as with "user42 rce.db". A plain name match is checked for both kinds
     * before moving on.
     */
    private File findDatabaseFile(String databaseName) {
        File databaseFile;
        final Iterator<File> filesIter = filesProvider.getDatabaseFiles().iterator();
        File tempDbFile;
        while (filesIter.hasNext()) {
            tempDbFile = filesIter.next();
            if (tempDbFile.getAbsolutePath().contains("databases")) {
                if (tempDbFile.getName().equals(databaseName)) {
                    return tempDbFile;
                }
            } else {
                String[] names = databaseName.split(" ");
                if (names.length == 2 && tempDbFile.getAbsolutePath().contains(names[0]) && tempDbFile.getName().equals(names[1])) {
                    return tempDbFile;
                }
            }
            if (tempDbFile.getName().equals(databaseName)) {
                return tempDbFile;
            }
        }

        // May not be in the database files list.
        databaseFile = mContext.getDatabasePath(databaseName);

        return databaseFile;
    }

    @Override
    public List<String> getDatabaseNames() {
        if (cachedDatabaseNames == null) {
            cachedDatabaseNames = new ArrayList<String>();
            List<File> databaseFiles = filesProvider.getDatabaseFiles();
            // Sorts the provider's list in place, so names come out ordered by path.
            Collections.sort(databaseFiles);
            for (File databaseFile : removeSuffixedDuplicates(databaseFiles)) {
                cachedDatabaseNames.add(getDisplayName(databaseFile));
            }
        }

        return cachedDatabaseNames;
    }

    @Override
    public List<String> getTableNames(String databaseName) {
        // Views are listed alongside tables; the nested finally blocks close the cursor before the
        // connection.
        SQLiteDatabase db = openDatabase(databaseName);
        try {
            Cursor cursor = db.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type IN (?, ?)",
                    new String[]{"table", "view"});
            try {
                List<String> s = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    String tableName = cursor.getString(0);
                    s.add(tableName);
                }
                return s;
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Queries hand their cursor on, INSERT its row id, UPDATE and DELETE their count; any other
     * statement runs as is.
     */
    @Override
    public Database.ExecuteSQLResponse executeSQL(String databaseName, String query,
                                                  ExecuteResultHandler<Database.ExecuteSQLResponse> handler) {
        SQLiteDatabase db = openDatabase(databaseName);
        try {
            // Example: "  select * from t" trims and splits to "SELECT"; the verb decides which
            // handler method receives the result.
            String verb = query.trim().split("\\s+", 2)[0].toUpperCase();
            if (verb.equals("SELECT") || verb.equals("PRAGMA") || verb.equals("EXPLAIN")) {
                Cursor cursor = db.rawQuery(query, null);
                try {
                    return handler.handleSelect(cursor);
                } finally {
                    cursor.close();
                }
            } else if (verb.equals("INSERT") || verb.equals("UPDATE") || verb.equals("DELETE")) {
                SQLiteStatement statement = db.compileStatement(query);
                try {
                    return verb.equals("INSERT") ? handler.handleInsert(statement.executeInsert())
                            : handler.handleUpdateDelete(statement.executeUpdateDelete());
                } finally {
                    statement.close();
                }
            }
            // Reached only for other verbs, since each earlier branch returns; the handler then
            // gets no data.
            db.execSQL(query);
            return handler.handleRawQuery();
        } finally {
            // Runs after whichever branch returned, so each call holds its connection only for its
            // own statement.
            db.close();
        }
    }
}
