package cn.rongcloud.rce.stetho;

import android.content.Context;

import com.facebook.stetho.Stetho;
import com.facebook.stetho.dumpapp.DumperPlugin;
import com.facebook.stetho.inspector.database.DefaultDatabaseConnectionProvider;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;

public class StethoConfig {
    /**
     * @param context 上下文
     */
    public static void init(Context context, final String packageName) {
        // Registers Stetho with the default dumpapp plugins and inspector modules plus the app's
        // own database hooks.
        Stetho.initialize(new Stetho.Initializer(context) {
            @Override
            protected Iterable<DumperPlugin> getDumperPlugins() {
                // The extra dumper plugin reads database files through AppDatabaseFilesProvider.
                return new Stetho.DefaultDumperPluginsBuilder(context)
                        .provide(new DatabaseDumperPlugin(context, new AppDatabaseFilesProvider(context)))
                        .finish();
            }

            @Override
            protected Iterable<ChromeDevtoolsDomain> getInspectorModules() {
                Stetho.DefaultInspectorModulesBuilder builder = new Stetho.DefaultInspectorModulesBuilder(context);
                // The inspector driver takes its file list from a separate
                // AppDatabaseFilesProvider, so both tools see files from the same kind of
                // provider.
                builder.provideDatabaseDriver(new StethoDatabaseDriver(context,
                        new AppDatabaseFilesProvider(context),
                        new DefaultDatabaseConnectionProvider()));
                return builder.finish();
            }
        });
    }
}
