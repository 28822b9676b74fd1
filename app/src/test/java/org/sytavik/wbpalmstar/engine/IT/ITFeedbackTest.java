/*
 * Robolectric tests drive the IT feedback screens (the tabs, the detail view and the form) under
 * WidgetOneApplication, against a StubServer on port 8080 that all tests in the class share. Each
 * test logs in by writing a user name into the SpManager preferences. It then lets the screens
 * load by running the looper through PluginExample.runLooper and drives clicks and picker results
 * through Robolectric shadows. Submissions are checked by fetching the user's stored feedback with
 * ItHttpUtil, and every test uses its own user, so one test's submissions never appear in
 * another's list.
 */
package org.sytavik.wbpalmstar.engine.IT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.com.scal.portal.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.sytavik.wbpalmstar.engine.PluginExample;
import org.sytavik.wbpalmstar.engine.IT.model.ITidea;
import org.sytavik.wbpalmstar.engine.IT.model.Image;
import org.sytavik.wbpalmstar.widgetone.WidgetOneApplication;

import standin.server.StubServer;

/** The IT feedback screens against the stand-in server (port 8080, as ItHttpUtil names it; app/hosts maps its host). */
@RunWith(RobolectricTestRunner.class)
@Config(application = WidgetOneApplication.class)
public class ITFeedbackTest {

    // a server of this class's own: ItHttpUtil names port 8080, and no setting gives it another address
    private static StubServer server;

