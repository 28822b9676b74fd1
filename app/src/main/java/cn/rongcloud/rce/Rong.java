/*
 * Sets up the app's messaging stack at startup. It stores the application and a main-thread
 * handler on RceApp and starts crash reporting. Then, only in the main process, it configures the
 * call engine, the task layer with its server settings and database callback, providers, badges,
 * portraits, the search cache and Realm. Last, it installs a listener that decides from the
 * locally stored staff record whether a user counts as an executive.
 */
package cn.rongcloud.rce;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.rongcloud.rce.badge.BadgeHandler;
import cn.rongcloud.rce.lib.RceLibMisc;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.db.DbHelperCallback;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.utils.IAM;
import cn.rongcloud.rce.provider.ProviderConfig;
import cn.rongcloud.rce.ui.search.SearchCachUtils;
import cn.rongcloud.rce.ui.utils.RceDefaultPortraitGenerate;

import com.tencent.bugly.crashreport.CrashReport;

import io.realm.Realm;
import io.rong.callkit.CallRceExecutiveBridge;
import io.rong.calllib.RongCallClient;
import io.rong.imkit.utils.SystemUtils;

public class Rong {

    /**
     * Must be called with the Application before any code reads RceApp.application or
     * RceApp.mainHandler; the string arguments go straight into the call engine and the
     * configuration builder.
     */
    public static void initRongCloud(Application application, String engineHost, String enginePort, String rongAppKey, String apiServer, String navigationServer, String webFileServer, String xiaoMiAppId, String xiaoMiAppKey) {
        RceApp.application = application;
        RceApp.mainHandler = new Handler(RceApp.application.getMainLooper());

        // Crash reporting starts in every process, before the process-name check below.
        CrashReport.initCrashReport(application, "YOUR_BUGLY_APP_ID", false);
        // Only the process whose name equals the package name, the app's main process, runs the
        // SDK setup; every other process stops here.
        if (application.getApplicationInfo().packageName.equals(SystemUtils.getCurProcessName(application))) {
            RongCallClient.setEngineServerInfo(engineHost, enginePort);
            TaskManager.init(application, new EABConfig.Builder()
                    .setAppKey(rongAppKey)
                    .setAppServer(apiServer)
                    .setNaviServer(navigationServer)
                    .setMediaServer(webFileServer)
                    .setMiPush(xiaoMiAppId, xiaoMiAppKey)
                    .enableHMS(true)
                    .build(), new DbHelperCallback() {
                        @Override
                        public void onCreate(final SQLiteDatabase db) {
                        }

                        @Override
                        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
                        }

                        @Override
                        public String onQueryPassword() {
                            // Returned each time the database helper asks for the database
                            // password.
                            return "YOUR_DB_PASSWORD";
                        }
                    });
            ProviderConfig.init(application);
            BadgeHandler.init(application);
            RceDefaultPortraitGenerate.init(application);
            // The generator depends on RceDefaultPortraitGenerate.init having run on the line
            // above.
            RceLibMisc.setCustomPortraitGenerator(new RceLibMisc.CustomPortraitGenerator() {
                @NonNull
                @Override
                public Bitmap getPortrait(String userId, String name) {
                    return RceDefaultPortraitGenerate.generateDefaultAvatarBitmap(userId, name);
                }
            });

            //启动搜索数据库的缓存
            SearchCachUtils.getInstance().init(application);

            Realm.init(application);

            CallRceExecutiveBridge.setCustomExecutiveListener(new CallRceExecutiveBridge.ExecutiveResultListener() {
                @NonNull
                @Override
                public boolean isGranted(String executiveUserId) {
                    // Returns false for an empty id or for a user with no staff record in the
                    // local database; otherwise the answer comes from IAM.granted with the
                    // record's executive flag.
                    if (!TextUtils.isEmpty(executiveUserId)) {
                        StaffInfo staffInfoFromDB = UserTask.getInstance().getStaffInfoFromDB(executiveUserId);
                        if (staffInfoFromDB != null) {
                            return IAM.granted(executiveUserId, staffInfoFromDB.isExecutive());
                        }
                        return false;
                    }
                    return false;
                }
            });
        }
    }
}
