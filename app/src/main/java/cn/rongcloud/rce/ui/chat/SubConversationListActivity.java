/*
 * Shows IMKit's SubConversationListFragment, backed by SubConversationAdapter, inside
 * rong_content. The action bar title is taken from the "type" query parameter of the launching
 * intent's data URI.
 */
package cn.rongcloud.rce.ui.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.BaseActivity;

import io.rong.imkit.RongContext;
import io.rong.imkit.fragment.SubConversationListFragment;

public class SubConversationListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rong);
        SubConversationListFragment fragment = new SubConversationListFragment();
        // The adapter receives the RongContext instance, rather than this activity, as its
        // context.
        fragment.setAdapter(new SubConversationAdapter(RongContext.getInstance()));
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.rong_content, fragment);
        transaction.commit();
    }


    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionVisible(View.GONE);
        Intent intent = this.getIntent();
        Uri uri = intent.getData();
        // Without a data URI, the title stays whatever super.onCreateActionBar set. When a URI is
        // present, "?type=group" picks the group title, while a missing or unknown type such as
        // "?type=customer" uses the default sub-list title.
        if (uri != null) {
            String subconTitle = uri.getQueryParameter("type");
            if ("group".equals(subconTitle)) {
                actionBar.setTitle(R.string.de_actionbar_sub_group);
            } else if ("private".equals(subconTitle)) {
                actionBar.setTitle(R.string.de_actionbar_sub_private);
            } else if ("discussion".equals(subconTitle)) {
                actionBar.setTitle(R.string.de_actionbar_sub_discussion);
            } else if ("system".equals(subconTitle)) {
                actionBar.setTitle(R.string.de_actionbar_sub_system);
            } else {
                actionBar.setTitle(R.string.de_actionbar_sub_defult);
            }
        }
    }
}