    /**
     * Tries up to 121 binds at 500 ms intervals, about 60 s in all, and rethrows the BindException
     * on the last attempt.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // the port is fixed, so a run beside another one waits for it
        for (int i = 0; server == null; i++) {
            try {
                server = StubServer.start(8080);
            } catch (java.net.BindException e) {
                if (i == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void logIn(String user) {
        // commit writes synchronously, so the activity built next already sees this user name.
        RuntimeEnvironment.getApplication().getSharedPreferences("SpManager", Context.MODE_PRIVATE).edit()
                .putString("username", user).commit();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listsOnesFeedbackAndOpensEach() throws Exception {
        logIn("zhangwei");
        ITFragmentActivity tabs = Robolectric.buildActivity(ITFragmentActivity.class).setup().get();
        // isButtonShown on the application must be false while the tabs screen is up.
        assertFalse(((WidgetOneApplication) tabs.getApplication()).isButtonShown());
        ListView list = tabs.findViewById(R.id.itlv);
        // Runs the looper up to 600 times at 50 ms each, about 30 s, until both of the server's
        // items are loaded.
        for (int i = 0; i < 600 && list.getAdapter().getCount() < 2; i++) {
            PluginExample.runLooper(50);
        }
        assertEquals(2, list.getAdapter().getCount());
        // newest first; a feedback not yet taken on is shown as waiting, without the handling rows
        assertEquals("待受理", ((ITidea) list.getAdapter().getItem(0)).getStatus());

        list.performItemClick(null, 0, 0);
        // The click starts ITinfoActivity, and the intent it started is taken from the shadow and
        // used to build that screen.
        ITinfoActivity info = Robolectric.buildActivity(ITinfoActivity.class, shadowOf(tabs).getNextStartedActivity())
                .setup().get();
        assertEquals("OA", text(info, R.id.ItemText2));
        // Index 0 is the waiting item, so its ItemText61 row is gone, while index 1 below shows
        // it.
        assertEquals(View.GONE, info.findViewById(R.id.ItemText61).getVisibility());

        list.performItemClick(null, 1, 1);
        info = Robolectric.buildActivity(ITinfoActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        // Index 1 is the handled item: its status and handler are filled and its handling row is
        // visible.
        assertEquals("已处理", text(info, R.id.ItemText6));
        assertEquals("Wang Fang", text(info, R.id.ItemText12));
        assertEquals(View.VISIBLE, info.findViewById(R.id.ItemText61).getVisibility());
    }

    @Test
    public void feedbackTabSendsTheTypedProductForAnOtherProduct() throws Exception {
        logIn("wangfang");
        ITFragmentActivity tabs = Robolectric.buildActivity(ITFragmentActivity.class).setup().get();
        Spinner products = tabs.findViewById(R.id.spinnerId);
        // Waits until the spinner holds at least the five entries loaded from the server.
        for (int i = 0; i < 600 && products.getAdapter().getCount() < 5; i++) {
            PluginExample.runLooper(50);
        }
        assertEquals("请选择系统", products.getAdapter().getItem(0));
        assertEquals("其他产品", products.getAdapter().getItem(4));
        // Index 4 is the entry that reveals the appname field when chosen.
        products.setSelection(4);
        PluginExample.runLooper(0);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.appname).getVisibility());
        ((EditText) tabs.findViewById(R.id.appname)).setText("Intranet");
        ((EditText) tabs.findViewById(R.id.txts)).setText("Log-in fails");
        tabs.findViewById(R.id.submitButton).performClick();
        // The server's stored feedback carries the typed product name in app, not the spinner
        // label.
        JSONObject sent = feedbackOf("wangfang", 1).getJSONObject(0);
        assertEquals("Intranet", sent.getString("app"));
        assertEquals("Log-in fails", sent.getString("suggestions"));
    }

    @Test
    public void feedbackScreensOpenWithAScreenshotThatTheGalleryDoesNotHold() throws Exception {
        logIn("chenjing");
        SharedPreferences shot = RuntimeEnvironment.getApplication().getSharedPreferences("IMG_URL", Context.MODE_PRIVATE);
        // Stores a gallery path that no test creates, and opening the tabs must reset it.
        shot.edit().putString("img_path", "/sdcard/Pictures/shot.png").commit();
        Robolectric.buildActivity(ITFragmentActivity.class).setup();
        assertEquals("", shot.getString("img_path", null));
        // The form, given that path as its img extra, must set up without throwing.
        Robolectric.buildActivity(ITViewActivity.class, new Intent().putExtra("img", "/sdcard/Pictures/shot.png")).setup();
    }

    @Test
    public void feedbackTabLeavesOutTheVideoClearedBeforeTheSubmit() throws Exception {
        logIn("zhaolei");
        ITFragmentActivity tabs = Robolectric.buildActivity(ITFragmentActivity.class).setup().get();
        File video = new File(tabs.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Writes 2048 bytes, which the tabs show as 2KB.
            out.write(new byte[2048]);
        }
        tabs.findViewById(R.id.img4).performClick();
        // img4 starts a picker for a result, and the video's file URI comes back as the result
        // data.
        shadowOf(tabs).receiveResult(shadowOf(tabs).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(video)));
        assertEquals("视频大小：2KB", text(tabs, R.id.address));
        // vclean clears the chosen video before the submit.
        tabs.findViewById(R.id.vclean).performClick();
        ((EditText) tabs.findViewById(R.id.txts)).setText("Printer offline");
        tabs.findViewById(R.id.submitButton).performClick();
        // The stored feedback has no attachment, so the cleared video was not sent.
        assertEquals(0, feedbackOf("zhaolei", 1).getJSONObject(0).getInt("attachments"));
    }

    private static void pick(ITViewActivity form, ArrayList<Image> images) {
        // img12 starts SelectImageActivity for a result. The chosen images come back in the
        // EXTRA_RESULT list and replace the form's current choice.
        form.findViewById(R.id.img12).performClick();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(SelectImageActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("EXTRA_RESULT", images));
    }

    private static JSONArray feedbackOf(String user, int count) throws Exception {
        JSONArray items = new JSONArray();
        // Each round runs the looper for 50 ms and then fetches this user's list, for up to 600
        // rounds (about 30 s) or until count items are stored. A reply without data counts as
        // empty, so a short array comes back if the server never catches up.
        for (int i = 0; i < 600 && items.length() < count; i++) {
            PluginExample.runLooper(50);
            JSONObject answer = new JSONObject(new ItHttpUtil().httpGet("/getListByEmpNo?empNo=" + user));
            items = answer.optJSONArray("data") == null ? new JSONArray() : answer.getJSONArray("data");
        }
        return items;
    }

    @Test
    public void submitsTextWithPickedImagesAndAgainWithTheNewChoice() throws Exception {
        logIn("liuyang");
        // The permissions are granted before the form is built, so its permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ITViewActivity form = Robolectric.buildActivity(ITViewActivity.class).setup().get();
        File shot = new File(form.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // This three-byte file becomes one attachment.
            out.write(new byte[] {1, 2, 3});
        }
        Image image = new Image();
        image.setPath(shot.getPath());
        ArrayList<Image> images = new ArrayList<>();
        images.add(image);
        pick(form, images);
        ((EditText) form.findViewById(R.id.txts)).setText("Screen freezes");
        form.findViewById(R.id.submitButton).performClick();

        JSONObject sent = feedbackOf("liuyang", 1).getJSONObject(0);
        assertEquals("Screen freezes", sent.getString("suggestions"));
        // When the form is opened directly, it sends the other-product entry as app.
        assertEquals("其他产品", sent.getString("app"));
        assertEquals(1, sent.getInt("attachments"));

        // Picking an empty list replaces the earlier choice of images.
        pick(form, new ArrayList<Image>());
        form.findViewById(R.id.submitButton).performClick();
        // feedbackOf waits for two entries, and index 0 is read as the newest, the second submit.
        assertEquals("the images no longer chosen stay out", 0, feedbackOf("liuyang", 2).getJSONObject(0).getInt("attachments"));
        // Submitting leaves the picked image file in place.
        assertTrue(shot.exists());
    }
}
