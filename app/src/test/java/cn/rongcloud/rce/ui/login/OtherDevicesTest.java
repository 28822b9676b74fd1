/*
 * Tests log-in on another platform confirmed from the phone, the main screen's bar that shows it,
 * and the log-out of that platform, all against the test server. Before each test the app logs in,
 * and the observer's onConnectSuccess sets the flag that the setup waits on. logInAndOut creates a
 * QR log-in for the platform over plain HTTP and verifies the token through QRCodeTask. It then
 * confirms the log-in on LoginToComputerActivity, follows the main screen's status bar to the
 * devices screen and logs out there. The integer it returns is the DevicesTypeInt extra found on
 * the devices screen's intent.
 */
package cn.rongcloud.rce.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
import cn.rongcloud.rce.ui.RceActivity;

/** A web or computer log-in confirmed from a scanned QR code, shown on the main screen and logged out as that platform. */
@RunWith(RobolectricTestRunner.class)
public class OtherDevicesTest extends WithStandInServer {
    /**
     * Set only by the observer's onConnectSuccess; the setup polls it to know the connection is
     * up.
     */
    private boolean connected;

    @Before
    public void logIn() throws Exception {
        // Only the connect event matters here, so the other callbacks are left empty.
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
        // The log-in runs asynchronously, so the flag, not this call returning, tells when the
        // test may go on.
        AuthTask.getInstance().login("zhangwei", "pass1234", LoginStatus.LOGIN_STATUS.online);
        await(() -> connected);
    }

    @Test
    public void aWebLogInIsShownAndLoggedOutAsWeb() throws Exception {
        // A Web log-in on the QR side must open the devices screen with the Web ordinal of that
        // screen's own PlatformType.
        assertEquals(MoreDevicesManagerActivity.PlatformType.Web.ordinal(), logInAndOut(QRCodeManager.PlatformType.Web));
    }

    @Test
    public void aMacLogInIsShownAndLoggedOutAsAComputer() throws Exception {
        // A Mac log-in must open the devices screen with that screen's Mac ordinal.
        assertEquals(MoreDevicesManagerActivity.PlatformType.Mac.ordinal(), logInAndOut(QRCodeManager.PlatformType.Mac));
    }

    @Test
    public void anExpiredLogInCodeIsToldAsSuch() {
        // Only maps code 10122 to the expired-token constant; no server call is made.
        assertEquals(RceErrorCode.QRCODE_LOGIN_TOKEN_TIMEOUT, RceErrorCode.valueOf(10122));
    }

    /**
     * The platform's client shows a log-in code, the scanner hands it to the confirm screen, the main screen's chats bar
     * then opens the other-devices screen, which logs the platform out; gives the platform that screen was opened for.
     */
    private static int logInAndOut(QRCodeManager.PlatformType platform) throws Exception {
        // The create call carries no session cookie, as the other platform's client would send it
        // before logging in.
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "/user/qrcode/login/create").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        // The platform is sent as the JSON body's platform field, and the reply's result.uuid is
        // read as the log-in token.
        http.getOutputStream().write(("{\"platform\":\"" + platform.getPlatformType() + "\"}").getBytes(StandardCharsets.UTF_8));
        String token;
        try (InputStreamReader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            token = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("result").get("uuid").getAsString();
        }
        // A null entry means no answer yet, so the await can tell a false answer apart from one
        // still pending.
        Boolean[] verified = {null};
        QRCodeTask.getInstance().verifyToken(token, new BooleanResultCallback() {
            public void onTrueOnUiThread() {
                verified[0] = true;
            }

            public void onFalseOnUiThread(RceErrorCode errorCode) {
                verified[0] = false;
            }
        });
        await(() -> verified[0] != null);
        assertTrue(verified[0]);
        // The confirm screen is opened directly with the token and platform as extras, in place of
        // the scanner's hand-over.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginToComputerActivity.class)
                .putExtra("login_token", token).putExtra("login_platform", platform.getPlatformType());
        LoginToComputerActivity confirm = Robolectric.buildActivity(LoginToComputerActivity.class, intent).setup().get();
        // The main screen is built before the confirm click so that its status bar can be watched
        // turning visible.
        RceActivity main = Robolectric.buildActivity(RceActivity.class).setup().get();
        View bar = main.findViewById(R.id.rc_status_login_bar);
        confirm.findViewById(R.id.qr_login_btn).performClick();
        await(() -> bar.getVisibility() == View.VISIBLE);
        assertTrue(confirm.isFinishing());

        bar.performClick();
        Intent devices = shadowOf(main).getNextStartedActivity();
        // Intents without a component are skipped until the devices screen's intent is reached.
        while (devices.getComponent() == null) {
            devices = shadowOf(main).getNextStartedActivity();
        }
        MoreDevicesManagerActivity activity = Robolectric.buildActivity(MoreDevicesManagerActivity.class, devices).setup().get();
        activity.findViewById(R.id.qr_quit_btn).performClick();
        // The log-out runs behind a confirm dialog, and the bar hides once the other platform has
        // been logged out.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_prompt_positive).performClick();
        await(() -> bar.getVisibility() == View.GONE);
        assertTrue(activity.isFinishing());
        assertEquals(View.GONE, bar.getVisibility());
        // A missing extra gives -1, which fails either caller's assertion because ordinals are
        // never negative.
        return devices.getIntExtra("DevicesTypeInt", -1);
    }
}
