/*
 * These tests run visitor registration through the login screen against the local server. Both
 * first wait for the registration feature flag, then build RegisterActivity from the intent
 * started by the login screen's register link. One test fills the form, using a code returned by
 * smsCodeTo, and checks the toast and the staff record the server now holds for the phone. The
 * other checks that the get-code control stays disabled after its countdown once the phone number
 * has become incomplete.
 */
package cn.rongcloud.rce.ui.register;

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
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.ui.login.LoginActivity;
import cn.rongcloud.rce.ui.widget.ClearWriteEditText;

/** A visitor registers from the login screen, which offers it because the server's feature config enables it. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends WithStandInServer {

    @Test
    public void registersAVisitor() throws Exception {
        // The login screen's register link depends on this flag, so the login activity is built
        // only after the config has it.
        await(() -> FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_REGISTRATION));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_register_newuser).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();

        ((ClearWriteEditText) register.findViewById(R.id.register_name)).setText("Visitor Wu");
        ((ClearWriteEditText) register.findViewById(R.id.register_phone)).setText("13900000077");
        // The click on the get-code control is passed into smsCodeTo. The code it returns for this
        // number is then typed into the form.
        String code = smsCodeTo("13900000077", () -> register.findViewById(R.id.tv_register_verifyCode).performClick());
        ((ClearWriteEditText) register.findViewById(R.id.register_verifyCode)).setText(code);
        ((ClearWriteEditText) register.findViewById(R.id.register_pwd)).setText("visit123");
        register.findViewById(R.id.registerButton).performClick();
        await(register::isFinishing);

        assertTrue(register.isFinishing());
        assertEquals(register.getString(R.string.rce_register_success), ShadowToast.getTextOfLatestToast());
        // The name typed in the form is now stored on the server for the account 13900000078's
        // neighbour 13900000077, the phone that was registered.
        assertEquals("Visitor Wu", server.state().staffByAccount("13900000077").name);
    }

    @Test
    public void aNumberMadeInvalidDuringTheCountdownGetsNoNewCode() throws Exception {
        await(() -> FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_REGISTRATION));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_register_newuser).performClick();
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        final View getCode = register.findViewById(R.id.tv_register_verifyCode);

        ((ClearWriteEditText) register.findViewById(R.id.register_phone)).setText("13900000078");
        smsCodeTo("13900000078", getCode::performClick);
        // The control becomes unclickable while the countdown runs after a code is requested.
        await(() -> !getCode.isClickable());
        ((ClearWriteEditText) register.findViewById(R.id.register_phone)).setText("1390000");
        // Advances the main looper by 61 seconds so the countdown's posted steps all run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The countdown has ended, but with the shortened number the control is not made clickable
        // again.
        assertFalse(getCode.isClickable());
    }
}
