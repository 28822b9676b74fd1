/*
 * Runs the sign-in screen: it fills the account field from the cache, enables the login button
 * only while both account and password hold text, and on a button tap or an Enter key release
 * hands the typed credentials to the shared AuthTask singleton. The outcome comes back through the
 * LoginStateObserver callbacks this activity registers in onCreate. A connect success opens
 * RceActivity and closes this screen. A failure dismisses the loading dialog and shows a toast or
 * a password-error dialog chosen by error code. The observer is removed again when the activity
 * finishes or is destroyed.
 */
package cn.rongcloud.rce.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.LoginStatus;
import cn.rongcloud.rce.provider.ProviderConfig;
import cn.rongcloud.rce.ui.RceActivity;
import cn.rongcloud.rce.ui.register.RegisterActivity;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.utils.Utils;
import cn.rongcloud.rce.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.ui.widget.LoadingDialog;
import cn.rongcloud.rce.ui.widget.PwdErrorDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 登录
 */
public class LoginActivity extends FragmentActivity implements AuthTask.LoginStateObserver {
    private ClearWriteEditText accountEdit;
    private ClearWriteEditText pwdEdit;
    private Button loginButton;
    private TextView registerText;
    private TextView forgetPwdText;
    private LoadingDialog loadingDialog;

    /**
     * These hold the last values sent to AuthTask, and account also carries the cached account
     * into the field in onCreate. Both start as empty strings, so setText in onCreate gets a
     * non-null value when nothing is cached.
     */
    private String account = "";
    private String password = "";

    private final String logTag = getClass().getSimpleName();

    /**
     * Keeps the login button enabled only while both fields are non-empty. Each watcher checks its
     * own new text and the other field's current text, so either field becoming empty disables the
     * button. This must run after onCreate has found the views.
     */
    private void initTextWatchers() {
        this.accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing the first character into the account field while the password already
                // holds text enables the button, and deleting it back to zero length disables it
                // again.
                if (s.length() >= 1 && !TextUtils.isEmpty(pwdEdit.getText())) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Clearing the account through the widget's clear control also empties the password. That
        // fires the password watcher with zero length, which disables the login button.
        this.accountEdit.addTextClearListener(new ClearWriteEditText.OnTextClearListener() {
            @Override
            public void onTextClear(View v) {
                pwdEdit.setText("");
            }
        });

        this.pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() >= 1 && !TextUtils.isEmpty(accountEdit.getText())) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Shows the loading dialog, copies the current field text and starts the login. The dialog
     * stays up until an observer callback dismisses it or the activity is destroyed. The status is
     * passed straight to AuthTask, and both callers here pass online.
     */
    private void login(LoginStatus.LOGIN_STATUS status) {
        loadingDialog.show();
        this.account = this.accountEdit.getText();
        this.password = this.pwdEdit.getText();
        RceLog.d(logTag, "login account " + account);
        // A formatter is built on each call, and the timestamp only marks the start of the attempt
        // in the log, to pair with the end time that onConnectSuccess logs.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        RceLog.d(logTag, "login: ========================= 开始登陆：" + time);
        AuthTask.getInstance().login(this.account, this.password, status);
    }

    /**
     * Builds a one-off PwdErrorDialog whose left-button label and title come from the caller, and
     * whose positive button opens ResetPasswordActivity. The def flag picks what the negative
     * button does: true only dismisses the dialog, as used for a locked account, while false
     * clears the password and toggles the soft keyboard so the user can retype, as used for a
     * password mismatch.
     */
    private void showPwdErrorDialog(String bt_left_textView, String title, final boolean def) {
        final PwdErrorDialog dialog = new PwdErrorDialog(this);
        dialog.setTitle(title);
        dialog.setLeftTip(bt_left_textView);
        dialog.setButtonClickedListener(new PwdErrorDialog.OnButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                startActivity(intent);
            }

            @Override
            public void onNegativeButtonClicked() {
                if (def) {
                    dialog.dismiss();
                } else {
                    pwdEdit.setText("");
                    toggleSoftInput();
                }
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void toggleSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, 2);
    }

