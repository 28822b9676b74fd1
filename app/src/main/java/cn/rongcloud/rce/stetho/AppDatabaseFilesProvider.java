/*
 * Answers Stetho's database inspector with a File for each database name that the app's Context
 * lists.
 */
package cn.rongcloud.rce.stetho;

import android.content.Context;

import com.facebook.stetho.inspector.database.DatabaseFilesProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's database files, the per-user databases among them.
 */
public class AppDatabaseFilesProvider implements DatabaseFilesProvider {
    private final Context context;

    public AppDatabaseFilesProvider(Context context) {
        this.context = context;
    }

    @Override
    public List<File> getDatabaseFiles() {
        List<File> files = new ArrayList<>();
        // The list is built fresh on each call, so databases created after start, such as a newly
        // signed-in user's, show up.
        for (String name : context.databaseList()) {
            files.add(context.getDatabasePath(name));
        }
        return files;
    }
}
