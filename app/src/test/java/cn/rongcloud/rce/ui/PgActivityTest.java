/*
 * Starts PgActivity with a username and password in its extras and waits until it starts
 * RceActivity. A second test runs the activity through its full lifecycle with no extras at all.
 */
package cn.rongcloud.rce.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.rongcloud.rce.WithStandInServer;

/** The host's silent log-in: PgActivity with the account in its extras opens the main screen once connected. */
@RunWith(RobolectricTestRunner.class)
public class PgActivityTest extends WithStandInServer {

    @Test
    public void logsInSilentlyAndOpensTheMainScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PgActivity.class)
                .putExtra("username", "liuyang").putExtra("password", "pass1234");
        final PgActivity progress = Robolectric.buildActivity(PgActivity.class, intent).setup().get();

        // peekNextStartedActivity leaves the recorded intent in place, so getNextStartedActivity
        // below reads the same one.
        await(() -> shadowOf(progress).peekNextStartedActivity() != null);
        assertEquals(RceActivity.class.getName(), shadowOf(progress).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aScreenStartedWithoutTheAccountCanBeClosed() {
        // Without an intent the activity gets no account; the test passes as long as going from
        // create to destroy throws nothing.
        Robolectric.buildActivity(PgActivity.class).setup().pause().stop().destroy();
    }
}
