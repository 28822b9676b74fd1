/*
 * Keeps the notification quiet hours in memory as a start time in HH:mm:ss and a span in minutes,
 * and mirrors them into the t_setting row of type NOTIFICATION. getNeedNotify fills this pair from
 * the IM SDK when quiet hours are configured there, otherwise from that row, otherwise from an
 * asynchronous SDK query, and then reports through isNeedNotify whether notifications are on.
 * Reads run on the calling thread, while writes are posted to the work handler. The time getters
 * read only the in-memory pair, so they reflect the last getNeedNotify or update call.
 */
package cn.rongcloud.rce.lib;

import android.database.Cursor;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.model.SettingModel;
import cn.rongcloud.rce.lib.utils.DateUtils;

import io.rong.imkit.RongIM;
import io.rong.imkit.notification.MessageNotificationManager;
import io.rong.imlib.RongIMClient;

public class SettingTask extends ITask {

    public static final String NOTIFICATION = "NOTIFICATION";

    private static final String TIME_FORMAT = "HH:mm:ss";

    private String startTime;
    /**
     * Minutes added to startTime; with the default start time, 1439 marks notifications as off.
     */
    private int spanTime;

    private SettingTask() {
    }

    public static SettingTask getInstance() {
        return SingletonHolder.sInstance;
    }

    private static class SingletonHolder {
        static SettingTask sInstance = new SettingTask();
    }

    /**
     * Returns the decision and, if a callback is given, reports the same value through it. For
     * example, startTime "" gives true, the default start with span 1439 gives false, and any
     * other start gives true. openNotificationQuietHours passes null, and checked case by case its
     * result is true exactly when startTime is non-empty.
     */
    private boolean isNeedNotify(SimpleResultCallback<Boolean> callback) {
        boolean need = true;
        if (TextUtils.isEmpty(startTime)) {
            if (callback != null) {
                callback.onSuccess(true);
            }
        } else {
            // The resource is resolved by name at runtime; if it is missing, getIdentifier returns
            // 0 and getString throws Resources.NotFoundException.
            String defaultTime = context.getString(context.getResources().getIdentifier(
                    "rce_notification_default_time",
                    "string",
                    context.getPackageName()));
            // 这个值就是关闭了
            if (defaultTime.equals(startTime)
                    && spanTime == 1439) {
                if (callback != null) {
                    callback.onSuccess(false);
                }
                need = false;
            } else {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        }
        return need;
    }

    /**
     * 获取是否需要通知。
     * 如果sdk中已配置免打扰时间，以sdk中的值为准，并同步更新到数据库。
     * 否则先拿数据库中的缓存，数据库中没有缓存时再通过sdk去获取。
     */
    public void getNeedNotify(SimpleResultCallback<Boolean> callback) {
        // 对于 start_time拿 会话免打扰时间来做判断。
        if (RongIM.getInstance().isNotificationQuiteHoursConfigured()) {
            this.startTime = MessageNotificationManager.getInstance().getNotificationQuietHoursStartTime();
            this.spanTime = MessageNotificationManager.getInstance().getNotificationQuietHoursSpanTime();
            // The callback gets the SDK values before the stored row is compared, so a row with
            // different values never reaches the caller.
            isNeedNotify(callback);
            // 更新
            SettingModel settingModel = getSettingValue(NOTIFICATION);
            String startTime = "";
            int spanTime;
            boolean force = false;
            if (settingModel == null) {
                force = true;
                spanTime = 0;
            } else {
                startTime = settingModel.getValue();
                // extra holds the span as decimal text written by updateNotificationQuiteHours;
                // Integer.parseInt throws NumberFormatException on anything else, including an
                // empty string.
                spanTime = Integer.parseInt(settingModel.getExtra());
            }
            // For example, a row of "22:00:00"/480 against SDK values "22:00:00"/480 writes
            // nothing, while an SDK span of 600 rewrites the row.
            updateNotificationQuiteHours(startTime, spanTime, this.startTime, this.spanTime, force);
        } else {
            final SettingModel settingModel = getSettingValue(NOTIFICATION);
            if (settingModel != null) {
                this.startTime = settingModel.getValue();
                this.spanTime = Integer.parseInt(settingModel.getExtra());
                isNeedNotify(callback);
            } else {
                // Reached only when the SDK has no configuration and no row exists; the callback
                // fires later, and the result is both cached and saved.
                RongIM.getInstance().getNotificationQuietHours(new RongIMClient.GetNotificationQuietHoursCallback() {
                    @Override
                    public void onSuccess(String s, int i) {
                        startTime = s;
                        spanTime = i;
                        isNeedNotify(callback);
                        // 更新
                        updateNotificationQuiteHours(startTime, spanTime);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        // On failure the callback reports true and nothing is saved, so the next
                        // call asks the SDK again.
                        startTime = "";
                        spanTime = 0;
                        isNeedNotify(callback);
                    }
                });
            }
        }
    }

    /**
     * Falls back to a string resource while no start time is known.
     */
    public String getNotificationQuiteHoursStartTime() {
        if (TextUtils.isEmpty(startTime)) {
            return context.getString(context.getResources().getIdentifier(
                    "rce_notification_quite_hours_start_time",
                    "string",
                    context.getPackageName()));
        } else {
            return startTime;
        }
    }

    public String getNotificationQuiteHoursEndTime() {
        if (TextUtils.isEmpty(startTime)) {
            return context.getString(context.getResources().getIdentifier(
                    "rce_notification_quite_hours_end_time",
                    "string",
                    context.getPackageName()));
        } else {
            // The end time is startTime plus spanTime minutes, computed by DateUtils.addMinutes.
            return DateUtils.addMinutes(startTime, spanTime, TIME_FORMAT);
        }
    }

    /**
     * Synchronous read that returns null when no row has this type and uses only the first
     * matching row.
     */
    public SettingModel getSettingValue(String type) {
        String sql = "SELECT * from t_setting where setting_type = ? ";
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                sql,
                new String[]{type}
        );
        SettingModel model = null;
        if (cursor.moveToFirst()) {
            model = new SettingModel();
            model.setSettingType(type);
            model.setValue(cursor.getString(cursor.getColumnIndex("value")));
            model.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
        }
        cursor.close();
        return model;

    }

