/*
 * Lets the user edit a group's name and saves it through GroupTask.updateGroupName. The old name
 * arrives in the Const.GROUP_NAME extra and fills the field. A text watcher makes the save option
 * clickable only while the trimmed text is non-empty. Going back, by the bar button or the system
 * key, asks whether to save when the text differs from the old name. Saving goes through
 * updateGroupName2, which returns the new name with RESULT_OK on success and just finishes on
 * failure.
 */
package cn.rongcloud.rce.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import cn.rongcloud.rce.ui.utils.Utils;
import cn.rongcloud.rce.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.ui.widget.PromptDialog;

import io.rong.imkit.emoticon.AndroidEmoji;

public class ChangeGroupNameActivity extends BaseActivity {
  private ClearWriteEditText editText;
  private TextView saveButton;

  private String oldName;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.rce_activity_change_group_name);

    editText = (ClearWriteEditText) findViewById(R.id.changeGroupName);
    oldName = getIntent().getStringExtra(Const.GROUP_NAME);

    // The text is set before the watcher is attached below, so filling in the old name does not
    // run onTextChanged.
    if (!TextUtils.isEmpty(oldName)) {
      editText.setText(oldName);
    }

    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        String editable = s.toString().trim();

        // Trimmed length decides, so text of only spaces disables the save option just like empty
        // text.
        if (editable.length() >= 1) {
          saveButton.setTextColor(getResources().getColor(R.color.color_primary));
          saveButton.setClickable(true);
        } else {
          saveButton.setTextColor(getResources().getColor(R.color.color_gray_text));
          saveButton.setClickable(false);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
  }

  @Override
  public void onCreateActionBar(ActionBar actionBar) {
    View barView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
    ImageButton backButton = (ImageButton) barView.findViewById(R.id.imgbtn_custom_nav_back);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean promptSave = promptSaveIfChanged();
        if (!promptSave) {
          finish();
        }
      }
    });
    TextView title = (TextView) barView.findViewById(R.id.tv_custom_nav_title);
    title.setText(R.string.rce_group_name);

    saveButton = (TextView) barView.findViewById(R.id.tv_custom_nav_option);
    saveButton.setText(R.string.rce_save);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Drops rapid repeat taps so one save does not start several update requests.
        if (Utils.isFastDoubleClick()) {
          return;
        }
        String newName = editText.getText().trim();
        // Emoji conversion happens before the length check, so the check counts the characters of
        // the converted string.
        newName = AndroidEmoji.ensure(newName).toString();
        // Only one-character names are rejected: "a" shows the toast, "ab" goes on. An empty name
        // is not stopped here.
        if (!TextUtils.isEmpty(newName) && newName.length() < 2) {
          Toast.makeText(ChangeGroupNameActivity.this, R.string.rce_group_name_length_error, Toast.LENGTH_SHORT).show();
          return;
        }
        // An unchanged name closes the screen without a request and without setting a result.
        if (newName.equals(oldName)) {
          finish();
          return;
        }
        updateGroupName2(newName);
      }
    });
  }

  @Override
  public void onBackPressed() {
    boolean promptSave = promptSaveIfChanged();
    if (!promptSave) {
      super.onBackPressed();
    }
  }

  /**
   * Returns true when the dialog was shown, so callers must not finish; the dialog's buttons then
   * save or finish. The raw text is compared untrimmed, so "abc " against an old name "abc" still
   * prompts.
   */
  private boolean promptSaveIfChanged() {
    boolean promptSave = false;

    final String newName = editText.getText();
    if (!TextUtils.isEmpty(newName) && !newName.equals(oldName)) {
      PromptDialog dialog = PromptDialog.newInstance(this,
              "",
              getString(R.string.rce_prompt_save));
      dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
        @Override
        public void onPositiveButtonClicked() {
          // Sends the text as typed, without the trim, emoji conversion and length check of the
          // save option.
          updateGroupName2(newName);
        }

        @Override
        public void onNegativeButtonClicked() {
          finish();
        }
      });
      dialog.show();

      promptSave = true;
    }

    return promptSave;
  }

  private void updateGroupName2(final String newName) {
    // The group id comes from the Const.TARGET_ID extra.
    String groupId = getIntent().getStringExtra(Const.TARGET_ID);
    GroupTask.getInstance().updateGroupName(groupId, newName, new BooleanResultCallback() {
      @Override
      public void onFalseOnUiThread(RceErrorCode errorCode) {
        super.onFalseOnUiThread(errorCode);
        // A failed update closes the screen without setResult, so the caller gets Android's
        // default RESULT_CANCELED.
        finish();
      }

      @Override
      public void onTrueOnUiThread() {
        Intent intent = new Intent();
        intent.putExtra(Const.GROUP_NAME, newName);
        setResult(Activity.RESULT_OK, intent);
        finish();
      }
    });
  }
}
