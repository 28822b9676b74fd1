/*
 * Routes each tap on the settings screen: three rows open their own screens, and the logout button
 * ends the session and returns to login. onCreate registers this activity as the one click
 * listener for all four views, and onClick tells them apart by view id.
 */
package cn.rongcloud.rce.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.badge.BadgeHandler;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.login.LoginActivity;
import cn.rongcloud.rce.ui.utils.Const;

/**
 * The settings list of the "me" tab: notification, language, version history, and log out.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_setting);
        findViewById(R.id.liv_setting_notification).setOnClickListener(this);
        findViewById(R.id.liv_setting_language).setOnClickListener(this);
        findViewById(R.id.liv_setting_version).setOnClickListener(this);
        findViewById(R.id.btn_setting_logout).setOnClickListener(this);
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_me_setting);
    }

    /**
     * A click from any other view falls through every branch and does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.liv_setting_notification) {
            startActivity(new Intent(this, SetNotificationActivity.class));
        } else if (v.getId() == R.id.liv_setting_language) {
            startActivity(new Intent(this, SetLanguageActivity.class));
        } else if (v.getId() == R.id.liv_setting_version) {
            startActivity(new Intent(this, HistoryVersionInfoActivity.class));
        } else if (v.getId() == R.id.btn_setting_logout) {
            AuthTask.getInstance().logout(null);
            // Sets the badge count to zero so no count from the logged-out session stays shown.
            BadgeHandler.getInstance().updateBadgeCount(0);
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra(Const.RE_LOGIN, true);
            // CLEAR_TASK together with NEW_TASK empties the task before login starts, so Back from
            // the login screen cannot return here or to any earlier screen; RE_LOGIN is passed as
            // true for LoginActivity to read.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }
}
