/*
 * Shows per-contact settings for one user: the alias, a starred-contact switch and add/delete
 * friend actions, all keyed by the user ID from the launching Intent. onCreate wires the alias row
 * to SetAliasActivity and registers the star switch listener, then calls setupFriendActions and
 * loadStarContactState, whose server answers arrive later on the UI thread. The alias returned by
 * SetAliasActivity is kept in the alias field. When the user leaves by back or the back arrow,
 * saveResult packs that alias into the result, plus a flag when the star state differs from what
 * was loaded. skipMarkListener is shared between the switch listener and the server callbacks so
 * that changes the code makes to the switch do not send star requests.
 */
package cn.rongcloud.rce.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.UserTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.IntentRequestCode;
import cn.rongcloud.rce.ui.contact.InviteFriendActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.ListItemSwitchButton;
import cn.rongcloud.rce.ui.widget.ListItemTextView;
import cn.rongcloud.rce.ui.widget.PromptDialog;

public class SetUserProfileActivity extends BaseActivity {
    private String alias;
    private String userId;
    private ListItemSwitchButton markSwitch;
    private ListItemTextView addFriendItem;
    private Button deleteFriendButton;
    /**
     * When true, a switch change is treated as a user action and sent to the server, so code that
     * flips the switch itself sets it false first. The listener resets it to true after every
     * change it sees.
     */
    private boolean skipMarkListener = true;
    /**
     * Star state as last reported by isStarContact; saveResult compares the switch against it to
     * decide whether to flag a change.
     */
    private boolean favContact;

