/*
 * Drives the forgotten-password flow through real activities under Robolectric against the test
 * server. The login screen's link records an intent, and the reset screen is then built from that
 * intent. On the reset screen, one action button handles the code step and then the new-password
 * step. The first test checks that the screen finishes with a success toast and that the new
 * password then logs in and connects the IM client. The second checks that the get-code button
 * stays disabled after its countdown if the number became too short in the meantime.
 */
package cn.rongcloud.rce.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.model.LoginStatus;
import cn.rongcloud.rce.ui.widget.ClearWriteEditText;

import io.rong.imlib.RongIMClient;

/** A forgotten password reset from the login screen with the code that the server texts to the mobile. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest extends WithStandInServer {

    @Test
    public void resetsAForgottenPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forget_password).performClick();
        // The click only records the intent with the shadow, so the reset screen is built by hand
        // from that same intent.
        Intent next = shadowOf(login).getNextStartedActivity();
        final ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();

        ((ClearWriteEditText) reset.findViewById(R.id.account)).setText("13800000005");
        // smsCodeTo runs the click, and its return value is what the test types into the code
        // field.
        String code = smsCodeTo("13800000005", () -> reset.findViewById(R.id.tv_verifyCode).performClick());
        // Waiting for the sent prompt keeps the next step from racing the code request.
        await(() -> reset.getString(R.string.rce_verify_code_sent_prompt).contentEquals(((android.widget.TextView) reset.findViewById(R.id.resetToast)).getText()));
        ((ClearWriteEditText) reset.findViewById(R.id.verifyCode)).setText(code);
        // The same button first submits the code, and the password panel shows only after that
        // step.
        reset.findViewById(R.id.actionButton).performClick();
        await(() -> reset.findViewById(R.id.ll_reset_password).isShown());
        ((ClearWriteEditText) reset.findViewById(R.id.newPassword)).setText("newpass99");
        ((ClearWriteEditText) reset.findViewById(R.id.confirmPassword)).setText("newpass99");
        reset.findViewById(R.id.actionButton).performClick();
        // Waiting on isFinishing avoids a fixed delay while the reset request runs in the
        // background.
        await(reset::isFinishing);

        assertTrue(reset.isFinishing());
        assertEquals(reset.getString(R.string.rce_reset_password_success), ShadowToast.getTextOfLatestToast());
        // Logging in with the new password and then waiting for CONNECTED shows that the server
        // accepted the reset.
        AuthTask.getInstance().login("13800000005", "newpass99", LoginStatus.LOGIN_STATUS.online);
        await(() -> RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        assertEquals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED, RongIMClient.getInstance().getCurrentConnectionStatus());
    }

    @Test
    public void aNumberMadeInvalidDuringTheCountdownGetsNoNewCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forget_password).performClick();
        final ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        final View getCode = reset.findViewById(R.id.tv_verifyCode);

        ((ClearWriteEditText) reset.findViewById(R.id.account)).setText("13800000004");
        smsCodeTo("13800000004", getCode::performClick);
        // The button turns unclickable once the code has been sent and the countdown runs.
        await(() -> !getCode.isClickable());
        ((ClearWriteEditText) reset.findViewById(R.id.account)).setText("1380000");
        // Idling the main looper for 61 seconds moves past the countdown, yet the button must stay
        // disabled because the number is no longer valid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(getCode.isClickable());
    }
}
