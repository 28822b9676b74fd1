/*
 * Tests the log-in screen, and the return to it, against the test server. logIn fills in account
 * and password, clicks the button and waits for either a started screen or a toast. It returns the
 * started intent, or null when only a toast appeared. The tests then check the main screen's chats
 * tab, the error toast's text, and that ending the session on the server leads the main screen
 * back to the log-in screen.
 */
package cn.rongcloud.rce.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.BooleanResultCallback;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.QRCodeTask;
import cn.rongcloud.rce.ui.RceActivity;
import cn.rongcloud.rce.ui.chat.RceChatsFragment;
import cn.rongcloud.rce.ui.utils.Const;
import cn.rongcloud.rce.ui.widget.ClearWriteEditText;

/** Log-in from the launcher against the stand-in server, and the way back to it when the session ends. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends WithStandInServer {

    private static Intent logIn(String account, String password) throws InterruptedException {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((ClearWriteEditText) login.findViewById(R.id.loginAccount)).setText(account);
        ((ClearWriteEditText) login.findViewById(R.id.loginPwd)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        // peekNextStartedActivity leaves the intent in the queue so the next line can still take
        // it.
        await(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void logsInAndLandsOnTheChatsTab() throws Exception {
        Intent next = logIn("zhangwei", "pass1234");
        assertEquals(RceActivity.class.getName(), next.getComponent().getClassName());

        RceActivity main = Robolectric.buildActivity(RceActivity.class, next).setup().get();
        // The chats fragment must be the one placed in the main content frame, and its tab must be
        // selected.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_main_content) instanceof RceChatsFragment);
        assertTrue(main.findViewById(R.id.tv_tab_chats).isSelected());
    }

    @Test
    public void wrongPasswordShowsTheErrorText() throws Exception {
        assertEquals(null, logIn("lina", "not-the-password"));
        // The message is read from the toast's own view, under toast_content.
        TextView shown = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_content);
        assertEquals("Wrong account or password", shown.getText().toString());
    }

    @Test
    public void anEndedSessionLeadsBackToTheLoginScreen() throws Exception {
        ActivityController<RceActivity> main = Robolectric.buildActivity(RceActivity.class, logIn("wangfang", "pass1234")).setup();
        // The session id is cut out of the stored cookie: the leading name is removed and
        // everything from the first semicolon on is dropped. For example, rce_session=abc; Path=/
        // gives abc.
        server.state().endSession(CacheTask.getInstance().getCookie().replaceFirst("^rce_session=", "").split(";")[0]);

        // kickOff is used only to send one request with the ended session, and its callback does
        // nothing.
        QRCodeTask.getInstance().kickOff(0, new BooleanResultCallback() { // any request now meets 10108, "no login"
            public void onTrueOnUiThread() {
            }
        });
        // The wait ends once AuthTask has recorded a re-login reason.
        await(() -> AuthTask.getInstance().getReLoginType() != null);
        // Pausing and resuming the main screen is the step after which it must have started the
        // log-in screen.
        main.pause().resume();

        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(Const.RE_LOGIN, false));
    }
}
