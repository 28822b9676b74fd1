/*
 * Drives a sign-up form with name, phone, verification code and password fields. Text watchers and
 * focus listeners validate each field as the user types or leaves it, show reminder text under it,
 * and keep the register button enabled only while canRegister holds. Getting a code calls
 * AuthTask.registerRequestCode; on success it starts the shared DownTimer, whose onTick and
 * onFinish callbacks relabel and lock the get-code view. Registering is two calls in sequence:
 * verifyCode first, then register with the code that call returns and the current zipCode. zipCode
 * starts as +86 and is replaced by the country chosen in SelectCountryActivity, which changes how
 * the phone is validated.
 */
package cn.rongcloud.rce.ui.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.model.RegisterInfo;
import cn.rongcloud.rce.provider.ProviderConfig;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.utils.Utils;
import cn.rongcloud.rce.ui.utils.downtime.DownTimer;
import cn.rongcloud.rce.ui.utils.downtime.DownTimerListener;
import cn.rongcloud.rce.ui.widget.ClearWriteEditText;
import cn.rongcloud.rce.ui.widget.LoadingDialog;
import cn.rongcloud.rce.ui.widget.PromptDialog;

import io.rong.common.RLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the click listener for the get-code view, register button, password switch and phone
 * layout, and as the DownTimer listener for the resend countdown.
 */
