/*
 * Shows the share layout and puts a ShareListFragment into its container, with the title set and
 * the option button hidden.
 */
package cn.rongcloud.rce.share;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.BaseActivity;

/**
 * 接收其他应用分享的链接（ACTION_SEND text/plain），选择会话后发送
 */
public class SharedReceiverActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_share_chat);
        // After a recreation the fragment manager brings the old fragment back, so adding one only
        // on a fresh start avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.rce_share_container, new ShareListFragment()).commit();
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        actionBar.setOptionVisible(android.view.View.GONE);
        actionBar.setTitle(R.string.rce_share_title);
    }
}