    private void setupFriendActions() {
        addFriendItem = (ListItemTextView) findViewById(R.id.liv_add_friend);
        deleteFriendButton = (Button) findViewById(R.id.btn_delete_friend);
        // With the friend feature off, both controls are hidden, and neither the friend query nor
        // the click handlers are set up.
        if (!FeatureConfigManager.getInstance().
                getFeature(FeatureConfigManager.ConfigType.CONFIG_FRIEND)) {
            addFriendItem.setVisibility(View.GONE);
            deleteFriendButton.setVisibility(View.GONE);
            return;
        }
        // Both controls keep their layout visibility until this answer arrives. The click
        // listeners below are attached right away, so either control can be tapped before the
        // answer. Only the success callback is overridden here.
        FriendTask.getInstance().isFriend(userId, new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object data) {
                updateFriendButtons((Boolean) data);
            }

            public void updateFriendButtons(Boolean isFriend) {
                if (isFriend) {
                    deleteFriendButton.setVisibility(View.VISIBLE);
                    addFriendItem.setVisibility(View.GONE);
                } else {
                    deleteFriendButton.setVisibility(View.GONE);
                    addFriendItem.setVisibility(View.VISIBLE);
                }
            }
        });

        addFriendItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInviteFriend();
            }
        });

        deleteFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteFriend();
            }
        });
    }

    /**
     * Called only from the switch listener, after the switch already shows the new state, so
     * success needs no UI work. On failure the switch is set back with skipMarkListener cleared,
     * so the revert sends no second request. For example, a failed addStarContact sets the switch
     * to false; the listener skips the call and restores the flag to true.
     */
    private void updateStarContact(boolean isFavContact) {
        if (isFavContact) {
            UserTask.getInstance().addStarContact(userId, new BooleanResultCallback() {

                @Override
                public void onTrueOnUiThread() {

                }

                @Override
                public void onFalseOnUiThread(RceErrorCode errorCode) {
                    skipMarkListener = false;
                    markSwitch.setChecked(false);
                }

            });
        } else {
            UserTask.getInstance().deleteStarContact(userId, new BooleanResultCallback() {

                @Override
                public void onTrueOnUiThread() {

                }

                @Override
                public void onFalseOnUiThread(RceErrorCode errorCode) {
                    skipMarkListener = false;
                    markSwitch.setChecked(true);
                }

            });
        }
    }

    private void openInviteFriend() {
        Intent intent = new Intent(SetUserProfileActivity.this, InviteFriendActivity.class);
        intent.putExtra(Const.USER_ID, userId);
        startActivity(intent);
    }

    private void confirmDeleteFriend() {
        PromptDialog promptDialog = PromptDialog.newInstance(this, null,
                getString(R.string.rce_tip_delete_friend), getString(R.string.rce_button_delete))
                .setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        // The delete is sent only after the user confirms; the negative button
                        // does nothing here.
                        deleteFriend2();
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                    }
                });
        promptDialog.show();
    }

    private void deleteFriend2() {
        FriendTask.getInstance().deleteFriend(userId, new BooleanResultCallback() {
            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                RceLog.d(TAG, "delete friend failed " + errorCode);
                Toast.makeText(SetUserProfileActivity.this,
                        getString(R.string.rce_operation_failed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTrueOnUiThread() {
                Toast.makeText(SetUserProfileActivity.this,
                        getString(R.string.rce_delete_friend_success), Toast.LENGTH_SHORT).show();
                // Finishes without calling saveResult, so this path returns no alias or star flag.
                finish();
            }
        });
    }

    private void loadStarContactState() {
        // The switch cannot be toggled until the server answers, so no star request can be sent
        // before the initial state is known. Both callbacks make it clickable again.
        markSwitch.setClickable(false);
        UserTask.getInstance().isStarContact(userId, new BooleanResultCallback() {

            @Override
            public void onTrueOnUiThread() {
                favContact = true;
                // Cleared before checking the switch so that a change event from this update made
                // by the code does not call addStarContact.
                skipMarkListener = false;
                markSwitch.setCheckedImmediately(true);
                markSwitch.setClickable(true);
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                favContact = false;
                markSwitch.setCheckedImmediately(false);
                markSwitch.setClickable(true);
            }

        });
    }

    private void saveResult() {
        Intent data = new Intent();
        data.putExtra(Const.ALIAS, alias);
        // Example: favContact was loaded as false, the user turned the switch on, and isChecked is
        // true; the values differ, so FAV_CONTACT_CHANGED is added. Turning it on and off again
        // leaves them equal and adds no flag. The alias is always included, even when unchanged.
        boolean isFavContact = markSwitch.isChecked();
        if (favContact != isFavContact) {
            data.putExtra(Const.FAV_CONTACT_CHANGED, true);
        }
        setResult(RESULT_OK, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled here. SetAliasActivity returns that only after a
        // successful update, so its other exits leave alias untouched. Results that are not OK go
        // to the superclass.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // SET_STAFF_ALIAS is the request code used when opening SetAliasActivity.
                case IntentRequestCode.SET_STAFF_ALIAS:
                    String newAlias = data.getStringExtra(Const.ALIAS);
                    if (!newAlias.equals(alias)) {
                        alias = newAlias;
                    }
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        saveResult();
        // saveResult must run before super, because the default back handling finishes the
        // activity and a result set afterwards would not reach the caller.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_set_user_profile);
        alias = getIntent().getStringExtra(Const.USER_ALIAS);
        userId = getIntent().getStringExtra(Const.USER_ID);
        findViewById(R.id.liv_alias_name).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SetUserProfileActivity.this, SetAliasActivity.class);
                intent.putExtra(Const.USER_ALIAS, alias);
                intent.putExtra(Const.USER_ID, userId);
                intent.putExtra(Const.USER_NAME, getIntent().getStringExtra(Const.USER_NAME));
                // Must match the SET_STAFF_ALIAS case in onActivityResult.
                startActivityForResult(intent, IntentRequestCode.SET_STAFF_ALIAS);
            }
        });
        markSwitch = (ListItemSwitchButton) findViewById(R.id.lisBtn_mark);
        // Registered before loadStarContactState runs, so the flag logic is in place when that
        // callback changes the switch.
        markSwitch.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (skipMarkListener) {
                    updateStarContact(isChecked);
                }
                skipMarkListener = true;
            }
        });
        setupFriendActions();
        loadStarContactState();

    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        View actionBarView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);

        ImageButton backImageButton = (ImageButton) actionBarView
                .findViewById(R.id.imgbtn_custom_nav_back);
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gives the same result as system back, set before finish so the caller receives
                // it.
                saveResult();
                finish();
            }
        });
        TextView titleTextView = (TextView) actionBarView
                .findViewById(R.id.tv_custom_nav_title);
        titleTextView.setText(R.string.rce_more_setting);
    }
}
