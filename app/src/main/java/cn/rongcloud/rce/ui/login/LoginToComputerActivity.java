/*
 * Shows the screen that confirms signing in on another client from a scanned QR code, using a
 * login token and a platform name passed as intent extras. The platform name picks the status
 * text, and the confirm button sends the token to QRCodeTask.confirmLogin, closing the screen on
 * success. A countdown started in onCreate reports back to this activity as its listener. Its
 * onFinish marks the token expired and asks QRCodeTask to reset it, after which confirm presses
 * only show a toast.
 */
package cn.rongcloud.rce.ui.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.QRCodeTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.qrcode.qrcodemanager.QRCodeManager;
import cn.rongcloud.rce.ui.BaseActivity;
import cn.rongcloud.rce.ui.utils.downtime.DownTimer;
import cn.rongcloud.rce.ui.utils.downtime.DownTimerListener;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

public class LoginToComputerActivity extends BaseActivity implements DownTimerListener {
    /**
     * Login token from the "login_token" extra; the same value is sent on confirm and reset when
     * the countdown ends.
     */
    private String token;
    private TextView loginTextStatus;
    /**
     * Stays false until onFinish runs; once true, every confirm press is refused with a toast.
     */
    private boolean isInvalid;

    /**
     * Linear search comparing each enum value's platform string with the extra; an unrecognised
     * value throws IllegalArgumentException, which propagates out of onCreate.
     */
    private QRCodeManager.PlatformType getPlatformType(String platformTypeStr) {
        QRCodeManager.PlatformType[] arrays = QRCodeManager.PlatformType.values();
        for (int i = 0; i < arrays.length; i++) {
            if (arrays[i].getPlatformType().equals(platformTypeStr))
                return arrays[i];
        }

        throw new IllegalArgumentException("can not find platformType of : " + platformTypeStr);
    }


    /**
     * Any platform other than Mac, Windows or Web falls to the empty default and keeps the text
     * from the layout.
     */
    private void switchText(QRCodeManager.PlatformType platformType) {
        switch (platformType) {
            case Mac:
                loginTextStatus.setText(R.string.rce_qr_login_status_mac);
                break;
            case Windows:
                loginTextStatus.setText(R.string.rce_qr_login_status_windows);
                break;
            case Web:
                loginTextStatus.setText(R.string.rce_qr_login_status_web);
                break;
            default:
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_login_to_computer);
        loginTextStatus = (TextView) findViewById(R.id.qr_login_txt);

        findViewById(R.id.cancel_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.qr_pager_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.qr_login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: an expired token is rejected before the connection is
                // looked at, and the server call is made only while the IM client reports
                // CONNECTED.
                if (isInvalid) {
                    Toast.makeText(LoginToComputerActivity.this, R.string.rce_qr_token_invalid, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (RongIM.getInstance().getCurrentConnectionStatus() != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
                    Toast.makeText(LoginToComputerActivity.this, getString(R.string.rce_qr_network_unavailable) + "," + getString(R.string.rce_qr_network_check), Toast.LENGTH_SHORT).show();
                    return;
                }
                QRCodeTask.getInstance().confirmLogin(token, new BooleanResultCallback() {
                    @Override
                    public void onTrueOnUiThread() {
                        finish();
                    }

                    @Override
                    public void onFalseOnUiThread(RceErrorCode errorCode) {
                        Toast.makeText(LoginToComputerActivity.this, getString(R.string.rce_qr_network_unavailable) + "," + getString(R.string.rce_qr_network_check), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        token = getIntent().getStringExtra("login_token");
        QRCodeManager.PlatformType platformType = getPlatformType(getIntent().getStringExtra("login_platform"));
        switchText(platformType);

        // The activity is its own listener, so the end of this countdown arrives in onFinish
        // below.
        DownTimer downTimer = new DownTimer();
        downTimer.setListener(this);
        downTimer.startDown(300000L); //五分钟
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // The layout carries its own cancel and finish buttons, both of which just finish the
        // activity.
        actionBar.setActionBarVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFinish() {
        isInvalid = true;
        // The null callback means the reset result is ignored; the screen stays open and later
        // confirm presses hit the isInvalid check.
        QRCodeTask.getInstance().resetToken(token, null);
    }

    @Override
    public void onTick(long millis) {

    }
}
