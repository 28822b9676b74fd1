/*
 * Forces a new password after first login before the user can go on. The confirm button is enabled
 * only while both inputs are non-empty; on submit the two values must match and be 6 to 16
 * characters long before changePassword is called with the old password taken from the launching
 * intent. A successful change shows a loading dialog and logs in again with the new password, and
 * the login observer callbacks then either close the dialog on failure or open the main screen on
 * connect. Some change errors log out to the login screen, while format and network errors keep
 * the user here to retry.
 */
package cn.rongcloud.rce.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.badge.BadgeHandler;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.LoginStatus;
import cn.rongcloud.rce.ui.RceActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.utils.Utils;
import cn.rongcloud.rce.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.ui.widget.LoadingDialog;
import cn.rongcloud.rce.ui.widget.PromptDialog;

public class FirstLoginResetPwdActivity extends Activity implements AuthTask.LoginStateObserver{
    private final String logTag = getClass().getSimpleName();
    private ClearWriteEditText confirmPwdInput, resetPwdInput;
    private Button confirmButton;
    private LoadingDialog loadingDialog;

    /**
     * Compares view identity, so only the confirm button submits.
     */
    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == confirmButton) {
                submitPasswordChange();
            }
        }
    };

    /**
     * The loading dialog is created here but shown only after the password change succeeds.
     */
    private void initViews() {
        resetPwdInput = (ClearWriteEditText) findViewById(R.id.rce_login_reset_pwd);
        confirmPwdInput = (ClearWriteEditText) findViewById(R.id.rce_login_reset_confirm_pwd);

        confirmButton = (Button) findViewById(R.id.rce_login_reset_pwd_ok);
        setupTextWatchers();
        confirmButton.setOnClickListener(confirmClickListener);
        loadingDialog = LoadingDialog.create(this).setDetailLabel(getString(R.string.rce_logging));
    }

    /**
     * Accepts 6 to 16 characters inclusive; "abc12" has 5 and fails, and null or empty fails.
     */
    private boolean isPasswordValid(String password) {
        return !TextUtils.isEmpty(password) && password.length() >= 6 && password.length() <= 16;

    }

    /**
     * Each watcher tests its own new text plus the other field's current text, so the button is
     * enabled only while both are non-empty.
     */
    private void setupTextWatchers() {
        resetPwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() >= 1 && !TextUtils.isEmpty(confirmPwdInput.getText())) {
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Clearing the new password also empties the confirmation, whose watcher then disables the
        // button.
        resetPwdInput.addTextClearListener(new ClearWriteEditText.OnTextClearListener() {
            @Override
            public void onTextClear(View view) {
                confirmPwdInput.setText("");
            }
        });

        confirmPwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() >= 1 && !TextUtils.isEmpty(resetPwdInput.getText())) {
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * The dialog ignores back and outside taps, so only its positive button closes it.
     */
    private void showErrorPrompt(String message) {
        final PromptDialog dialog = PromptDialog.newInstance(this, message);
        dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
               dialog.dismiss();
            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });
        dialog.disableCancel();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The old password and account come from the extras "login_oldPwd" and "login_account" of the
     * intent that started this screen.
     */
    private void  submitPasswordChange(){
        String oldPwd=getIntent().getStringExtra("login_oldPwd");
        final String account=getIntent().getStringExtra("login_account");
        final String password=resetPwdInput.getText();
        String confirmPassword=confirmPwdInput.getText();

        // Equality is checked before length, so two different short passwords get the mismatch
        // message.
        if (!password.equals(confirmPassword)) {
            Utils.showErrorMessageToast(this, getString(R.string.rce_change_password_not_equal));
            return;
        }

        if (!isPasswordValid(password) || !isPasswordValid(confirmPassword)) {
            Utils.showErrorMessageToast(this, getString(R.string.rce_password_format_error));
            return;
        }

        AuthTask.getInstance().changePassword(password, oldPwd, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                // The login result comes back through the observer callbacks below, which handle
                // the dialog and navigation.
                RceLog.d(logTag, "changePwdSuccess");
                loadingDialog.show();
                AuthTask.getInstance().login(account, password, LoginStatus.LOGIN_STATUS.online);
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode rceErrorCode) {
                super.onFalseOnUiThread(rceErrorCode);
                RceLog.d(logTag, "changePwdFail: " + rceErrorCode);
                // Records in the cache that the first-login reset did not succeed.
                CacheTask.getInstance().setFirstResetPwdSuccess(false);

                // Errors about an old password that no longer matches or is invalid, and any
                // unrecognized error, log out to the login screen; format and network errors leave
                // the user here to try again.
                if (rceErrorCode.equals(RceErrorCode.USER_USERNAME_PASSWORD_NOT_MATCH)
                        || rceErrorCode.equals(RceErrorCode.USER_OLD_PASSWORD_INVALID)) {
                    Utils.showErrorMessageToast(FirstLoginResetPwdActivity.this, getString(R.string.rce_has_changed_password));
                    logoutToLogin();
                } else if (rceErrorCode.equals(RceErrorCode.USER_PASSWORD_FORMAT_ERROR)) {
                    Utils.showErrorMessageToast(FirstLoginResetPwdActivity.this, getString(R.string.rce_password_format_error));
                } else if (rceErrorCode.equals(RceErrorCode.NETWORK_ERROR)) {
                    showErrorPrompt(getString(R.string.rce_group_network_error));
                } else {
                    Utils.showErrorMessageToast(FirstLoginResetPwdActivity.this, getString(R.string.rce_change_password_error_prompt));
                    logoutToLogin();
                }
            }
        });
    }
    /**
     * Resets the badge to 0 and starts LoginActivity with RE_LOGIN set. CLEAR_TASK with NEW_TASK
     * leaves it as the only activity in the task.
     */
    private void logoutToLogin() {
        AuthTask.getInstance().logout(null);
        BadgeHandler.getInstance().updateBadgeCount(0);
        Intent intent = new Intent();
        intent.putExtra(Const.RE_LOGIN, true);
        intent.setClass(this,LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_login_reset_pwd);
        // Registered before any submit can start a login and removed in onDestroy, so the login
        // callbacks reach only a live screen.
        AuthTask.getInstance().addLoginStateObserver(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        RceLog.d(logTag, "onDestroy");
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        AuthTask.getInstance().removeLoginStateObserver(this);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the first back press so the screen cannot be left without changing the
        // password; held-key repeats fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLoginSuccess() {
        RceLog.d(logTag,"onLoginSuccess ");
    }

    @Override
    public void onLoginFailure(RceErrorCode rceErrorCode, LoginInfo loginInfo) {
        RceLog.d(logTag,"onLoginFailure "+rceErrorCode);
        // Closes the loading dialog and keeps the user on this screen.
        loadingDialog.dismiss();
    }

    @Override
    public void onReLogin(ITask.ReLoginType reLoginType) {
        RceLog.d(logTag,"onReLogin ");
    }

    @Override
    public void onInactive() {
        RceLog.d(logTag,"onInactive ");
        // Closes the loading dialog without leaving the screen.
        loadingDialog.dismiss();
    }

    @Override
    public void onConnectSuccess() {
        RceLog.d(logTag,"onConnectSuccess ");
        // Finishing drops this screen from the back stack; onDestroy then dismisses the loading
        // dialog and removes this observer, so a later connect opens no second main screen.
        startActivity(new Intent(this, RceActivity.class));
        finish();
    }
}
