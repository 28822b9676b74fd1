/*
 * Shows a portrait taken from the intent. The send button opens a private conversation with the
 * file-transfer robot id from FeatureConfigManager, titled with the file transfer string, and then
 * closes this screen. The custom action bar's back button also just finishes the activity.
 */
package cn.rongcloud.rce.ui.contact;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.utils.Const;

import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Conversation;

public class FileHelperDetailActivity extends BaseActivity {

    private AsyncImageView avatarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_helper);
        avatarView = (AsyncImageView) findViewById(R.id.img_portrait);
        String portrait = getIntent().getStringExtra(Const.PORTRAIT);
        avatarView.setAvatar(Uri.parse(portrait));
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String targetId = FeatureConfigManager.getInstance().getFileTransferRobotId();
                String title = getString(R.string.rce_file_transfer);
                IMTask.IMKitApi.startConversation(FileHelperDetailActivity.this, Conversation.ConversationType.PRIVATE, targetId, title);
                // Finishing right after starting the conversation keeps this screen out of the
                // back stack.
                finish();
            }
        });

    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // setActionBar returns the inflated custom bar, whose back button is wired by hand here.
        View view = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        view.findViewById(R.id.imgbtn_custom_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
