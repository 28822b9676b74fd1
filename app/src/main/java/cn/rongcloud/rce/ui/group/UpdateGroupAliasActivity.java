/*
 * Edits an alias within one group, identified by the TARGET_ID extra and prefilled from the
 * GROUP_ALIAS extra. The save option compares the trimmed input with the starting alias. An empty
 * input clears the alias on the server; any other change uploads the new text. Either server call
 * on success returns RESULT_OK with the resulting alias in GROUP_ALIAS and closes, while a failure
 * shows a network toast and keeps the screen open.
 */
package cn.rongcloud.rce.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.ClearWriteEditText;

public class UpdateGroupAliasActivity extends BaseActivity {
    private String targetId;
    private ClearWriteEditText aliasInput;
    private TextView saveButton;
    private String userName;
    private String originalAlias;

    private void clearAlias() {
        GroupTask.getInstance().clearGroupAlias(targetId, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                Intent toShow = new Intent();
                // A cleared alias comes back to the caller as an empty string in GROUP_ALIAS.
                toShow.putExtra(Const.GROUP_ALIAS,"");
                setResult(RESULT_OK, toShow);
                finish();
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                super.onFalseOnUiThread(errorCode);
                Toast.makeText(UpdateGroupAliasActivity.this,
                        UpdateGroupAliasActivity.this.getString(R.string.rce_group_network_error),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the alias and then the group id to updateGroupAliasToServer; the result intent is set
     * only after the server confirms.
     */
    private void saveAlias(final String alias) {
        GroupTask.getInstance().updateGroupAliasToServer(alias, targetId, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                Intent toShow = new Intent();
                // alias is the trimmed text from the save click, so the caller receives exactly
                // what the server was sent.
                toShow.putExtra(Const.GROUP_ALIAS,alias);
                setResult(RESULT_OK, toShow);
                finish();
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                super.onFalseOnUiThread(errorCode);
                Toast.makeText(UpdateGroupAliasActivity.this,
                        UpdateGroupAliasActivity.this.getString(R.string.rce_group_network_error),
                        Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_update_group_alias);

        originalAlias = getIntent().getStringExtra(Const.GROUP_ALIAS);
        targetId = getIntent().getStringExtra(Const.TARGET_ID);
        userName = getIntent().getStringExtra(Const.USER_NAME);
        aliasInput = (ClearWriteEditText) findViewById(R.id.updateGroupAlias);
        // A null or empty alias both start the input empty.
        if (!TextUtils.isEmpty(originalAlias)) {
          aliasInput.setText(originalAlias);
        } else {
            aliasInput.setText("");
        }
        aliasInput.setClearButtonVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        View v = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        ImageButton backBtn = (ImageButton) v.findViewById(R.id.imgbtn_custom_nav_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)v.findViewById(R.id.tv_custom_nav_title)).setText(R.string.rce_my_group_alias);
        saveButton = (TextView)v.findViewById(R.id.tv_custom_nav_option);
        saveButton.setText(R.string.rce_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String alias = aliasInput.getText().trim();
                // Unchanged text closes without setting a result, so the caller gets
                // RESULT_CANCELED. When the screen opened with no alias the original is null, so
                // an empty input does not match it and clearAlias still runs.
                if (alias.equals(originalAlias)) {
                    finish();
                } else {
                    if (TextUtils.isEmpty(alias)) {
                        clearAlias();
                    } else {
                        saveAlias(alias);
                    }
                }
            }
        });

    }
}
