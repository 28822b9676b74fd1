/*
 * Builds a debug screen whose list entries each run one action when tapped: reordering the stored
 * call-engine list, copying logcat output and databases into the cache, zipping the collected
 * files and sending the zip to the current user's own private chat, opening info dialogs, leaving
 * debug mode, or switching locale. onCreate fills menuItems through initMenuItems before it
 * attaches DebugItemAdapter. The adapter draws each title and tags each row with its position, so
 * the shared itemClickListener can look the item up and run its DebugAction. Export steps add
 * absolute paths to the shared exportedFiles set, so sendDebugFiles zips whatever earlier taps
 * exported plus the files it gathers itself. Engine actions read and rewrite the voipCallInfo JSON
 * held in the RongNavigation preferences.
 */
package cn.rongcloud.rce.ui.me;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.debug.DebugInfoDialog;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.RceActivity;
import cn.rongcloud.rce.ui.utils.ZipUtils;

import io.rong.calllib.RongCallCommon;
import io.rong.common.FileUtils;
import io.rong.common.RLog;
import io.rong.imkit.RongConfigurationManager;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.FileMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DebugActivity extends BaseActivity {

    private static final String TAG = "DebugActivity";

    /**
     * Set by onCreateActionBar. onCreate dereferences it to set the title and hide the option
     * button, so it relies on onCreateActionBar having run by then.
     */
    private BaseActivity.ActionBar actionBar;

    /**
     * Carries adapter clicks back to the activity, together with the position read from the
     * clicked row's tag.
     */
    private interface ItemClickListener {
        void onItemClick(View v, int position);
    }

    /**
     * The work done when a menu entry is tapped; every entry built in initMenuItems supplies one.
     */
    private interface DebugAction {
        void run();
    }

    /**
     * One row of the debug list: a title resolved from a string resource when the item is built, a
     * view type the adapter switches on, and the action run on tap. It is an inner class because
     * the constructor needs the activity's resources.
     */
    private class DebugMenuItem {
        private String title;
        private int type;
        private DebugAction callback;

        public DebugMenuItem(int resId, int t, DebugAction cb) {
            this.title = getResources().getString(resId);
            this.type = t;
            this.callback = cb;
        }

        public String getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }

        public DebugAction getAction() {
            return callback;
        }
    }

    /**
     * Filled once in onCreate. Adapter positions equal indexes into this list, which is how a
     * click finds its action.
     */
    private ArrayList<DebugMenuItem> menuItems;
    private RecyclerView recyclerView;
    /**
     * Absolute paths exported so far. Being a set, repeated exports of the same path are zipped
     * once. closeDebugMode sets it to null.
     */
    private Set<String> exportedFiles;
    /**
     * Loaded lazily from the RceSp preferences by getSdkDatabasePath while it is still empty.
     */
    private String appKey;

    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            Log.i(TAG, "onItemClick position = " + position);
            // The position is the Integer tag that bindViewHolder put on the row view.
            DebugMenuItem item = menuItems.get(position);
            item.getAction().run();
        }
    };

    // 切换引擎
    private void moveEngineToFront(int engineVal) {
        // Finds the entry whose engineType equals engineVal and swaps it with entry 0, so
        // getCurrentCallEngine then reports it as current. For example, engines [A, B, C] with B
        // chosen become [B, A, C]. If the match is already first, or nothing matches, nothing is
        // written. A missing preference, malformed JSON or a missing callEngine array ends in the
        // catch below and leaves the stored value untouched.
        try {
            String voipCallInfoStr = getApplicationContext().getSharedPreferences("RongNavigation", MODE_PRIVATE).getString("voipCallInfo", null);
            RLog.i(TAG, "Origin VoIP CallInfo: " + voipCallInfoStr);

            JSONObject voipCallInfo = new JSONObject(voipCallInfoStr);
            JSONArray engineArray = voipCallInfo.getJSONArray("callEngine");
            JSONObject firstEngineObj = null;
            for (int i = 0; i < engineArray.length(); i++) {
                JSONObject object = engineArray.getJSONObject(i);
                if (i == 0) {
                    firstEngineObj = object;
                }

                if (object.optInt("engineType") == engineVal) {
                    if (i == 0) {
                        return;
                    }

                    // JSONArray.put(index, value) replaces in place, so these two calls perform
                    // the swap; firstEngineObj still holds the old entry 0.
                    engineArray.put(0, object);
                    engineArray.put(i, firstEngineObj);
                    // The serialised JSON is written back with commit, which is synchronous, so a
                    // restart reads the new order.
                    voipCallInfo.put("callEngine", engineArray);
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("RongNavigation", MODE_PRIVATE).edit();
                    editor.putString("voipCallInfo", voipCallInfo.toString());
                    editor.commit();
                    return;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies one known database file into the cache export folder through a channel transfer,
     * records the copy's path for the zip, and shows a toast. Any name other than the three cases
     * leaves file null and returns without a toast. rce_db is looked up in the app's database
     * directory; the other two are looked up under files/appKey/userId.
     */
    private void exportDatabase(String dbName) {
        FileChannel src = null;
        try {
            File file = null;
            switch (dbName) {
                case "rce_db":
                    file = getAppDatabasePath(dbName);
                    break;
                case "IMKitUserInfoCache":
                    file = getSdkDatabasePath(dbName);
                    break;
                case "storage":
                    file = getSdkDatabasePath(dbName);
                    break;
                default:
                    break;
            }

            if (file == null) return;
            src = new FileInputStream(file).getChannel();
            File outputFile = getExportDatabaseFile(dbName);
            FileChannel dst = new FileOutputStream(outputFile).getChannel();
            // FileOutputStream truncates an earlier export of the same name, then transferFrom
            // copies up to src.size() bytes starting at offset 0.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            exportedFiles.add(outputFile.getAbsolutePath());

            Context context = RongContext.getInstance();
            String str = getResources().getString(R.string.rce_about_debug_export_database);
            // The resource string is a format pattern that takes the database name.
            str = String.format(str, dbName);
            Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 当前登录账号的 APP 数据库路径
    private File getAppDatabasePath(String dbName) {
        String currentUserId = RongIMClient.getInstance().getCurrentUserId();
        // The file name is prefixed by the user id; for example, user u1 and rce_db give u1_rce_db
        // in the app database directory.
        File currentAppDBPath = getApplicationContext().getDatabasePath(currentUserId + "_" + dbName);
        RceLog.i(TAG, "currentAppDBPath: " + currentAppDBPath.getPath());
        return currentAppDBPath;
    }


    /**
     * Lists the engines in their stored order and pre-checks the one that the stored array holds
     * at index 0. currIndex stays -1, with nothing checked, when no current engine is found.
     * Choosing an entry moves it to the front of the stored list and shows a toast saying a
     * restart is needed. The listener never dismisses the dialog, so it stays open.
     */
    private void showCallEngineDialog() {
        final List<RongCallCommon.CallEngineType> callEngineList = getCallEngineList();

        String[] array = new String[callEngineList.size()];
        for(int i=0; i<callEngineList.size(); i++){
            array[i] = callEngineList.get(i).toString();
            RceLog.i(TAG,"Rtc Engine["+i+"]  "+array[i]);
        }

        int currIndex = -1;
        RongCallCommon.CallEngineType currentEngineType = getCurrentCallEngine();
        for (int i = 0; i < callEngineList.size(); i++) {
            // Enum identity comparison. getCurrentCallEngine may return null, which matches no
            // entry.
            if (callEngineList.get(i) == currentEngineType) {
                currIndex = i;
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.rce_about_debug_change_call_engine))
                .setSingleChoiceItems(array, currIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RongCallCommon.CallEngineType selected = callEngineList.get(which);
                        moveEngineToFront(selected.getValue());
                        String titleFormat = "%s, need kill and restart.";
                        String title = String.format(titleFormat, selected.toString());
                        Toast.makeText(RongContext.getInstance(), title, Toast.LENGTH_SHORT).show();
                    }
                })
        .create().show();
    }

    /**
     * Builds filesDir/appKey/currentUserId/dbName. For example, key k, user u and storage give
     * filesDir/k/u/storage.
     */
    private File getSdkDatabasePath(String dbName) {
        String parentPath = getApplicationContext().getFilesDir().getAbsolutePath();
        // If the preference has no appkey, getAppKey returns an empty string, so the key is read
        // again on the next call.
        if (TextUtils.isEmpty(appKey)) {
            appKey = getAppKey();
        }
        String currentUserId = RongIMClient.getInstance().getCurrentUserId();
        parentPath = parentPath + File.separator + appKey + File.separator + currentUserId + File.separator;
        String currentDBPath = parentPath + dbName;
        RceLog.i(TAG, "currentSdkDBPath: " + currentDBPath);
        return new File(currentDBPath);
    }

    /**
     * Turns each callEngine entry's engineType integer into a CallEngineType, in stored order. A
     * missing engineType reads as 0 through optInt. Returns an empty list when the preference is
     * absent. If parsing stops partway, the catch falls through and the method returns whatever
     * was already added.
     */
    private List<RongCallCommon.CallEngineType> getCallEngineList() {
        List<RongCallCommon.CallEngineType> list = new ArrayList<>();
        try {
            String voipCallInfoStr = getApplicationContext().getSharedPreferences("RongNavigation", MODE_PRIVATE).getString("voipCallInfo", null);
            if (voipCallInfoStr == null) {
                RLog.e(TAG, "getVoIPCallInfo returns null while startEngine");
                return list;
            }
            RLog.d(TAG, "Rtc Engine information: " + voipCallInfoStr);
            JSONObject object = new JSONObject(voipCallInfoStr);
            JSONArray engineArray = object.getJSONArray("callEngine");
            for (int i = 0; i < engineArray.length(); i++) {
                JSONObject engObj = engineArray.getJSONObject(i);
                list.add(RongCallCommon.CallEngineType.valueOf(engObj.optInt("engineType")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * The current engine is simply the first array entry, which is why moveEngineToFront swaps the
     * chosen engine into index 0. Returns null when the preference is absent, the array is empty
     * or parsing fails.
     */
    private RongCallCommon.CallEngineType getCurrentCallEngine() {
        RongCallCommon.CallEngineType enginType = null;
        try {
            String voipCallInfoStr = getApplicationContext().getSharedPreferences("RongNavigation", MODE_PRIVATE).getString("voipCallInfo", null);
            if (voipCallInfoStr == null) {
                RLog.e(TAG, "getVoIPCallInfo returns null.");
                return enginType;
            }
            JSONObject object = new JSONObject(voipCallInfoStr);
            JSONArray engineArray = object.getJSONArray("callEngine");
            if (engineArray != null &&  engineArray.length() > 0) {
                JSONObject engObj = engineArray.getJSONObject(0);
                enginType = RongCallCommon.CallEngineType.valueOf(engObj.optInt("engineType"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return enginType;
    }

    // 导出文件的路径
    private File getExportDatabaseFile(String dbName) {
        // Uses the bare database name inside the database cache folder, so each export replaces
        // the last copy of that database.
        String exportPath = FileUtils.getCachePath(getApplicationContext(), "database") + File.separator + dbName;
        RceLog.i(TAG, dbName + " DBPath: " + exportPath);
        return new File(exportPath);
    }

    /**
     * Runs logcat in dump mode (-d) with the threadtime format, writing to the fixed cache log
     * file. exec returns once the process starts, without waiting for it, so the path is recorded
     * and the toast shown as soon as it is launched.
     */
    private void exportLogcat() {
        File logcatFile = new File(getLogcatFilePath());
        final String  commands = "logcat -d -v threadtime -f " + logcatFile.getAbsolutePath();
        try {
            Runtime.getRuntime().exec(commands);
            exportedFiles.add(logcatFile.getAbsolutePath());
            Context context = RongContext.getInstance();
            Toast.makeText(context, R.string.rce_about_debug_export_logcat, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            RceLog.e(TAG, e.toString());
        }
    }

    // 将 zip 文件作为文件消息发送给个人用户
    private void sendFileMessage(String zipFilePath) {
        FileMessage fileMessage = FileMessage.obtain(Uri.parse("file://" + zipFilePath));
        if (fileMessage != null) {
            fileMessage.setType("zip");
        } else {
            return;
        }

        // The target id is the current user's own id in a PRIVATE conversation, so the zip lands
        // in the sender's own chat.
        io.rong.imlib.model.Message message = io.rong.imlib.model.Message.obtain(RongIMClient.getInstance().getCurrentUserId(), Conversation.ConversationType.PRIVATE, fileMessage);
        // Only success and error report back, each with a toast; attach, progress and cancel are
        // ignored.
        RongIM.getInstance().sendMediaMessage(message, null, null, new IRongCallback.ISendMediaMessageCallback() {
            @Override
            public void onAttached(io.rong.imlib.model.Message message) {

            }

            @Override
            public void onSuccess(io.rong.imlib.model.Message message) {
                Context context = RongContext.getInstance();
                Toast.makeText(context, R.string.rce_about_debug_send_files_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {
                Context context = RongContext.getInstance();
                Toast.makeText(context, R.string.rce_about_debug_send_files_fail, Toast.LENGTH_SHORT).show();
                RceLog.e(TAG, "Sending debug zip file is failed for the reason with" + "error code of " + errorCode);
            }

            @Override
            public void onProgress(io.rong.imlib.model.Message message, int progress) {

            }

            @Override
            public void onCanceled(io.rong.imlib.model.Message message) {

            }
        });
    }

    private String getLogcatFilePath() {
        String logcatFilePath = FileUtils.getCachePath(getApplicationContext(), "ronglog") + "/RCELog.log";
        RceLog.i(TAG, "logcatFilePath: " + logcatFilePath);
        return logcatFilePath;
    }

    private String getDebugZipPath() {
        // A fixed name, so each send rebuilds the zip at the same path.
        String zipFilePath = FileUtils.getCachePath(getApplicationContext(), "debugZipFile") + File.separator + "RongDebugInfo.zip";
        RceLog.i(TAG, "zipFilePath: " + zipFilePath);
        return zipFilePath;
    }


    /**
     * Exports the three names exportDatabase recognises. Each copy shows its own toast, and an
     * IOException in one does not stop the others.
     */
    private void exportDatabases() {
        exportDatabase("rce_db");
        exportDatabase("IMKitUserInfoCache");
        exportDatabase("storage");
    }

    private String getAppKey() {
        // Returns an empty string when the RceSp preferences hold no appkey.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("RceSp", MODE_PRIVATE);
        return sp.getString("appkey", "");
    }


    /**
     * Order matters: the preference dump and log files are added to exportedFiles before zipping.
     * The zip therefore holds them plus whatever earlier logcat or database exports recorded. The
     * zip is then sent as a file message.
     */
    private void sendDebugFiles() {
        String zipFilePath = getDebugZipPath();
        exportSharedPreferences();
        collectLogFiles();
        ZipUtils.zip(exportedFiles.toArray(new String[exportedFiles.size()]), zipFilePath);
        sendFileMessage(zipFilePath);
    }

    /**
     * Adds the SDK log file and Debug.rlog from the ronglog cache folder only when each exists, so
     * missing logs are skipped rather than zipped.
     */
    private void collectLogFiles() {
        String dirPath = FileUtils.getCachePath(getApplicationContext(), "ronglog");
        // Dots become underscores in the file name; for example, a.b.c yields /RongLog_a_b_c.log.
        String logFileName = "/RongLog_" + "2.8.27".replace(".", "_") + ".log";
        String logFilePath = dirPath + logFileName;
        File logFile = new File(logFilePath);
        if (logFile.exists()) {
            exportedFiles.add(logFilePath);
        }

        String rlogFileName = "/Debug.rlog";
        String rlogFilePath = dirPath + rlogFileName;
        File rlogFile = new File(rlogFilePath);
        if (rlogFile.exists()) {
            exportedFiles.add(rlogFilePath);
        }
    }

    /**
     * Switches the cached debug flag off and drops the exported-path set. The menu action that
     * calls this then finishes the activity.
     */
    private void closeDebugMode() {
        exportedFiles = null;
        CacheTask.getInstance().cacheDebugMode(false);
        Toast.makeText(this, R.string.rce_about_closed_debug,
                Toast.LENGTH_SHORT).show();
    }

    private void showServerVersion() {
        new DebugInfoDialog(this, 0).show();
    }

    private void showAppKey() {
        new DebugInfoDialog(this, 1).show();
    }

    private void showAppVersion() {
        new DebugInfoDialog(this, 2).show();
    }

    private void initMenuItems() {
        menuItems.add(new DebugMenuItem(R.string.rce_about_debug_change_call_engine, 0,  new DebugAction() {
            @Override
            public void run() {
                 showCallEngineDialog();
            }
        }));

        menuItems.add(new DebugMenuItem(R.string.rce_about_debug_logcat,0, new DebugAction() {
            @Override
            public void run() {
                exportLogcat();
            }
        }));

        menuItems.add(new DebugMenuItem(R.string.rce_about_debug_database, 0, new DebugAction() {
            @Override
            public void run() {
                exportDatabases();
            }
        }));

        menuItems.add(new DebugMenuItem(R.string.rce_about_debug_send_files, 0, new DebugAction() {
            @Override
            public void run() {
                sendDebugFiles();
            }
        }));

        menuItems.add(new DebugMenuItem(R.string.rce_about_debug_app_version, 0, new DebugAction() {
            @Override
            public void run() {
                showAppVersion();
            }
        }));

        menuItems.add(new DebugMenuItem(R.string.rce_about_debug_server_version, 0, new DebugAction() {
            @Override
            public void run() {
                showServerVersion();
            }
        }));

        menuItems.add(new DebugMenuItem(R.string.rce_about_debug_app_key, 0, new DebugAction() {
            @Override
            public void run() {
                showAppKey();
            }
        }));

        menuItems.add(new DebugMenuItem(R.string.rce_about_closed_debug, 0, new DebugAction() {
            @Override
            public void run() {
                closeDebugMode();
                finish();
            }
        }));

        menuItems.add(new DebugMenuItem(R.string.rce_locale_zh, 0, new DebugAction() {
            @Override
            public void run() {
                RongConfigurationManager.getInstance().switchLocale(RongConfigurationManager.RCLocale.LOCALE_CHINA);
                restartActivity();
            }
        }));

        menuItems.add(new DebugMenuItem(R.string.rce_locale_en, 0, new DebugAction() {
            @Override
            public void run() {
                RongConfigurationManager.getInstance().switchLocale(RongConfigurationManager.RCLocale.LOCALE_US);
                restartActivity();
            }
        }));

        menuItems.add(new DebugMenuItem(R.string.rce_locale_auto, 0, new DebugAction() {
            @Override
            public void run() {
                RongConfigurationManager.getInstance().switchLocale(RongConfigurationManager.RCLocale.LOCALE_AUTO);
                restartActivity();
            }
        }));
    }

    private void restartActivity() {
        Intent intent = new Intent(this, RceActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the current task and starts RceActivity as its
        // new root, so every screen reloads under the chosen locale. The zero animations hide the
        // switch.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Writes each RceSp entry as one "key: value" line into RCE_SharedPreferences.xml in the app
     * cache directory, replacing earlier dumps, then records the path for the zip. On any
     * exception the error is logged and the path is not recorded.
     */
    public void exportSharedPreferences() {
        SharedPreferences sp = getApplicationContext().getSharedPreferences("RceSp", MODE_PRIVATE);
        File cacheDir = getApplicationContext().getCacheDir();
        File file = new File(cacheDir, "RCE_SharedPreferences.xml");
        PrintWriter out;
        try {
            FileWriter output = new FileWriter(file);
            out = new PrintWriter(output);
            Map<String, ?> map = sp.getAll();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                out.println(entry.getKey() + ": " + entry.getValue().toString());
            }
            out.close();
            output.close();
            exportedFiles.add(file.getAbsolutePath());
        } catch (Exception e) {
            RceLog.e(getClass().getName(), e.toString());
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rce_activity_debug);
        // menuItems and exportedFiles must exist before the adapter is attached and before any
        // tap, since getItemCount and the export steps read them.
        menuItems = new ArrayList<>();
        exportedFiles = new HashSet<>();
        initMenuItems();

        recyclerView = (RecyclerView) findViewById(R.id.list);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(new DebugItemAdapter(itemClickListener));
        actionBar.setTitle(getResources().getString(R.string.rce_about_debug_info));
        actionBar.setOptionVisible(View.GONE);
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        this.actionBar = actionBar;
    }


    /**
     * Shows menuItems as rows and handles their clicks itself. Every row shares this one listener,
     * and rows are told apart by the position tag.
     */
    class DebugItemAdapter extends RecyclerView.Adapter implements View.OnClickListener {


        private ItemClickListener clickListener = null;

        public DebugItemAdapter(ItemClickListener listener) {
            clickListener = listener;
        }

        class DebugItemViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            public DebugItemViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Only view type 0 has a layout and a title view; any other type leaves the holder null.
         */
        public DebugItemViewHolder createItemViewHolder(ViewGroup parent, int type) {
            DebugItemViewHolder holder = null;
            View view = null;
            switch (type) {
                case 0:
                    view = getLayoutInflater().inflate(R.layout.rc_item_debug_text, parent, false);
                    holder = new DebugItemViewHolder(view);
                    holder.titleView = (TextView) view.findViewById(R.id.title);
                    break;
                default:
                    break;
            }

            if (view != null) {
                view.setOnClickListener(this);
            }
            return holder;
        }

        public void bindViewHolder(DebugItemViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case 0:
                    holder.titleView.setText(menuItems.get(position).getTitle());
                    break;
                default:
                    break;
            }
            // onClick reads this tag back. It is set on every bind, so recycled views carry their
            // new position.
            holder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            return menuItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every item built in initMenuItems uses type 0.
            return menuItems.get(position).getType();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((DebugItemViewHolder) holder, position);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(v, (int) v.getTag());
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }
    }
}
