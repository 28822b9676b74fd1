/*
 * Lets the user edit the alias shown for one staff member and returns it to the caller. onCreate
 * reads the current alias, user ID and user name from the launching Intent, then pre-fills the
 * field with the alias, or with the name when the alias is empty. The Save action in the action
 * bar checks the input and calls updateAlias, which sends it through UserTask. Only a successful
 * update sets RESULT_OK with the new alias under Const.ALIAS. Every other way out (back arrow,
 * system back, unchanged text) finishes without setting a result.
 */
package cn.rongcloud.rce.ui.setting;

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
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.ClearWriteEditText;

public class SetAliasActivity extends BaseActivity {
    private ClearWriteEditText aliasEditText;
    private String alias;
    private String userId;
    private String userName;

    /**
     * Runs asynchronously, and both callbacks arrive on the UI thread. On failure the screen stays
     * open so the user can retry, because only the success branch calls finish.
     */
    private void updateAlias(final String newAlias) {
        UserTask.getInstance().updateStaffAlias(userId, newAlias, new BooleanResultCallback() {
            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                super.onFalseOnUiThread(errorCode);
                Toast.makeText(SetAliasActivity.this, getString(R.string.rce_network_error),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTrueOnUiThread() {
                Intent data = new Intent();
                data.putExtra(Const.ALIAS, newAlias);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_alias);
        alias = getIntent().getStringExtra(Const.USER_ALIAS);
        userId = getIntent().getStringExtra(Const.USER_ID);
        userName = getIntent().getStringExtra(Const.USER_NAME);
        aliasEditText = (ClearWriteEditText) findViewById(R.id.setAlias);
        if (!TextUtils.isEmpty(alias)) {
            aliasEditText.setText(alias);
        } else if (!TextUtils.isEmpty(userName)) {
            aliasEditText.setText(userName);
        }
        aliasEditText.setClearButtonVisibility(TextView.VISIBLE);

    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        View actionBarView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);

        ImageButton backImageButton = (ImageButton) actionBarView
                .findViewById(R.id.imgbtn_custom_nav_back);
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTextView = (TextView) actionBarView
                .findViewById(R.id.tv_custom_nav_title);
        titleTextView.setText(R.string.rce_alias);

        TextView optionTextView = (TextView) actionBarView
                .findViewById(R.id.tv_custom_nav_option);
        optionTextView.setText(R.string.rce_save);
        optionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The untrimmed text is what gets compared and sent, and trimming is used only for
                // the emptiness check: "  " is rejected, but " Li " is saved with its spaces.
                final String newAlias = aliasEditText.getText();
                if (TextUtils.isEmpty(aliasEditText.getText().toString().trim())) {
                    Toast.makeText(SetAliasActivity.this, getString(R.string.rce_alias_is_null),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The comparison is against the alias from the Intent, not the pre-filled text. If
                // the alias was empty and the field was pre-filled with the user name, saving it
                // unchanged still sends the name as a new alias.
                if (newAlias.equals(alias)) {
                    finish();
                    return;
                }
                updateAlias(newAlias);
            }
        });
    }
}
