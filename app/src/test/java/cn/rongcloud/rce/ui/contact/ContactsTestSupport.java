package cn.rongcloud.rce.ui.contact;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.ui.RceActivity;

/** The contacts screens' tests start as the program does and log in (as zhangwei, u1, unless a test names another). */
public abstract class ContactsTestSupport extends WithStandInServer {

    @Before
    public void logIn() throws Exception {
        logInAs(account());
    }

    /** The seed account that the test logs in as. */
    protected String account() {
        return "zhangwei";
    }

    /** The main screen on its contacts tab. */
    protected static RceActivity contactsTab() {
        RceActivity main = Robolectric.buildActivity(RceActivity.class).setup().get();
        main.findViewById(R.id.tv_tab_contacts).performClick();
        return main;
    }

    /** The screen that the activity started next (intents without a screen, such as permission requests, skipped), opened. */
    protected static <T extends Activity> T opened(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivity();
        }
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Waits until a view under root shows the text, and gives that view. */
    protected static View awaitText(View root, String text) throws InterruptedException {
        final View[] found = {null};
        await(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            return (found[0] = find(root, text)) != null;
        });
        if (found[0] != null) {
            return found[0];
        }
        StringBuilder shown = new StringBuilder();
        texts(root, shown);
        throw new AssertionError("no view shows " + text + "; shown:" + shown);
    }

    /** The shown view with the text, or null. */
    protected static View findText(View root, String text) {
        return find(root, text);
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

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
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
