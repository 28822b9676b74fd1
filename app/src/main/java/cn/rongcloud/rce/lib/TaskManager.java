/*
 * Builds the library's runtime: a background thread handler, a main-thread handler, an HTTP client
 * and a TaskDispatcher loaded with the built-in tasks. getInstance returns null until init runs,
 * and each init call replaces the instance with a freshly built one. Further tasks can be added
 * afterwards with registerTask.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import cn.rongcloud.rce.stetho.StethoInitializer;
import cn.rongcloud.rce.lib.conference.ConferenceCallClient;
import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.db.DbHelperCallback;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.PortraitUtils;
import cn.rongcloud.rce.lib.utils.SearchUtils;

public class TaskManager {
    private static final String TAG = TaskManager.class.getSimpleName();

    private TaskDispatcher dispatcher;

    private Handler bgHandler;
    private Handler uiHandler;

    /**
     * Null until one of the init methods runs.
     */
    private static TaskManager sIns = null;

    public static TaskManager getInstance() {
        return sIns;
    }

    public static void init(Context context, EABConfig config) {
        sIns = new TaskManager(context, config, null);
    }

    public static void init(Context context, EABConfig config, DbHelperCallback dbHelperCallback) {
        sIns = new TaskManager(context, config, dbHelperCallback);
    }

    private TaskManager() {
    }

    private TaskManager(Context context, EABConfig config, DbHelperCallback dbHelperCallback) {
        // The thread is started before its looper is read, since getLooper returns null for a
        // thread that is not alive.
        HandlerThread workThread = new HandlerThread(TAG);
        workThread.start();
        bgHandler = new Handler(workThread.getLooper());
        uiHandler = new Handler(context.getMainLooper());

        RceInterceptor rceInterceptor = new RceInterceptor();
        HttpClientHelper httpClientHelper = new HttpClientHelper(context, config.getAppServer(), rceInterceptor);
        dispatcher = new TaskDispatcher(context, config, httpClientHelper, bgHandler, uiHandler, dbHelperCallback);
        // The HTTP helper needs the interceptor and the dispatcher needs the helper, so the
        // interceptor gets the dispatcher afterwards through this setter.
        rceInterceptor.setDispatcher(dispatcher);

        StethoInitializer.initialize(context, dbHelperCallback == null ? "" : dbHelperCallback.onQueryPassword());
        // init portrait utils
        PortraitUtils.init(context);
        SearchUtils.init(context);

        FeatureConfigManager.init(context, httpClientHelper);
        // The sync depends on the instance that init just created.
        FeatureConfigManager.getInstance().syncConfigFromServer();

        //Generate Default porrait
        DefaultPortraitGenerate.init(context);

        // This registration order is the order in which every dispatcher broadcast reaches the
        // tasks.
        dispatcher.init(IMTask.getInstance());
        dispatcher.init(AuthTask.getInstance());
        dispatcher.init(UserTask.getInstance());
        dispatcher.init(GroupTask.getInstance());
        dispatcher.init(OrganizationTask.getInstance());
        dispatcher.init(CacheTask.getInstance());
        dispatcher.init(ThemeTask.getInstance());
        dispatcher.init(ConversationTask.getInstance());
        dispatcher.init(PresenceTask.getInstance());
        dispatcher.init(FriendTask.getInstance());
        dispatcher.init(QRCodeTask.getInstance());
        dispatcher.init(PinTask.getInstance());
        dispatcher.init(CallLogTask.getInstance());
        dispatcher.init(SettingTask.getInstance());

        // conference init
        ConferenceCallClient.init(httpClientHelper);
    }

    public Handler getBackgroundHandler() {
        return bgHandler;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * Appends after the built-in tasks and, through dispatcher.init, sets the dispatcher state
     * back to INIT.
     */
    public void registerTask(ITask task) {
        dispatcher.init(task);
    }
}
