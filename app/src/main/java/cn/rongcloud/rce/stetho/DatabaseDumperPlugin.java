/*
 * Registered with Stetho's dumpapp under the name "db". dump asks the given files provider for the
 * database files and prints one line for each.
 */
package cn.rongcloud.rce.stetho;

import android.content.Context;

import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;
import com.facebook.stetho.inspector.database.DatabaseFilesProvider;

import java.io.File;
import java.io.PrintStream;

/**
 * dumpapp plugin "db": lists the app's database files with their sizes.
 */
public class DatabaseDumperPlugin implements DumperPlugin {
    private final DatabaseFilesProvider filesProvider;

    public DatabaseDumperPlugin(Context context, DatabaseFilesProvider filesProvider) {
        this.filesProvider = filesProvider;
    }

    @Override
    public String getName() {
        return "db";
    }

    @Override
    public void dump(DumperContext dumpContext) throws DumpException {
        PrintStream out = dumpContext.getStdout();
        for (File file : filesProvider.getDatabaseFiles()) {
            // Each line is the file name, a tab and its length in bytes, e.g. "a.db", tab, "4096".
            // File.length gives 0 for a file that is gone.
            out.println(file.getName() + "\t" + file.length());
        }
    }
}
