/*
 * Starts Stetho with the app's own database support added on top of the default dumper plugins and
 * inspector modules. Each builder gets its own AppDatabaseFilesProvider for the context.
 */
package cn.rongcloud.rce.stetho;

import android.content.Context;

import com.facebook.stetho.Stetho;
import com.facebook.stetho.dumpapp.DumperPlugin;
import com.facebook.stetho.inspector.database.DefaultDatabaseConnectionProvider;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;

public class StethoInitializer {

    public static void initialize(final Context context, final String password) {
        // Stetho calls these overrides to collect plugins and modules; each finish() returns what
        // its builder holds.
        Stetho.initialize(new Stetho.Initializer(context) {
            @Override
            protected Iterable<DumperPlugin> getDumperPlugins() {
                Stetho.DefaultDumperPluginsBuilder builder =
                        new Stetho.DefaultDumperPluginsBuilder(context);
                builder.provide(new DatabaseDumperPlugin(context,
                        new AppDatabaseFilesProvider(context)));
                return builder.finish();
            }

            @Override
            protected Iterable<ChromeDevtoolsDomain> getInspectorModules() {
                Stetho.DefaultInspectorModulesBuilder builder =
                        new Stetho.DefaultInspectorModulesBuilder(context);
                // Replaces the inspector's database driver, so database names and queries go
                // through StethoDatabaseDriver's naming and lookup.
                builder.provideDatabaseDriver(new StethoDatabaseDriver(context,
                        new AppDatabaseFilesProvider(context), new DefaultDatabaseConnectionProvider()));
                return builder.finish();
            }
        });
    }
}
