/*
 * Turns message notifications on or off, with "off" being a whole-day quiet period set in the IM
 * SDK. The stored setting is read first, and the switch's listener and the quiet-hours row's click
 * are attached only in that callback. Each SDK change is mirrored into SettingTask on success. On
 * error the switch is flipped back without running the listener again.
 */
package cn.rongcloud.rce.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.SettingTask;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.ui.widget.ListItemTextView;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

public class SetNotificationActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Enabled only while notifications are on; while they are off the quiet-hours screen can't be
     * opened.
     */
    private ListItemTextView quietHoursItem;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_set_notification);

        final ListItemSwitchButton switchButton = (ListItemSwitchButton) this.findViewById(R.id.lisBtn_notification);
        quietHoursItem = (ListItemTextView) this.findViewById(R.id.liv_notification_quite_hours);

        SettingTask.getInstance().getNeedNotify(new SimpleResultCallback() {
            public void handleNeedNotify(Boolean needNotify) {
                boolean notify = needNotify;
                switchButton.setCheckedImmediately(notify);
                if (!notify) {
                    quietHoursItem.setEnabled(false);
                }
                // Attached after the initial state is set, so loading the stored value does not
                // call onCheckedChanged and send an SDK request.
                switchButton.setSwitchButtonChangedListener(SetNotificationActivity.this);
                quietHoursItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(SetNotificationActivity.this, SetNotificationQuiteHoursActivity.class));
                    }
                });
            }

            @Override
            public void onSuccessOnUiThread(Object o) {
                handleNeedNotify((Boolean) o);
            }
        });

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
        title.setText(R.string.rce_setting_notification);
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // The row is enabled before the SDK answers, and revertSwitch disables it again if the
        // call fails.
        if (isChecked) {
            quietHoursItem.setEnabled(true);
            RongIM.getInstance().removeNotificationQuietHours(new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    // A null start with length 0 is what this code stores for "no quiet hours".
                    SettingTask.getInstance().updateNotificationQuiteHours(null, 0);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    // Restores the switch to its state before the tap.
                    revertSwitch(buttonView, !isChecked);
                }
            });
        } else {
            quietHoursItem.setEnabled(false);
            // Turning notifications off sets a quiet period spanning the whole day (1439 minutes)
            RongIM.getInstance().setNotificationQuietHours(getString(R.string.rce_notification_default_time), 1439,
                    new RongIMClient.OperationCallback() {
                        @Override
                        public void onSuccess() {
                            // The stored start and length match exactly what was sent to the SDK.
                            SettingTask.getInstance().updateNotificationQuiteHours(getString(R.string.rce_notification_default_time), 1439);
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            revertSwitch(buttonView, !isChecked);
                        }
                    });
        }
    }

    /**
     * The listener is removed while the switch is reset so the reset does not call
     * onCheckedChanged and start another SDK request; the row's enabled state follows the restored
     * value.
     */
    private void revertSwitch(CompoundButton buttonView, boolean checked) {
        buttonView.setOnCheckedChangeListener(null);
        buttonView.setChecked(checked);
        buttonView.setOnCheckedChangeListener(this);
        quietHoursItem.setEnabled(checked);
    }
}