    public void insertSettingValue(final String type, final String value, final String extra) {
        // Runs later on the work handler, so a getSettingValue call made right after may still
        // return the old row.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                String insertSql = "INSERT OR REPLACE INTO t_setting(setting_type, value, extra) VALUES(?, ?, ?)";
                SQLiteStatement insertStatement = taskDispatcher.getDbHelper().getWritableDatabase().compileStatement(insertSql);
                insertStatement.bindString(1, type);
                insertStatement.bindString(2, value);
                insertStatement.bindString(3, extra);
                insertStatement.executeInsert();
                insertStatement.close();
            }
        });
    }

    /**
     * 是否开启会话免打扰
     *
     * @return true 或者 false
     */
    public boolean openNotificationQuietHours() {
        // 如果为true表示开启通知 需要判断startTime是否为空，如果为空表示全天通知。
        // 如果为false则表示关闭通知。
        return !isNeedNotify(null) || !TextUtils.isEmpty(startTime);
    }

    /**
     * 这个方法先保存数据到memory，然后在保存到数据库中。
     */
    public void updateNotificationQuiteHours(String startTime, int spanTime) {
        // Memory changes at once, before the posted write runs, so the getters see the new values
        // immediately.
        this.startTime = startTime;
        this.spanTime = spanTime;
        // null is stored as "", which every check here treats as no quiet hours.
        if (this.startTime == null) {
            this.startTime = "";
        }
        insertSettingValue(NOTIFICATION, this.startTime, "" + this.spanTime);
    }

    /**
     * 判断startTime和spanTime是否和数据库中的值不一样，不一样才去保存。
     * force为true时直接保存。
     */
    private void updateNotificationQuiteHours(
            String oldStartTime,
            int oldSpanTime,
            String newStartTime,
            int newSpanTime,
            boolean force) {
        if (force) {
            updateNotificationQuiteHours(newStartTime, newSpanTime);
        } else if (!TextUtils.isEmpty(oldStartTime) && (!oldStartTime.equals(newStartTime) || oldSpanTime != newSpanTime)) {
            updateNotificationQuiteHours(newStartTime, newSpanTime);
        } else if (TextUtils.isEmpty(oldStartTime) && (!TextUtils.isEmpty(newStartTime) || oldSpanTime != newSpanTime)) {
            updateNotificationQuiteHours(newStartTime, newSpanTime);
        }
    }
}
