package cn.rongcloud.rce.ui.contact;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.LoginStatus;
import cn.rongcloud.rce.ui.search.SearchCachUtils;
import standin.server.StubServer;

/** The contacts screens' tests start logged in as zhangwei (u1) against the stand-in server. */
public abstract class ContactsTestSupport {
    protected StubServer server;
    private boolean connected;

    @Before
    public void logIn() throws Exception {
        server = StubServer.start(0);
        // as Rong.initRongCloud does at the program's start
        SearchCachUtils.getInstance().init(RuntimeEnvironment.getApplication());
        TaskManager.init(RuntimeEnvironment.getApplication(), new EABConfig.Builder()
                .setAppKey("appKey").setAppServer(server.baseUrl()).setNaviServer(server.baseUrl()).build(), null);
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
        for (int i = 0; i < 500 && !connected; i++) {
            idle();
        }
    }

    @After
    public void stop() {
        server.stop();
    }

    protected static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /** Waits until a view under root shows the text, and gives that view. */
    protected static View awaitText(View root, String text) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            View found = find(root, text);
            if (found != null) {
                return found;
            }
            idle();
        }
        throw new AssertionError("no view shows " + text);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row (the RecyclerView's or ListView's child) that holds the view. */
    protected static View rowOf(View view) {
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof android.support.v7.widget.RecyclerView)
                && !(row.getParent() instanceof android.widget.AbsListView)) {
            row = (View) row.getParent();
        }
        return row;
    }
}
