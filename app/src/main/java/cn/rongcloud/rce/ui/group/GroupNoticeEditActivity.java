/*
 * Lets the user write or rewrite a group notice and publish it. The launching intent supplies the
 * group id and, when re-editing, the current text, which prefills the editor. A text watcher
 * enables the action-bar publish action only while the text holds non-blank content. Publishing
 * goes through a confirmation dialog, a network check and an asynchronous server call. On success
 * the activity returns RESULT_OK, which the notice page uses to close itself; leaving with text
 * typed asks for confirmation first.
 */
package cn.rongcloud.rce.ui.group;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.utils.Utils;
import cn.rongcloud.rce.ui.widget.GeneralDialog;

/**
 * 编辑群公告页面
 */
public class GroupNoticeEditActivity extends BaseActivity {
    private TextView publishView;
    private EditText noticeEditText;
    private String groupId;
    /**
     * Text to prefill, or null when creating a new notice.
     */
    private String noticeText;

    /**
     * Prefills the editor when text was passed and places the cursor after its last character.
     */
    private void setupEditor() {
        noticeEditText = (EditText) findViewById(R.id.editText_notice);
        if (noticeText != null) {
            noticeEditText.setText(noticeText);
            noticeEditText.setSelection(noticeText.length());
        }
        // The watcher is attached after setText, so the prefilled text does not by itself fire
        // onTextChanged; the publish state first changes on the user's first edit.
        noticeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Blank means nothing is left after trim; for example "   " keeps publish
                // disabled, while " a " enables it.
                if (s == null || s.toString() == null || s.toString().trim().length() == 0) {
                    publishView.setTextColor(getResources().getColor(R.color.rce_group_notice_disable_blue_color));
                    publishView.setEnabled(false);
                } else {
                    publishView.setTextColor(getResources().getColor(R.color.color_primary));
                    publishView.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }



    /**
     * Publishes the editor text as it stands, untrimmed, for groupId. With no network it shows a
     * toast and makes no call.
     */
    private void publishNotice() {
        if (!Utils.isNetWorkAvailable(this)) {
            Toast.makeText(this, R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
        } else {
            GroupTask.getInstance().publishGroupNotice(groupId, null, noticeEditText.getText().toString(), new BooleanResultCallback() {
                @Override
                public void onFalseOnUiThread(RceErrorCode errorCode) {
                    super.onFalseOnUiThread(errorCode);
                    if (RceErrorCode.GROUP_NOTICE_HAS_NO_PERMISSION.equals(errorCode)) { // 没有群公告编辑权限
                        Toast.makeText(GroupNoticeEditActivity.this, getString(R.string.rce_group_notice_has_no_permission), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(GroupNoticeEditActivity.this, getString(R.string.rce_group_notice_publish_fail), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onTrueOnUiThread() {
                    Toast.makeText(GroupNoticeEditActivity.this, getString(R.string.rce_group_notice_publish_success), Toast.LENGTH_SHORT).show();
                    // RESULT_OK tells the calling notice page that the publish succeeded, so it
                    // finishes as well.
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back checks the raw length, so whitespace-only text still asks for
        // confirmation. The action-bar back button below trims first and just leaves in that case.
        if (noticeEditText.getText().length() > 0) {
            GeneralDialog generalDialog = new GeneralDialog(GroupNoticeEditActivity.this, getString(R.string.rce_group_confirm_exit_edit_group_notice),
                    getString(R.string.rce_group_notice_edit_confirm_exit), getString(R.string.rce_group_notice_continue_edit));
            generalDialog.setPositiveClickListener(new GeneralDialog.OnPositiveClickListener() {
                @Override
                public void onPositiveClick() {
                    // Only the positive choice leaves; otherwise the dialog closes and editing
                    // continues.
                    finish();
                }
            });
            generalDialog.show();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_group_notice_edit);
        // Both extras are read before setupEditor, which needs noticeText for the prefill.
        groupId = getIntent().getStringExtra(Const.GROUP_ID);
        noticeText = getIntent().getStringExtra(Const.GROUP_NOTICE);
        setupEditor();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        View viewActionBar = actionBar.setActionBar(R.layout.rce_actionbar_group);
        TextView txtTitle = (TextView) viewActionBar.findViewById(R.id.tv_nav_group_title);
        txtTitle.setText(getString(R.string.rce_group_notice));

        viewActionBar.findViewById(R.id.imgbtn_nav_group_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noticeEditText.getText() == null || noticeEditText.getText().toString() == null || noticeEditText.getText().toString().trim().length() <= 0) {
                    finish();
                } else {
                    GeneralDialog generalDialog = new GeneralDialog(GroupNoticeEditActivity.this, getString(R.string.rce_group_confirm_exit_edit_group_notice),
                            getString(R.string.rce_group_notice_edit_confirm_exit), getString(R.string.rce_group_notice_continue_edit));
                    generalDialog.setPositiveClickListener(new GeneralDialog.OnPositiveClickListener() {
                        @Override
                        public void onPositiveClick() {
                            finish();
                        }
                    });
                    generalDialog.show();
                }

            }
        });

        publishView = (TextView) viewActionBar.findViewById(R.id.tv_right_text);
        publishView.setText(getString(R.string.rce_group_notice_publish));
        // Publish starts disabled; only the text watcher in setupEditor enables it.
        publishView.setTextColor(getResources().getColor(R.color.rce_group_notice_disable_blue_color));
        publishView.setEnabled(false);
        publishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Publishing needs an explicit confirmation; publishNotice runs only from the
                // positive click.
                GeneralDialog generalDialog = new GeneralDialog(GroupNoticeEditActivity.this, getString(R.string.rce_group_notice_publish_confirm), getString(R.string.rce_group_notice_publish));
                generalDialog.setPositiveClickListener(new GeneralDialog.OnPositiveClickListener() {
                    @Override
                    public void onPositiveClick() {
                        publishNotice();
                    }
                });
                generalDialog.show();
            }
        });
    }
}
