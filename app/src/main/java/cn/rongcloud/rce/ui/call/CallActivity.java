/*
 * Shows the call screen: onCreate puts a CallLogsFragment into the content area and marks the
 * first tab indicator as selected. A click on the create tab opens the contact picker for a
 * conference call. The picker is capped at CallConst.CONFERENCE_MAX_PERSON members.
 */
package cn.rongcloud.rce.ui.call;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.call.conference.ConferenceCallSelectContactActivity;
import cn.rongcloud.rce.ui.group.SelectConfig;
import cn.rongcloud.rce.ui.utils.Const;

public class CallActivity extends BaseActivity {

    private ViewGroup indicator;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_call);

        // The view is cast to LinearLayout but kept as a ViewGroup, because only getChildAt is
        // needed later.
        this.indicator = (LinearLayout) findViewById(R.id.ll_tab_indicator);
        CallLogsFragment fragment = new CallLogsFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transation = fm.beginTransaction();
        transation.add(R.id.callLog_content, fragment);
        // commitAllowingStateLoss does not throw if the activity state has already been saved, but
        // the added fragment may then be lost on restore.
        transation.commitAllowingStateLoss();
        // The layout must have at least one child in the indicator, or getChildAt(0) returns null.
        indicator.getChildAt(0).setSelected(true);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.rce_call);
        actionBar.setSubTitle(getString(R.string.rce_conference_phone_number));
    }

    /**
     * 点击发起会议电话，进入选择联系人页面
     *
     * @param view
     */
    public void onTabIndicatorItemClick(View view) {
        // Only the create tab is handled here, and clicks on any other view id do nothing.
        switch (view.getId()) {
            case R.id.tiiv_call_create:
                Intent intent = new Intent(this, ConferenceCallSelectContactActivity.class);
                intent.putExtra(Const.FROM_WHERE, Const.FROM_CALL_LOG);
                SelectConfig config = new SelectConfig();
                // The picker gets a SelectConfig capped at 16 people and is told it was opened
                // from the call log.
                config.setMaxCount(CallConst.CONFERENCE_MAX_PERSON);
                intent.putExtra("selectConfig", config);
                startActivity(intent);
                break;
        }
    }
}