public class RegisterActivity extends BaseActivity implements OnClickListener,
        DownTimerListener {

    private ClearWriteEditText phoneEdit;
    private TextView getVerifyCodeView;
    private TextView phoneRemindView;
    private TextView verifyCodeRemindView;
    private TextView pwdRemindView;
    private ImageView pwdSwitchView;
    private ClearWriteEditText verifyCodeEdit;
    private ClearWriteEditText nameEdit;
    private ClearWriteEditText pwdEdit;
    private Button registerButton;
    private View phoneUnderline;
    private View phoneUnderlineFocus;
    private View verifyCodeUnderline;
    private View verifyCodeUnderlineFocus;
    private View pwdUnderline;
    private View pwdUnderlineFocus;
    /**
     * Started by the code-request callback; the phone listeners check isDwoning so that a valid
     * phone does not re-enable the get-code view mid-countdown.
     */
    private DownTimer downTimer = new DownTimer();
    /**
     * Matches only 11-digit numbers: a three-digit prefix from the listed groups followed by
     * exactly eight digits. For example, 13812345678 is 138 plus 12345678.
     */
    public final String phoneRegex =
            "^((13[0-9])|(15[0-9])|(18[0-9])|(14[7])|(17[0|3|6|7|8]))\\d{8}$";
    /**
     * The phone text watcher also sets its reminder only when the typed length equals this value.
     */
    private final int phoneNumberLength = 11;
    /**
     * Inclusive bounds checked on length only: codes of 4 to 6 characters and passwords of 6 to 16
     * characters pass.
     */
    private final int verifyCodeMinLength = 4;
    private final int verifyCodeMaxLength = 6;
    private final int pwdMinLength = 6;
    private final int pwdMaxLength = 16;
    /**
     * Created anew on each attemptRegister and null until the first attempt, so every dismiss call
     * checks it first.
     */
    private LoadingDialog loadingDialog;
    private TextView agreeProtocolView;
    private TextView phoneLabel;
    private LinearLayout phoneLayout;
    private final String defaultZipCode = "+86";
    /**
     * Replaced by the zip extra in onActivityResult; isPhoneInputValid applies the length and
     * regex checks only while it equals defaultZipCode.
     */
    private String zipCode = defaultZipCode;

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        // Reuses the option-text action bar layout; back finishes the activity and the option
        // button is hidden.
        View actionBarView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        ImageButton backButton = (ImageButton) actionBarView.findViewById(R.id.imgbtn_custom_nav_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleView = (TextView) actionBarView.findViewById(R.id.tv_custom_nav_title);
        titleView.setText(R.string.rce_register_new_user);

        ImageButton optionButton = (ImageButton) actionBarView.findViewById(R.id.imgbtn_custom_nav_option);
        optionButton.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rce_activity_register);
        // initViews must run first, because initListeners attaches watchers to the fields it looks
        // up.
        initViews();
        initListeners();
    }

    @Override
    public void onBackClick() {
        // Hides the soft keyboard before delegating to the base back handling.
        Utils.closeKeyBoard(this, null);
        super.onBackClick();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 59500 ms left shows 59.
        long second = millisUntilFinished / 1000;
        String count = String.format(getResources()
                .getString(R.string.rce_time_count_down), second);
        getVerifyCodeView.setText(getString(R.string.rce_verify_code_get_again) + count);
        // Repeats the lock on each tick so the get-code view stays unclickable for the whole
        // countdown.
        setGetCodeEnabled(false);
    }

    @Override
    public void onFinish() {
        // This re-enables the view only if the phone number is still valid.
        getVerifyCodeView.setText(R.string.rce_verify_code_get_again);
        setGetCodeEnabled(isPhoneInputValid());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_register_verifyCode) {
            requestVerifyCode();
        } else if (v.getId() == R.id.registerButton) {
            attemptRegister();
        } else if (v.getId() == R.id.iv_pwd_switch) {
            togglePwdVisibility();
        } else if (v.getId() == R.id.linear_register_phone) {
            // Request code 1 is the one onActivityResult checks when reading the chosen zip code.
            startActivityForResult(new Intent(this, SelectCountryActivity.class), 1);
        }
    }

    private boolean isEmpty(ClearWriteEditText editTextView) {
        // Null or empty text counts as empty; whitespace-only text does not.
        return editTextView.getText() == null || "".equals((editTextView.getText()));
    }

    /**
     * Gates the get-code view by its clickable state, not its enabled state; the color switches
     * between primary and gray text to show it.
     */
    private void setGetCodeEnabled(boolean enable) {
        getVerifyCodeView.setClickable(enable);
        getVerifyCodeView.setTextColor(enable ? getResources().getColor(R
                .color.color_primary) : getResources().getColor(R.color.color_gray_text));
    }

    public void initViews() {
        nameEdit = (ClearWriteEditText) findViewById(R.id.register_name);
        phoneLabel = (TextView) findViewById(R.id.tv_register_phone);
        phoneLayout = (LinearLayout) findViewById(R.id.linear_register_phone);
        phoneEdit = (ClearWriteEditText) findViewById(R.id.register_phone);
        verifyCodeEdit = (ClearWriteEditText) findViewById(R.id.register_verifyCode);
        getVerifyCodeView = (TextView) findViewById(R.id.tv_register_verifyCode);
        pwdEdit = (ClearWriteEditText) findViewById(R.id.register_pwd);
        registerButton = (Button) findViewById(R.id.registerButton);

        phoneRemindView = (TextView) findViewById(R.id.tv_remind_phone);
        verifyCodeRemindView = (TextView) findViewById(R.id.tv_remind_verifycode);
        pwdRemindView = (TextView) findViewById(R.id.tv_remind_pwd);
        pwdSwitchView = (ImageView) findViewById(R.id.iv_pwd_switch);
        agreeProtocolView = (TextView) findViewById(R.id.tv_register_agree_protocol);

        // togglePwdVisibility treats selected as the masked-password state, so the switch starts
        // in that state.
        pwdSwitchView.setSelected(true);

        phoneUnderline = findViewById(R.id.phone_underline);
        phoneUnderlineFocus = findViewById(R.id.phone_underline_focus);
        verifyCodeUnderline = findViewById(R.id.verifycode_underline);
        verifyCodeUnderlineFocus = findViewById(R.id.verifycode_underline_focus);
        pwdUnderline = findViewById(R.id.pwd_underline);
        pwdUnderlineFocus = findViewById(R.id.pwd_underline_focus);

        getVerifyCodeView.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        pwdSwitchView.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        // Same view as agreeProtocolView; LinkMovementMethod makes the links in its text
        // clickable.
        TextView view = (TextView) findViewById(R.id.tv_register_agree_protocol);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void initListeners() {
        // The name field has no reminder view; any change only rechecks canRegister.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                registerButton.setEnabled(canRegister());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        phoneEdit.addOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Reminder text changes only when focus leaves the field; gaining focus just swaps
                // the underlines.
                if (!hasFocus) {
                    if (isPhoneInputValid()) {
                        // A valid phone re-enables the get-code view unless a countdown is still
                        // running.
                        setGetCodeEnabled(!downTimer.isDwoning());
                        phoneRemindView.setText(null);
                    } else {
                        setGetCodeEnabled(false);
                        // An empty field clears the reminder instead of flagging an error.
                        if (isEmpty(phoneEdit)) {
                            phoneRemindView.setText(null);
                        } else {
                            phoneRemindView.setText(getString(R.string.rce_register_phone_remind));
                        }
                    }
                }

                // Exactly one of the two underline views is visible, with the focus variant shown
                // while focused.
                phoneUnderline.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                phoneUnderlineFocus.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke so the get-code view follows the phone. The invalid
                // branch never clears an earlier reminder, so it stays until the number becomes
                // valid or focus loss updates it.
                if (isPhoneInputValid()) {
                    setGetCodeEnabled(!downTimer.isDwoning());
                    phoneRemindView.setText(null);
                } else {
                    setGetCodeEnabled(false);
                    // Remind only once the full length has been typed
                    if (s.length() == phoneNumberLength) {
                        phoneRemindView.setText(getString(R.string.rce_register_phone_remind));
                    }
                }
                registerButton.setEnabled(canRegister());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        verifyCodeEdit.addOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // On leaving the field, a code of 4 to 6 characters clears the reminder, a
                    // non-empty out-of-range code shows it in the remind color, and an empty field
                    // clears it.
                    if (isVerifyCodeValid()) {
                        verifyCodeRemindView.setText(null);
                    } else {
                        if (!isEmpty(verifyCodeEdit)) {
                            verifyCodeRemindView.setText(
                                    getString(R.string.rce_register_verifycode_remind));
                            verifyCodeRemindView.setTextColor(
                                    getResources().getColor(R.color.color_remind));
                        } else {
                            verifyCodeRemindView.setText(null);
                        }
                    }
                }

                verifyCodeUnderline.setVisibility(hasFocus ? View.GONE :
                        View.VISIBLE);
                verifyCodeUnderlineFocus.setVisibility(hasFocus ? View.VISIBLE :
                        View.GONE);
            }
        });

        verifyCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing only clears the reminder once the code is valid; errors appear on focus
                // loss or in attemptRegister.
                if (isVerifyCodeValid()) {
                    verifyCodeRemindView.setText(null);
                }
                registerButton.setEnabled(canRegister());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        pwdEdit.addOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // An empty password is not flagged on focus loss, but a length outside 6 to 16
                    // is, for example a 5-character one.
                    if (isPwdValid() || isEmpty(pwdEdit)) {
                        pwdRemindView.setText(null);
                    } else {
                        pwdRemindView.setText(getString(R.string.rce_register_pwd_remind));
                    }
                }

                pwdUnderline.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                pwdUnderlineFocus.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });

        pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isPwdValid()) {
                    pwdRemindView.setText(null);
                }
                registerButton.setEnabled(canRegister());
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }

    public void requestVerifyCode() {

        // Only emptiness is checked here; the format checks happen in the listeners that make this
        // view clickable.
        final String phone = phoneEdit.getText();
        if (TextUtils.isEmpty(phone)) {
            return;
        }

        AuthTask.getInstance().registerRequestCode(phone, new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object o) {
                // The success result is cast to String and passed on, but onCodeRequested does not
                // read it.
                onCodeRequested((String) o);
            }

            public void onCodeRequested(String phone) {
                // Registers this activity for onTick and onFinish, then starts a 60000 ms
                // countdown.
                downTimer.setListener(RegisterActivity.this);
                downTimer.startDown(60000L); // 60 seconds
                // The reminder under the code field doubles as a sent notice here, in the primary
                // color instead of the remind color.
                verifyCodeRemindView.setText(R.string.rce_verify_code_sent_prompt);
                verifyCodeRemindView.setTextColor(getResources().getColor(R.color.color_primary));
            }

            @Override
            public void onFailOnUiThread(final RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);

                // Every failure disables the register button and dismisses any loading dialog
                // before the error is shown.
                resetRegisterState();
                // An already-registered number gets a dialog whose positive button closes the
                // keyboard and this screen; the negative button does nothing.
                if (errorCode.getValue() == RceErrorCode.USER_EXIST.getValue()) {
                    final PromptDialog dialog = PromptDialog.newInstance(RegisterActivity.this,
                            "", RegisterActivity.this.getString(R.string.rce_register_exist_user_prompt));
                    dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            Utils.closeKeyBoard(RegisterActivity.this, getVerifyCodeView);
                            dialog.dismiss();
                            finish();
                        }

                        @Override
                        public void onNegativeButtonClicked() {

                        }
                    });
                    dialog.show();
                } else {
                    // Any other error except SUCCESS shows ProviderConfig's message under the
                    // phone field and locks the get-code view until a phone listener re-enables
                    // it.
                    if (!errorCode.equals(RceErrorCode.SUCCESS)) {
                        phoneRemindView.setText(ProviderConfig.getReminderMessage(errorCode, RegisterActivity.this));
                        setGetCodeEnabled(false);
                    }
                }
            }
        });
    }

    public void togglePwdVisibility() {
        // Selected means masked: clearing it switches to a visible-password input type, and
        // setting it switches back to a masked one.
        if (pwdSwitchView.isSelected()) {
            pwdSwitchView.setSelected(false);
            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        } else {
            pwdSwitchView.setSelected(true);
            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Puts the cursor at the end of the text after the input type change.
        pwdEdit.setSelection(pwdEdit.getText().length());
    }

    public boolean canRegister() {
        // Uses the same rules as attemptRegister's checks. For example, name "a", a valid phone,
        // code "1234" and password "123456" pass, but a 3-character code fails.
        return !TextUtils.isEmpty(nameEdit.getText()) && isPhoneInputValid() && isVerifyCodeValid() && isPwdValid();
    }

    public void attemptRegister() {
        // Checks run in order and stop at the first failure, so each attempt sets at most one
        // reminder; an empty name uses a toast because it has no reminder view.
        if (TextUtils.isEmpty(nameEdit.getText())) {
            Toast.makeText(RegisterActivity.this, R.string.rce_register_name_can_not_null, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isPhoneInputValid()) {
            phoneRemindView.setText(getString(R.string.rce_register_phone_remind));
            return;
        } else if (!isVerifyCodeValid()) {
            verifyCodeRemindView.setText(getString(R.string.rce_register_verifycode_remind));
            return;

        } else if (!isPwdValid()) {
            pwdRemindView.setText(getString(R.string.rce_register_pwd_remind));
            return;

        }

        final String name = nameEdit.getText();
        final String phone = phoneEdit.getText();
        final String verifyCode = verifyCodeEdit.getText();
        final String pwd = pwdEdit.getText();

        // Disabled while the two network calls run; it is enabled again only when a field watcher
        // finds canRegister true.
        registerButton.setEnabled(false);
        verifyCodeRemindView.setText("");
        // Kept in a field so resetRegisterState and register's success path can dismiss it.
        loadingDialog = LoadingDialog.create(RegisterActivity.this)
                .setDetailLabel(getString(R.string.rce_registering));
        loadingDialog.show();

        AuthTask.getInstance().verifyCode(phone, verifyCode, new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object o) {
                // register receives the code returned in this callback, not the typed verifyCode.
                onVerifyCodeSuccess((String) o);
            }

            public void onVerifyCodeSuccess(String verifiedCode) {
                // zipCode is read from the field when this runs, so it reflects any change made
                // since the attempt started.
                register(name, zipCode, phone, verifiedCode, pwd);
            }


            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                RLog.d(RegisterActivity.this.TAG, "errorCode:" + errorCode.getValue());
                // Wrong or expired codes, a missing code request and a bad name format get their
                // own texts, and anything else uses ProviderConfig's message; all of them show
                // under the code field in the remind color.
                if (errorCode.getValue() == RceErrorCode.USER_VERIFY_CODE_ERROR.getValue()
                        || errorCode.getValue() == RceErrorCode.USER_VERIFY_CODE_OVER_TIME.getValue()) {
                    verifyCodeRemindView.setText(getString(R.string.rce_register_verifycode_remind));

                } else if (errorCode.getValue()
                        == RceErrorCode.USER_NOT_SEND_CODE.getValue()) {
                    verifyCodeRemindView.setText(getString(R.string.rce_register_verify_code_not_get));

                } else if (errorCode.equals(RceErrorCode.USER_NAME_INVALID_FORMAT)) {
                    verifyCodeRemindView.setText(getString(R.string.rce_register_invalid_name));
                } else {
                    verifyCodeRemindView.setText(ProviderConfig.getReminderMessage(errorCode, RegisterActivity.this));
                }
                verifyCodeRemindView.setTextColor(getResources().getColor(R.color.color_remind));

                resetRegisterState();
            }
        });
    }

    /**
     * Leaves the button disabled; the next text change in any field re-evaluates canRegister.
     */
    public void resetRegisterState() {
        registerButton.setEnabled(false);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public boolean isPhoneInputValid() {
        String phone = phoneEdit.getText();

        if (defaultZipCode.equals(zipCode)) {
            // With +86 the phone must be exactly 11 characters and match phoneRegex; with any
            // other zipCode every input passes, including an empty one.
            return phone.length() == phoneNumberLength && isPhoneValid(phone);
        } else {
            return true;
        }
    }

    public boolean isVerifyCodeValid() {
        // Counts characters only, so any content of length 4 to 6 passes.
        return verifyCodeEdit.getText().length() >= verifyCodeMinLength
                && verifyCodeEdit.getText().length() <= verifyCodeMaxLength;
    }

    public boolean isPwdValid() {
        String pwd = pwdEdit.getText();
        return pwd.length() >= pwdMinLength && pwd.length() <= pwdMaxLength;
    }

    public boolean isPhoneValid(String phone) {

        // Compiles phoneRegex on each call; matches() requires the whole string to match, not just
        // a part of it.
        Pattern p = Pattern.compile(phoneRegex);
        Matcher m = p.matcher(phone);
        return m.matches();
    }

    public void register(String nickname, String zipCode, String phone, String verifyCode, String password) {

        // Second step of registration, reached only from a successful verifyCode callback.
        AuthTask.getInstance().visitorRegister(nickname, zipCode, phone, verifyCode, password, new SimpleResultCallback() {
            @Override
            public void onSuccessOnUiThread(Object o) {
                onRegisterSuccess((RegisterInfo) o);
            }

            // Shows a success toast, dismisses the loading dialog and closes the screen.
            public void onRegisterSuccess(RegisterInfo registerInfo) {
                Toast.makeText(RegisterActivity.this, R.string.rce_register_success,
                        Toast.LENGTH_SHORT).show();
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                finish();
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                resetRegisterState();
                // An existing user gets a dialog whose positive button closes the screen; other
                // errors show ProviderConfig's message in a toast.
                if (errorCode == RceErrorCode.USER_EXIST) {
                    final PromptDialog dialog = PromptDialog.newInstance(RegisterActivity.this,
                            "", RegisterActivity.this.getString(R.string.rce_register_exist_user_prompt));
                    dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            finish();
                        }

                        @Override
                        public void onNegativeButtonClicked() {

                        }
                    });
                    dialog.show();
                } else {
                    Toast.makeText(RegisterActivity.this, ProviderConfig.getReminderMessage(errorCode, RegisterActivity.this)
                            , Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores cancellation and missing data, so zipCode keeps its previous value; on success
        // the label shows the new code after the phone text.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            zipCode = data.getStringExtra("zip");
            phoneLabel.setText(getString(R.string.rce_register_phone_text) + " " + zipCode);
        }
    }
}