    /**
     * Handles only the release of the Enter key. It starts a login when both fields are non-empty
     * and consumes the event either way by returning true. Enter presses (ACTION_DOWN) and all
     * other keys go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {

            if (!TextUtils.isEmpty(accountEdit.getText()) && !TextUtils.isEmpty(pwdEdit.getText())) {
                login(LoginStatus.LOGIN_STATUS.online);
            }

        } else {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    /**
     * Login counts as finished here rather than in onLoginSuccess. RceActivity is started and this
     * activity finishes, after which onDestroy dismisses the loading dialog and removes the
     * observer.
     */
    @Override
    public void onConnectSuccess() {
        RceLog.d(logTag, "onConnectSuccess");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        RceLog.d(logTag, "onConnectSuccess: ======================登陆逻辑回调成功=结束时间：" + time);
        Intent intent = new Intent(LoginActivity.this, RceActivity.class);
        startActivity(intent);
        LoginActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RceLog.d(logTag, "onCreate");
        setContentView(R.layout.rce_activity_login);
        this.loginButton = (Button) this.findViewById(R.id.loginButton);
        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(LoginStatus.LOGIN_STATUS.online);
            }
        });
        this.accountEdit = (ClearWriteEditText) this.findViewById(R.id.loginAccount);
        this.pwdEdit = (ClearWriteEditText) this.findViewById(R.id.loginPwd);
        // A relogin intent first runs the cache and observer clearing calls on the two task
        // singletons, and only then does this activity register itself below.
        Intent intent = getIntent();
        if (intent.getBooleanExtra(Const.RE_LOGIN, false)) {
            CacheTask.getInstance().clearAllCache();
            AuthTask.getInstance().clearLoginStateObserver();
        }
        // Must register LoginStateObserver
        // in order to get notified of login fail event
        AuthTask.getInstance().addLoginStateObserver(this);
        // A cached account prefills the field, and without one the account stays empty. The text
        // is set before initTextWatchers runs, so the prefill fires no watcher and the button
        // state only changes on a later edit.
        if (!TextUtils.isEmpty(CacheTask.getInstance().getAccount())) {
            this.account = CacheTask.getInstance().getAccount();
        }
        this.accountEdit.setText(this.account);
        this.initTextWatchers();


        forgetPwdText = (TextView) findViewById(R.id.tv_forget_password);
        forgetPwdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                startActivity(intent);
            }
        });

        registerText = (TextView) findViewById(R.id.tv_register_newuser);
        // When the registration feature is off, the register link is hidden and the
        // forget-password link gets new layout params that center it in its RelativeLayout parent;
        // -1 is RelativeLayout.TRUE. These params replace the link's existing layout params.
        if (!FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_REGISTRATION)) {
            registerText.setVisibility(View.GONE);

            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            forgetPwdText.setLayoutParams(layoutParam);

        } else {
            registerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                    startActivity(intent);
                }
            });
        }

        // The dialog is created once per activity and reused by every login() call.
        loadingDialog = LoadingDialog.create(this)
                .setDetailLabel(getString(R.string.rce_logging));
    }

    @Override
    protected void onDestroy() {
        RceLog.d(logTag, "onDestroy");
        super.onDestroy();
        // This pairs with addLoginStateObserver in onCreate; onPause may already have removed the
        // observer if the activity was finishing.
        AuthTask.getInstance().removeLoginStateObserver(this);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Called for an inactive account: shows the user-disabled reminder text from ProviderConfig
     * and ends the loading state.
     */
    @Override
    public void onInactive() {
        Utils.showErrorMessageToast(this, ProviderConfig.getReminderMessage(RceErrorCode.USER_DISABLED, LoginActivity.this));
        loadingDialog.dismiss();
    }

    @Override
    public void onLoginFailure(RceErrorCode errorCode, LoginInfo loginInfo) {
        RceLog.d(logTag, "onLoginFailure : " + errorCode);
        loadingDialog.dismiss();
        // Feedback is chosen by error code, after the loading dialog is gone. Both not-found codes
        // share one toast. The lock and password-mismatch codes show feedback only when loginInfo
        // is non-null. Any other code falls back to ProviderConfig's reminder text.
        if (errorCode.equals(RceErrorCode.USER_NOT_FOUND) || errorCode.equals(RceErrorCode.STAFF_NOT_FOUND)) {
            Utils.showErrorMessageToast(this, getString(R.string.rce_account_input_again));
        } else if (errorCode.equals(RceErrorCode.USER_ACCOUNT_LOCKED)) {

            if (loginInfo != null) {
                // The unlock value is integer-divided by 60000 before it goes into the message, so
                // 150000 becomes 2 and any partial minute is dropped.
                long time = loginInfo.getUnlockExpiredTime() / 1000 / 60;
                showPwdErrorDialog(getString(R.string.rce_pwd_know), getString(R.string.rce_pwd_errors) + time + getString(R.string.rce_pwd_unlock_time), true);
            }
        } else if (errorCode.equals(RceErrorCode.USER_USERNAME_PASSWORD_NOT_MATCH)) {

            if (loginInfo != null) {
                long remaining_tries = loginInfo.getRetryCount();
                // A remaining count of 2 or 3 uses the plural retry text, exactly 1 uses the
                // singular text, and 4 shows only a generic account-error toast. Any other count,
                // including 0, shows nothing. For example, a count of 3 puts 3 into the lock
                // warning in a dialog whose negative button clears the password.
                if (remaining_tries < 4 && remaining_tries > 1) {
                    showPwdErrorDialog(getString(R.string.rce_pwd_input_again), getString(R.string.rce_pwd_locked) + remaining_tries + getString(R.string.rce_pwd_retry_time), false);
                } else if (remaining_tries == 1) {
                    showPwdErrorDialog(getString(R.string.rce_pwd_input_again), getString(R.string.rce_pwd_locked) + remaining_tries + getString(R.string.rce_pwd_1_retry_time), false);
                } else if (remaining_tries == 4) {
                    Utils.showErrorMessageToast(this, getString(R.string.rce_pwd_account_error));
                }
            }
        } else {
            Utils.showErrorMessageToast(this, ProviderConfig.getReminderMessage(errorCode, LoginActivity.this));
        }
    }

    /**
     * Only logs here; navigation waits for onConnectSuccess.
     */
    @Override
    public void onLoginSuccess() {
        RceLog.d(logTag, "onLoginSuccess");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The observer stays registered while another screen, such as password reset, covers this
        // one. It is removed when the activity is finishing or destroyed.
        if (isFinishing()) {
            AuthTask.getInstance().removeLoginStateObserver(this);
        }
    }

    @Override
    public void onReLogin(ITask.ReLoginType type) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for the soft keyboard to stay hidden whenever the window comes to the front,
        // including on return from the reset-password or register screens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * A released touch that no view consumes hides the keyboard when some view has focus, and the
     * method returns whether hideSoftInputFromWindow reported hiding it. All other cases fall back
     * to the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.getCurrentFocus() != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                InputMethodManager manager =
                        (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                return manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                        0);
            }
            return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
