package cn.rongcloud.rce.ui.login;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.QRCodeTask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.LoginStatus;
import cn.rongcloud.rce.qrcode.qrcodemanager.QRCodeManager;

/** A PC log-in confirmed from a scanned QR code, and the other devices kicked off, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OtherDevicesTest extends WithStandInServer {
    private boolean connected;
    private Boolean verified;

    @Before
    public void logIn() throws Exception {
        AuthTask.getInstance().addLoginStateObserver(new AuthTask.LoginStateObserver() {
            public void onLoginFailure(RceErrorCode errorCode, LoginInfo loginInfo) {
            }

            public void onLoginSuccess() {
            }

            public void onInactive() {
            }

            public void onReLogin(ITask.ReLoginType reason) {
            }

            public void onConnectSuccess() {
                connected = true;
            }
        });
        AuthTask.getInstance().login("zhangwei", "pass1234", LoginStatus.LOGIN_STATUS.online);
        await(() -> connected);
    }

    @Test
    public void confirmsAPcLogInByItsQrToken() throws Exception {
        // what the scanner does with a code: the server learns who scanned it, the screen asks to confirm
        QRCodeTask.getInstance().verifyToken("qr-1", new BooleanResultCallback() {
            public void onTrueOnUiThread() {
                verified = true;
            }

            public void onFalseOnUiThread(RceErrorCode errorCode) {
                verified = false;
            }
        });
        await(() -> verified != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginToComputerActivity.class)
                .putExtra("login_token", "qr-1").putExtra("login_platform", QRCodeManager.PlatformType.Windows.getPlatformType());
        LoginToComputerActivity activity = Robolectric.buildActivity(LoginToComputerActivity.class, intent).setup().get();

        activity.findViewById(R.id.qr_login_btn).performClick();
        await(activity::isFinishing);
        assertTrue(verified);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void kicksTheComputerOff() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreDevicesManagerActivity.class)
                .putExtra("DevicesTypeInt", MoreDevicesManagerActivity.PlatformType.Mac.ordinal());
        MoreDevicesManagerActivity activity = Robolectric.buildActivity(MoreDevicesManagerActivity.class, intent).setup().get();

        activity.findViewById(R.id.qr_quit_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_prompt_positive).performClick();
        await(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }
}
