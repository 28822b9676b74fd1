/*
 * Runs a three-step password reset: the user enters a phone number and requests a code, submits
 * the code to get a token, then enters and confirms a new password that is sent with that token.
 * The `state` field decides which layout section is shown and what the action button does.
 * `updateViewsForState` swaps the sections and attaches the matching text listeners.
 * `requestVerifyCode` starts a 60-second `DownTimer`, whose `onTick`/`onFinish` callbacks relabel
 * and gate the get-code link. State, account and token are kept in the instance bundle across
 * recreation, and the timer is stopped in `onDestroy`.
 */
package cn.rongcloud.rce.ui.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.provider.ProviderConfig;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.utils.Utils;
import cn.rongcloud.rce.ui.utils.downtime.DownTimer;
import cn.rongcloud.rce.ui.utils.downtime.DownTimerListener;
import cn.rongcloud.rce.ui.widget.ClearWriteEditText;

import java.util.regex.Pattern;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener, DownTimerListener {

    /**
     * The steps in flow order. The ordinal is what gets saved and restored, so reordering the
     * constants changes what a saved bundle restores to.
     */
    private enum ResetPasswordState {
        RESET_PASSWORD_INIT,
        RESET_PASSWORD_VERIFY_CODE,
        RESET_PASSWORD_CHANGE_PASSWORD;

        /**
         * Scans the constants for a matching ordinal and falls back to `INIT` for anything out of
         * range, e.g. 5 or -1. A bundle without the key yields 0 from `getInt`, which is also
         * `INIT`.
         */
        public static ResetPasswordState fromOrdinal(int value) {
            for (ResetPasswordState item : ResetPasswordState.values()) {
                if (value == item.ordinal()) {
                    return item;
                }
            }
            return RESET_PASSWORD_INIT;
        }
    }

    private ClearWriteEditText account;
    private ClearWriteEditText verifyCode;
    private ClearWriteEditText newPassword;
    private ClearWriteEditText confirmPassword;
    private View underline;
    private View underlineFocus;
    private TextView tvGetVerifyCode;
    private TextView resetToast;
    private Button actionButton;

    /**
     * The account captured when a code is requested. Both the verify and the reset calls reuse it,
     * not the live field text.
     */
    private String registerAccount;
    private String registerVerify;
    /**
     * The token returned by a successful code verification, passed to `resetPassword` as proof of
     * the verified step.
     */
    private String registerToken;
    private DownTimer downTimer;

    private ResetPasswordState state = ResetPasswordState.RESET_PASSWORD_INIT;

    private void bindViews() {
        account = (ClearWriteEditText) findViewById(R.id.account);
        verifyCode = (ClearWriteEditText) findViewById(R.id.verifyCode);
        newPassword = (ClearWriteEditText) findViewById(R.id.newPassword);
        confirmPassword = (ClearWriteEditText) findViewById(R.id.confirmPassword);
        tvGetVerifyCode = (TextView) findViewById(R.id.tv_verifyCode);
        resetToast = (TextView) findViewById(R.id.resetToast);
        actionButton = (Button) findViewById(R.id.actionButton);
        underline = findViewById(R.id.underline);
        underlineFocus = findViewById(R.id.underline_focus);
        // Must run after every `findViewById` above, because it touches `tvGetVerifyCode` and
        // `actionButton`.
        updateViewsForState();
    }

    /**
     * Toggles clickability and uses the primary versus gray text colour to show whether a code can
     * be requested.
     */
    private void setGetCodeEnabled(boolean enabled) {
        tvGetVerifyCode.setClickable(enabled);
        tvGetVerifyCode.setTextColor(enabled ?
                getResources().getColor(R.color.color_primary) :
                getResources().getColor(R.color.color_gray_text));
    }

    public static boolean isValidPhone(String phone) {
        // Eleven digits: a three-digit prefix from the listed ranges, then eight more digits. For
        // example, "13812345678" matches ("138" + 8 digits), while "12012345678" fails at the
        // prefix.
        String telRegex = "^((13[0-9])|(15[0-9])|(18[0-9])|(14[7])|(17[0|3|6|7|8]))\\d{8}$";
        return Pattern.compile(telRegex).matcher(phone).matches();
    }

    private void updateViewsForState() {
        // `INIT` and `VERIFY_CODE` share the phone/code section. In `INIT` the get-code link stays
        // disabled until the account watcher sees a valid number.
        if (state.equals(ResetPasswordState.RESET_PASSWORD_INIT) ||
                state.equals(ResetPasswordState.RESET_PASSWORD_VERIFY_CODE)) {
            findViewById(R.id.ll_verifyCode).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_reset_password).setVisibility(View.GONE);
            addInputListeners();
            if (state.equals(ResetPasswordState.RESET_PASSWORD_INIT)) {
                setGetCodeEnabled(false);
            } else {
                setGetCodeEnabled(true);
            }
        } else {
            // The change-password step hides the code section and starts with the button disabled.
            // `updateResetButton` enables it once both fields reach 6 characters.
            findViewById(R.id.ll_verifyCode).setVisibility(View.GONE);
            findViewById(R.id.ll_reset_password).setVisibility(View.VISIBLE);
            addPasswordListeners();
            actionButton.setText(R.string.rce_OK);
            actionButton.setEnabled(false);
        }
    }

    private boolean isValidPassword(String password) {
        // Accepts lengths 6 to 16 inclusive. A 5-character password fails, 16 passes, 17 fails,
        // and empty or null fails.
        return !(TextUtils.isEmpty(password) || password.length() < 6 || password.length() > 16) ;
    }

    private void addInputListeners() {

        account.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the status prompt once the typed number differs from the one a code was
                // already requested for.
                if (!TextUtils.isEmpty(registerAccount) && !registerAccount.equals(s.toString())) {
                    resetToast.setText(null);
                }
                // The length test short-circuits before the regex runs on most partial input.
                boolean isValid = s.length() == 11 && isValidPhone(s.toString());
                setGetCodeEnabled(isValid);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        verifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only after a code has been requested does typing in the code field enable the
                // button. In `INIT` the button is left as it is.
                if (state.equals(ResetPasswordState.RESET_PASSWORD_VERIFY_CODE)) {
                    if(s.length() > 0) {
                        actionButton.setEnabled(true);
                    } else {
                        actionButton.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        verifyCode.addOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Swaps the plain underline for the highlighted one while the code field has
                // focus.
                underline.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                underlineFocus.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });

    }

    private void addPasswordListeners() {

        newPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateResetButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        confirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateResetButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Checks only the 6-character minimum so the button can be enabled. The 16-character maximum
     * and the equality check are left to `submitAction`, so "abcdef"/"abcdeg" enables the button
     * but fails on submit.
     */
    private void updateResetButton() {
        String pw = newPassword.getText();
        String conPw = confirmPassword.getText();
        if (pw.length() < 6 || conPw.length() < 6) {
            actionButton.setEnabled(false);
        } else {
            actionButton.setEnabled(true);
        }
        // Any edit clears an earlier error text.
        if (resetToast.getVisibility() == View.VISIBLE) {
            resetToast.setText(null);
        }
    }

    private void requestVerifyCode() {
        // Captured here and reused by the later steps, so editing the field afterwards does not
        // change the account being reset.
        registerAccount = account.getText();
        if (TextUtils.isEmpty(registerAccount)) {
            Toast.makeText(this, R.string.rce_account_length_error, Toast.LENGTH_SHORT).show();
        } else {
            if (!Utils.isNetWorkAvailable(ResetPasswordActivity.this)) {
                Toast.makeText(this, R.string.rce_group_network_error, Toast.LENGTH_SHORT).show();
                return;
            }

            // A new 60000 ms countdown starts before the request goes out. This activity receives
            // `onTick`/`onFinish`, which keep the link disabled until the countdown ends.
            downTimer = new DownTimer();
            downTimer.setListener(ResetPasswordActivity.this);
            downTimer.startDown(60 * 1000L);
            AuthTask.getInstance().requestCode(registerAccount, new SimpleResultCallback() {

                // The token from this step is not stored. Only the state moves to `VERIFY_CODE`,
                // and the view is not rebuilt because that step shows the same section.
                public void onCodeRequested(String token) {
                    resetToast.setText(R.string.rce_verify_code_sent_prompt);
                    resetToast.setTextColor(getResources().getColor(R.color.color_primary));
                    state = ResetPasswordState.RESET_PASSWORD_VERIFY_CODE;
                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    super.onFailOnUiThread(errorCode);
                    resetToast.setText(ProviderConfig.getReminderMessage(errorCode, ResetPasswordActivity.this));
                    // For an unknown user the countdown is stopped and the link reset to its send
                    // label. For other errors the countdown keeps running.
                    if (errorCode.equals(RceErrorCode.USER_NOT_FOUND)) {
                        downTimer.stopDown();
                        setGetCodeEnabled(false);
                        tvGetVerifyCode.setText(R.string.rce_send_code);
                    }
                }

                @Override
                public void onSuccessOnUiThread(Object token) {
                    onCodeRequested((String) token);
                }
            });
        }
    }

    private void submitAction() {
        // Dispatches on the step. In `INIT` the button does nothing.
        if (state.equals(ResetPasswordState.RESET_PASSWORD_VERIFY_CODE)) {
            registerVerify = verifyCode.getText();
            AuthTask.getInstance().verifyCode(
                    registerAccount,
                    registerVerify,
                    new SimpleResultCallback() {

                        public void onCodeVerified(String token) {
                            registerToken = token;
                            // The state must change before `updateViewsForState` so that it takes
                            // the password branch and attaches the password listeners.
                            state = ResetPasswordState.RESET_PASSWORD_CHANGE_PASSWORD;
                            updateViewsForState();
                            newPassword.requestFocus();
                            resetToast.setText(null);
                            resetToast.setTextColor(getResources().getColor(R.color.color_remind));
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode errorCode) {
                            super.onFailOnUiThread(errorCode);
                            resetToast.setTextColor(getResources().getColor(R.color.color_remind));
                            resetToast.setText(ProviderConfig.getReminderMessage(errorCode, ResetPasswordActivity.this));
                        }

                        @Override
                        public void onSuccessOnUiThread(Object token) {
                            onCodeVerified((String) token);
                        }
                    }
            );
        } else if (state.equals(ResetPasswordState.RESET_PASSWORD_CHANGE_PASSWORD)) {
            String pwd = newPassword.getText();
            String conPwd = confirmPassword.getText();
            // Both fields must be 6–16 characters before they are compared for equality.
            if (!isValidPassword(pwd) || !isValidPassword(conPwd)) {
                resetToast.setText(R.string.rce_password_format_error);
                return;
            }
            if (!pwd.equals(conPwd)) {
                resetToast.setText(R.string.rce_change_password_not_equal);
                return;
            }
            // Sends the token from the verify step together with the account captured at code
            // request.
            AuthTask.getInstance().resetPassword(
                    registerAccount,
                    pwd,
                    registerToken,
                    new BooleanResultCallback() {

                        @Override
                        public void onFalseOnUiThread(RceErrorCode errorCode) {
                            super.onFalseOnUiThread(errorCode);
                            // Maps the known failure codes to specific messages; anything else
                            // gets the generic reset-failure prompt.
                            if (errorCode.equals(RceErrorCode.USER_PASSWORD_FORMAT_ERROR)) {
                                resetToast.setText(R.string.rce_password_format_error);
                            } else if (errorCode.equals(RceErrorCode.NETWORK_ERROR)) {
                                resetToast.setText(getString(R.string.rce_group_network_error));
                            } else {
                                resetToast.setText(R.string.rce_change_password_error_prompt);
                            }
                        }

                        @Override
                        public void onTrueOnUiThread() {
                            Toast.makeText(ResetPasswordActivity.this, R.string.rce_reset_password_success, Toast.LENGTH_SHORT).show();
                            // Closes the screen only on success; failures stay on the form.
                            finish();
                        }
                    }
            );
        }
    }

    @Override
    public void onBackClick() {
        // Hides the soft keyboard before leaving the screen.
        Utils.closeKeyBoard(this, account);
        super.onBackClick();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_verifyCode) {
            requestVerifyCode();
        } else if (v.getId() == R.id.actionButton) {
            submitAction();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_reset_password);
        // Restores using the same keys that `onSaveInstanceState` writes. The entered code
        // (`registerVerify`) is not restored.
        if (savedInstanceState != null) {
            state = ResetPasswordState.fromOrdinal(savedInstanceState.getInt("RESET_STATE"));
            registerAccount = savedInstanceState.getString("RESET_ACCOUNT");
            registerToken = savedInstanceState.getString("RESET_TOKEN");
        }
        // Runs after the restore so the section for the restored step is shown.
        bindViews();
        tvGetVerifyCode.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        actionBar.setTitle(getString(R.string.rce_reset_password));
        actionBar.setOptionVisible(View.INVISIBLE);
    }

    @Override
    public void onFinish() {
        // At the end of the countdown, the link is relabelled and enabled only if the field still
        // holds a valid phone number.
        tvGetVerifyCode.setText(R.string.rce_verify_code_get_again);
        setGetCodeEnabled(isValidPhone(account.getText()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the ordinal, which `fromOrdinal` maps back on recreation.
        outState.putInt("RESET_STATE", state.ordinal());
        outState.putString("RESET_ACCOUNT", registerAccount);
        outState.putString("RESET_TOKEN", registerToken);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // `downTimer` is null if no code was ever requested.
        if (downTimer != null) {
            downTimer.stopDown();
        }
        super.onDestroy();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division floors the seconds; for example, 59999 ms shows 59. The label is the
        // get-again text followed by the formatted countdown.
        long sec = millisUntilFinished / 1000;
        String text = String.format(
                getResources().getString(R.string.rce_time_count_down),
                sec
        );
        tvGetVerifyCode.setText(getString(R.string.rce_verify_code_get_again) + text);
        setGetCodeEnabled(false);
    }
}
