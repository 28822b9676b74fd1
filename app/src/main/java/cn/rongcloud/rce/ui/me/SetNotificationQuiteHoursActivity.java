/*
 * Edits the notification quiet period: a switch turns it on or off, and two rows pick its start
 * and end times. The times are kept as "HH:mm:ss" strings in startTime and endTime and are loaded
 * from SettingTask, or from default strings, whenever the time rows are shown. Each switch change
 * or time pick calls the IM SDK, and only on success writes the start and length to SettingTask.
 * On an SDK error the switch and rows are reset from the stored setting, with the listener
 * detached so that no new request is sent.
 */
package cn.rongcloud.rce.ui.me;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.SettingTask;
import cn.rongcloud.rce.lib.utils.DateUtils;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.ui.widget.ListItemTextView;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

public class SetNotificationQuiteHoursActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private LinearLayout quietHoursContainer;
    private ListItemSwitchButton quietHoursSwitch;
    private ListItemTextView startTimeView;
    private ListItemTextView endTimeView;
    /**
     * Null until loadQuietHours runs, which happens only when the time rows are shown.
     */
    private String startTime;
    private String endTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_set_notification_quite_hours);

        quietHoursContainer = (LinearLayout) findViewById(R.id.ll_notification_quite_hours_time);
        quietHoursSwitch = (ListItemSwitchButton) findViewById(R.id.lisBtn_notification_quite_hours);
        startTimeView = (ListItemTextView) findViewById(R.id.liv_notification_quite_hours_start);
        endTimeView = (ListItemTextView) findViewById(R.id.liv_notification_quite_hours_end);

        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
        quietHoursSwitch.setSwitchButtonChangedListener(this);

        boolean open = SettingTask.getInstance().openNotificationQuietHours();
        quietHoursSwitch.setCheckedImmediately(open);
        // When open, this also loads the stored times into the fields and rows.
        setTimeRowVisible(open);
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        View view = actionBar.setActionBar(R.layout.rce_actionbar_option_text);

        ImageButton imgBack = (ImageButton) view.findViewById(R.id.imgbtn_custom_nav_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) view.findViewById(R.id.tv_custom_nav_title);
        title.setText(R.string.rce_notification_quite_hours);
    }

    /**
     * An empty stored time falls back to the default start or end string resource, so both fields
     * are non-empty afterwards.
     */
    private void loadQuietHours() {
        startTime = SettingTask.getInstance().getNotificationQuiteHoursStartTime();
        endTime = SettingTask.getInstance().getNotificationQuiteHoursEndTime();

        if (TextUtils.isEmpty(startTime)) {
            startTime = getString(R.string.rce_notification_quite_hours_start_time);
        }
        if (TextUtils.isEmpty(endTime)) {
            endTime = getString(R.string.rce_notification_quite_hours_end_time);
        }
        startTimeView.setDetail(startTime);
        endTimeView.setDetail(endTime);
    }

    private void setTimeRowVisible(boolean open) {
        if (open) {
            quietHoursContainer.setVisibility(View.VISIBLE);
            loadQuietHours();
        } else {
            quietHoursContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The rows are shown first because that loads startTime and endTime; saving first could parse
     * null times when the screen opened with the switch off.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            setTimeRowVisible(true);
            saveQuietHours();
        } else {
            setTimeRowVisible(false);
            clearQuietHours();
        }
    }

    private void saveQuietHours() {
        // The period length in minutes comes from DateUtils.compareMin on the two times parsed
        // with the same "HH:mm:ss" pattern that formatTime produces.
        final long duration = DateUtils.compareMin(DateUtils.stringToDate(startTime, "HH:mm:ss"),
                DateUtils.stringToDate(endTime, "HH:mm:ss"));

        // Only a length strictly between 0 and 1440 minutes is sent; any other value shows a
        // prompt and nothing is sent or stored.
        if (duration > 0 && duration < 1440) {
            // The range check keeps the length within int, so the cast loses nothing.
            RongIM.getInstance().setNotificationQuietHours(startTime, (int) duration, new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    SettingTask.getInstance().updateNotificationQuiteHours(startTime, (int) duration);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    restoreStoredState(errorCode);
                }
            });
        } else {
            Toast.makeText(SetNotificationQuiteHoursActivity.this,
                    R.string.rce_notification_quite_hours_set_prompt, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pads hour and minute to two digits and adds ":00" seconds, e.g. (9, 5) gives "09:05:00",
     * (14, 7) gives "14:07:00" and (21, 30) gives "21:30:00".
     */
    private String formatTime(int hour, int minute) {
        String hourStr = "0" + hour;
        String minuteStr = "0" + minute;
        if (hour < 10 && minute >= 10) {
            return hourStr + ":" + minute + ":00";
        } else if (minute < 10 && hour >= 10) {
            return hour + ":" + minuteStr + ":00";
        } else if (hour < 10 && minute < 10) {
            return hourStr + ":" + minuteStr + ":00";
        } else {
            return hour + ":" + minute + ":00";
        }
    }

    /**
     * The dialog is preset from the current string, taking characters 0–1 as the hour and 3–4 as
     * the minute, so "07:45:00" opens at 7:45; an empty time opens at 0:00.
     */
    private void showTimePicker(final boolean start) {
        String time = start ? startTime : endTime;
        int hour = 0;
        int minute = 0;
        if (!TextUtils.isEmpty(time)) {
            hour = Integer.parseInt(time.substring(0, 2));
            minute = Integer.parseInt(time.substring(3, 5));
        }

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String selected = formatTime(hourOfDay, minute);
                if (start) {
                    startTime = selected;
                    startTimeView.setDetail(startTime);
                } else {
                    endTime = selected;
                    endTimeView.setDetail(endTime);
                }
                // Every pick is sent at once, so changing either end saves the whole period again.
                saveQuietHours();
            }
        }, hour, minute, true);
        timePickerDialog.show();
    }

    private void clearQuietHours() {
        RongIM.getInstance().removeNotificationQuietHours(new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                SettingTask.getInstance().updateNotificationQuiteHours(null, 0);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                restoreStoredState(errorCode);
            }
        });
    }

    /**
     * Shows the SDK error message, or an empty toast when there is no code, then resets the switch
     * and the time rows from the stored setting.
     */
    private void restoreStoredState(RongIMClient.ErrorCode errorCode) {
        Toast.makeText(SetNotificationQuiteHoursActivity.this,
                errorCode != null ? errorCode.getMessage() : "", Toast.LENGTH_SHORT).show();
        boolean open = SettingTask.getInstance().openNotificationQuietHours();
        // The listener is removed while the switch is reset so the reset does not trigger another
        // save or clear.
        quietHoursSwitch.setSwitchButtonChangedListener(null);
        quietHoursSwitch.setCheckedImmediately(open);
        quietHoursSwitch.setSwitchButtonChangedListener(this);
        setTimeRowVisible(open);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.liv_notification_quite_hours_start) {
            showTimePicker(true);
        } else if (v.getId() == R.id.liv_notification_quite_hours_end) {
            showTimePicker(false);
        }
    }
}
