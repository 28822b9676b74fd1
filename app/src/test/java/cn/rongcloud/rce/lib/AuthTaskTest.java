/*
 * Exercises AuthTask log-in against the server through a LoginStateObserver that appends what it
 * hears to a list. It records "login" on success, "connected" when IM connects, the error code on
 * failure and the reason on a re-login request. The observer is added before and removed after
 * each test, and each test waits with awaitEvents until the list is long enough before reading it
 * by index. The tests cover a fresh log-in, a restart that resumes from the cached cookie, a
 * session ended on the server, a wrong password, and the fallback for an undeclared error code.
 */
package cn.rongcloud.rce.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.LoginStatus;
import cn.rongcloud.rce.lib.model.StaffInfo;

/** Log-in through AuthTask against the stand-in server, as the program's start (Rong.initRongCloud) sets it up. */
@RunWith(RobolectricTestRunner.class)
public class AuthTaskTest extends WithStandInServer {
    /**
     * CopyOnWriteArrayList lets callbacks add events from any thread while the await lambda reads
     * the size on the test thread.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final AuthTask.LoginStateObserver observer = new AuthTask.LoginStateObserver() {
        @Override
        public void onLoginFailure(RceErrorCode errorCode, LoginInfo loginInfo) {
            events.add(errorCode);
        }

        @Override
        public void onLoginSuccess() {
            events.add("login");
        }

        // onInactive records nothing, so it cannot shift the indexes that the tests compare.
        @Override
        public void onInactive() {
        }

        @Override
        public void onReLogin(ITask.ReLoginType reason) {
            events.add(reason);
        }

        @Override
        public void onConnectSuccess() {
            events.add("connected");
        }
    };

    @Before
    public void observe() {
        AuthTask.getInstance().addLoginStateObserver(observer);
    }

    @After
    public void stopObserving() {
        AuthTask.getInstance().removeLoginStateObserver(observer);
    }

    /** Runs the main looper until the observer has heard count events. */
    private void awaitEvents(int count) throws InterruptedException {
        await(() -> events.size() >= count);
    }

    @Test
    public void loginSyncsTheOrganisationAndConnectsIm() throws Exception {
        AuthTask.getInstance().login("zhangwei", "pass1234", LoginStatus.LOGIN_STATUS.online);

        // Two events are awaited and checked in order: the log-in success comes before the IM
        // connection.
        awaitEvents(2);
        assertEquals("login", events.get(0));
        assertEquals("connected", events.get(1));
        // The colleague u4 is read from the local database, which shows that the log-in synced the
        // organisation into it.
        StaffInfo colleague = UserTask.getInstance().getStaffInfoFromDB("u4");
        assertEquals("Liu Yang", colleague.getName());
        assertEquals("u1", CacheTask.getInstance().getUserId());
    }

    @Test
    public void sessionSurvivesARestartAndResumesFromCache() throws Exception {
        AuthTask.getInstance().login("zhangwei", "pass1234", LoginStatus.LOGIN_STATUS.online);
        awaitEvents(2);
        String cookie = CacheTask.getInstance().getCookie();
        assertTrue(cookie.startsWith("rce_session="));

        // a restart of the program: new HTTP client, cookie store and dispatcher over the same preferences and files
        RuntimeEnvironment.getApplication().onCreate();
        // The observer is added again after onCreate, so it hears the resumed log-in whatever the
        // restart did to AuthTask's observers.
        AuthTask.getInstance().addLoginStateObserver(observer);
        assertEquals(cookie, CacheTask.getInstance().getCookie());
        // Clearing the list makes indexes 0 and 1 refer to the events of the resumed log-in only.
        events.clear();
        AuthTask.getInstance().loginWithCache();
        awaitEvents(2);
        assertEquals("login", events.get(0));
        assertEquals("connected", events.get(1));
    }

    @Test
    public void expiredSessionAsksForANewLogin() throws Exception {
        AuthTask.getInstance().login("zhangwei", "pass1234", LoginStatus.LOGIN_STATUS.online);
        awaitEvents(2);
        // The session id is the cookie without its "rce_session=" prefix, for example
        // "rce_session=abc" gives "abc". Ending it on the server makes the next authenticated
        // request answer as expired.
        server.state().endSession(CacheTask.getInstance().getCookie().substring("rce_session=".length()));
        events.clear();

        // Any authenticated request serves to trigger the re-login, so the result callback is
        // null.
        UserTask.getInstance().getStaffInfoFromServer("u2", null);

        awaitEvents(1);
        assertEquals(ITask.ReLoginType.TYPE_LOGIN_EXPIRED, events.get(0));
        // After an expired session the cached cookie is null, so a later loginWithCache has
        // nothing to resume.
        assertNull(CacheTask.getInstance().getCookie());
    }

    @Test
    public void wrongPasswordFailsWithItsErrorCode() throws Exception {
        AuthTask.getInstance().login("zhangwei", "not-the-password", LoginStatus.LOGIN_STATUS.online);

        awaitEvents(1);
        assertEquals(RceErrorCode.USER_USERNAME_PASSWORD_NOT_MATCH, events.get(0));
    }

    @Test
    public void anUndeclaredCodeLeavesUnknownAsDeclared() {
        // 502 is not a declared code, so valueOf falls back to UNKNOWN, whose value is -1.
        assertEquals(RceErrorCode.UNKNOWN, RceErrorCode.valueOf(502));
        assertEquals(-1, RceErrorCode.UNKNOWN.getValue());
    }
}
