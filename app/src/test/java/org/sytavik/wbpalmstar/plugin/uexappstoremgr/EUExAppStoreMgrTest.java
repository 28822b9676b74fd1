/*
 * Drives the uexAppStoreMgr plugin the way page script does. Each test builds a LoadingActivity
 * and calls plugin methods by name through callPlugin. It then reads the answers from the scripts
 * the plugin sends back to the browser view. The callback helper idles the main looper and scans
 * only new scripts for the named callback, so successive answers are consumed in order. View tests
 * find the store's views among the browser window's direct children and drive them with clicks and
 * text. Server data comes from the base class's server, whose base URL each test hands to open.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.RatingBar;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.sytavik.wbpalmstar.engine.LoadingActivity;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView.AppInfoView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.appInfoView.SubmitAppDiscussView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppListMainView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppListView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppSearchActivity;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.apptile.AppTileMainView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.apptile.SubAppListMgrView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.apptile.TileListMgrView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoreURLMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.UserInfoVO;

import cn.rongcloud.rce.WithStandInServer;
import standin.server.AppStoreApi;

/** The app store's jobs as page script runs them through the host, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EUExAppStoreMgrTest extends WithStandInServer {

    private ActivityController<LoadingActivity> window;
    private LoadingActivity page;
    /**
     * Index of the first script that callback has not yet consumed. JUnit makes a fresh instance
     * per test, so it starts at 0 and only moves forward. Two answers with the same name therefore
     * come back in the order they were sent.
     */
    private int seen;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the browser view exists
        // before the first plugin call.
        window = Robolectric.buildActivity(LoadingActivity.class).setup();
        page = window.get();
    }

    @After
    public void tearDown() {
        // Destroying the activity after each test keeps its views and receivers from outliving
        // that test.
        window.destroy();
    }

    /**
     * Every argument goes over as a string, as from script. Results arrive later as scripts and
     * are read with callback.
     */
    private void call(String method, String... params) throws Exception {
        page.callPlugin("uexAppStoreMgr", method, params);
    }

    /** Runs the main looper until the page gets the named callback; gives its data argument. */
    private String callback(String name) throws Exception {
        // Only scripts whose first argument is 0 match. A callback sent with any other first
        // argument is never returned, and the loop keeps waiting.
        String head = "uexAppStoreMgr." + name + "(0,";
        // Up to 3000 rounds of idling plus a 10 ms sleep, roughly 30 seconds. The sleep gives
        // background threads time to post their results to the main looper.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> scripts = page.getBrowserView().getScripts();
            for (int j = seen; j < scripts.size(); j++) {
                String script = scripts.get(j);
                int at = script.indexOf(head);
                if (at >= 0) {
                    seen = j + 1;
                    // Skips the two characters after the head and stops at the last ");}". For a
                    // script "uexAppStoreMgr.cbOpen(0,0,null);}" the head ends after "(0,", the
                    // next two characters "0," are skipped, and the data is null.
                    String data = script.substring(at + head.length() + 2, script.lastIndexOf(");}"));
                    // A quoted argument loses its outer quotes and is unescaped, \' first and then
                    // \\, so 'it\'s' gives it's. Unquoted values such as JSON objects or null pass
                    // through as they stand.
                    return data.startsWith("'") ? data.substring(1, data.length() - 1).replace("\\'", "'")
                            .replace("\\\\", "\\") : data;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no callback " + name);
    }

    @Test
    public void listsAppsCategoriesAndACategorysApps() throws Exception {
        // open with only a URL sets the server without placing any view on the page.
        call("open", server.baseUrl());
        call("getAppList", "{\"opId\":\"7\",\"type\":\"appList\"}");
        JSONObject apps = new JSONObject(callback("cbGetAppList"));
        // The opId sent in the request is echoed back, so a caller can match answers to requests.
        assertEquals("7", apps.getString("opId"));
        assertEquals(4, apps.getJSONArray("info").length());

        call("getCategoryList");
        String categories = callback("cbGetCategoryList");
        // The answer is the assertion message, so a failure shows what came back.
        assertTrue(categories, categories.contains("Office") && categories.contains("HR"));

        // With type appTypeList, key is a category name, and only that category's apps are
        // returned.
        call("getAppList", "{\"opId\":\"8\",\"type\":\"appTypeList\",\"key\":\"HR\"}");
        JSONArray hr = new JSONObject(callback("cbGetAppList")).getJSONArray("info");
        assertEquals(1, hr.length());
        assertEquals("Leave", hr.getJSONObject(0).getString("name"));
    }

    @Test
    public void answersAnEmptyAppListRequestWithAFailure() throws Exception {
        call("open", server.baseUrl());
        // An empty parameter string is answered through the same callback, with status fail,
        // rather than dropped.
        call("getAppList", "");
        JSONObject answer = new JSONObject(callback("cbGetAppList"));
        assertEquals("fail", answer.getString("status"));
        assertEquals("parm_error", answer.getString("info"));
    }

    /** The store view of that class that stands over the page, after the main looper has run; null when none. */
    private <T extends View> T shown(Class<T> type) {
        // Idling first lets views posted by earlier plugin calls get attached before the search.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup window = page.getBrowserView().getBrowserWindow();
        // Only direct children of the browser window are checked, and the first match wins.
        for (int i = 0; i < window.getChildCount(); i++) {
            if (type.isInstance(window.getChildAt(i))) {
                return type.cast(window.getChildAt(i));
            }
        }
        return null;
    }

    private <T extends View> T await(Class<T> type) throws Exception {
        // Waits until the view appears, then looks it up again, since the condition's result is
        // only a boolean.
        await(() -> shown(type) != null);
        return shown(type);
    }

    private File widgetConfig(String appId) {
        // Path of the app's widget config, as the store itself computes it.
        return new File(AppStoreUtils.getConfigPathByAppId(appId));
    }

    /** My apps, asked again until the answer holds appId or not, as wanted (the store writes its database off the main thread). */
    private boolean myAppsHold(String appId, boolean wanted) throws Exception {
        // Up to 50 rounds of 20 ms sleeps, each after a full callback wait.
        for (int i = 0; i < 50; i++) {
            call("getMyApps");
            // Matching the id with its quotes keeps wgt1 from matching inside a longer id such as
            // wgt10.
            if (callback("cbGetMyApps").contains("\"" + appId + "\"") == wanted) {
                return wanted;
            }
            Thread.sleep(20);
        }
        // Returning the opposite of wanted makes assertTrue(...,true) and assertFalse(...,false)
        // fail only when the wanted state never arrived.
        return !wanted;
    }

    @Test
    public void entersAndClosesTheStore() throws Exception {
        // The four numbers before the URL are the view's position and size on the page.
        call("open", "0", "0", "320", "480", server.baseUrl());
        assertEquals("null", callback("cbOpen"));
        call("enterAppStore");
        // Entering answers 1 and closing answers 0, the two states of the store view.
        assertEquals("1", callback("cbEnterAppStore"));
        assertTrue(await(AppListMainView.class) != null);

        call("closeAppStore");
        assertEquals("0", callback("cbCloseAppStore"));
        // After closing, the list view must be gone from the browser window, not just hidden.
        assertEquals(null, shown(AppListMainView.class));
        call("close");
    }

    @Test
    public void searchesAppsByName() throws Exception {
        call("open", server.baseUrl());
        // The search key EXP is expected to find the app named Expenses.
        call("getAppList", "{\"opId\":\"1\",\"type\":\"searchAppList\",\"key\":\"EXP\"}");
        JSONArray found = new JSONObject(callback("cbGetAppList")).getJSONArray("info");
        assertEquals(1, found.length());
        assertEquals("wgt1", found.getJSONObject(0).getString("appId"));

        // searchApp answers by starting AppSearchActivity, not through a callback.
        call("searchApp");
        assertEquals(AppSearchActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsAnAppsDetailAndItsEvaluations() throws Exception {
        call("open", server.baseUrl());
        call("getAppDetail", "wgt1");
        JSONObject detail = new JSONObject(callback("cbGetAppDetail"));
        assertEquals("Expenses", detail.getJSONObject("appDetail").getString("name"));
        assertEquals("0", detail.getJSONObject("appDetail").getString("state"));

        // Evaluations take a JSON parameter naming the app, while getAppDetail takes the bare id.
        call("getAppEvalute", "{\"appId\":\"wgt1\"}");
        JSONArray evaluations = new JSONObject(callback("cbGetAppEvalute")).getJSONObject("info")
                .getJSONArray("evaluteList");
        assertEquals(2, evaluations.length());
        // Checking the first entry also checks that the server's order is kept.
        assertEquals("liuyang", evaluations.getJSONObject(0).getString("username"));
    }

    @Test
    public void submitsAnEvaluationAndRefusesAnEmptyOne() throws Exception {
        call("open", "0", "0", "320", "480", server.baseUrl());
        call("openAppDetail", "wgt2");
        assertTrue(await(AppInfoView.class) != null);
        call("openSubmitAppEvaluate", "wgt2");
        SubmitAppDiscussView form = await(SubmitAppDiscussView.class);
        ((RatingBar) form.findViewById(EUExUtil.getResIdID("userScore"))).setRating(4);
        View submit = form.findViewById(EUExUtil.getResIdID("submitButton"));
        // A rating with no text is refused with a toast, and the form stays open.
        submit.performClick();
        assertEquals("Please write your review", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(EUExUtil.getResIdID("contentEdit"))).setText("Great app");
        submit.performClick();
        // A valid submit closes the form before the thank-you toast is checked.
        await(() -> shown(SubmitAppDiscussView.class) == null);
        assertEquals("Thank you for your review", ShadowToast.getTextOfLatestToast());
        call("getAppEvalute", "{\"appId\":\"wgt2\"}");
        // Reading the evaluations again proves the review reached the server, not just the form.
        assertTrue(callback("cbGetAppEvalute").contains("Great app"));
        call("closeAppDetial");
        call("close");
    }

    @Test
    public void pagesOnThroughAnAppsEvaluationsAfterARefresh() throws Exception {
        call("open", "0", "0", "320", "480", server.baseUrl());
        // Twenty-five reviews fill more than two pages of 10.
        for (int i = 1; i <= 25; i++) {
            call("submitAppEvalute", "{\"appId\":\"wgt2\",\"userName\":\"lina\",\"evaluteInfo\":\"review " + i
                    + "\",\"starLevel\":\"4\"}");
            // Each answer is consumed, so seen moves past it and later callback calls start after
            // the submits.
            callback("cbSubmitAppEvalute");
        }
        call("openAppDetail", "wgt2");
        AppInfoView detail = await(AppInfoView.class);
        // The tab bar is the first child of the scroll view, and tab index 1 opens the reviews
        // list.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) detail.findViewById(EUExUtil.getResIdID("scrollView"))).getChildAt(0);
        tabs.getChildAt(1).performClick();
        ListView reviews = detail.findViewById(EUExUtil.getResIdID("listView"));
        // Two rows are not reviews: the refresh row at index 0 and the load-more row at the end.
        // That is why 2 is subtracted from the count.
        IntSupplier shown = () -> reviews.getAdapter() == null ? 0 : reviews.getAdapter().getCount() - 2;
        await(() -> shown.getAsInt() == 10);
        Adapter rows = reviews.getAdapter();
        rows.getView(rows.getCount() - 1, null, reviews).performClick(); // load more
        await(() -> shown.getAsInt() == 20);
        // Refresh drops the list back to the first page of 10.
        rows.getView(0, null, reviews).performClick(); // refresh
        await(() -> shown.getAsInt() == 10);
        rows.getView(rows.getCount() - 1, null, reviews).performClick(); // load more
        // Loading more right after a refresh checks that paging restarted instead of continuing
        // from the third page.
        await(() -> shown.getAsInt() > 10);
        // Index 11 is the eleventh review, because row 0 is the refresh row. The test expects
        // newest first: 25 down to 16 fill the first page, so 15 opens the second page. A paging
        // that did not restart would put 5 here.
        assertEquals("review 15", ((AppBean) rows.getItem(11)).getAppEvaluteInfo());
        call("closeAppDetial");
        call("close");
    }

    @Test
    public void installsAWidgetShowsItInMyAppsAndDeletesIt() throws Exception {
        // Downloads need mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        call("open", server.baseUrl());
        String app = "{\"appId\":\"wgt1\",\"appCategoryName\":\"AppCanWgt\",\"name\":\"Expenses\"}";
        call("loadWidget", app);
        String status = "";
        // loadWidget answers several times. A status of 0 fails the test, and any other status
        // besides 1 makes the loop read the next answer, up to 10.
        for (int i = 0; i < 10 && !status.equals("1"); i++) {
            status = new JSONObject(callback("cbLoadWidget")).getString("status");
            assertFalse(status.equals("0"));
        }
        assertTrue(widgetConfig("wgt1").exists());
        assertTrue(myAppsHold("wgt1", true));

        // deleteMyApps takes an array of the same app JSON that loadWidget took.
        call("deleteMyApps", "[" + app + "]");
        assertEquals("1", callback("cbDeleteMyApps"));
        assertFalse(widgetConfig("wgt1").exists());
        assertFalse(myAppsHold("wgt1", false));
    }

    @Test
    public void downloadsANativeAppHandsItToTheInstallerAndListsItOnceAdded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gets the server's store state, creating it if absent, so the test can change it while
        // the plugin runs.
        AppStoreApi.Store store = server.state().part(AppStoreApi.Store.class, AppStoreApi.Store::new);
        store.paidUser = true; // the seed's native app is priced: paid for while this test downloads it
        call("open", server.baseUrl());
        call("loadWidget", "{\"appId\":\"nat1\",\"appCategoryName\":\"Native\",\"name\":\"Scanner\"}");
        // A one-slot array lets the lambda store the intent it finds.
        Intent[] install = new Intent[1];
        await(() -> (install[0] = shadowOf(page).getNextStartedActivity()) != null);
        store.paidUser = false;
        // The installer intent must point at the downloaded file, byte for byte what the server
        // served.
        assertEquals("package com.scal.scanner 3.1", new String(Files.readAllBytes(new File(install[0].getData().getPath())
                .toPath()), StandardCharsets.UTF_8));
        call("getMyApps");
        // Downloading alone must not add a native app to my apps.
        assertFalse(callback("cbGetMyApps").contains("nat1"));

        // the system installer installs the package and tells the apps
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "com.scal.scanner";
        scanner.versionName = "3.1";
        shadowOf(page.getPackageManager()).installPackage(scanner);
        // The broadcast is what makes the store report the install and add the app.
        page.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.scal.scanner")));
        String status = "";
        for (int i = 0; i < 10 && !status.equals("1"); i++) {
            status = new JSONObject(callback("cbLoadWidget")).getString("status");
            assertFalse(status.equals("0"));
        }
        assertTrue(myAppsHold("nat1", true));
        CountDownLatch done = new CountDownLatch(1); // the install report and the package's removal end before it
        // SERIAL_EXECUTOR runs tasks one at a time in submission order. The latch therefore opens
        // only after every task queued before it has run.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    @Test
    public void offersAnInstalledNativeAppsUpdateAndLeavesItAloneWhenAnotherPackageIsAdded() throws Exception {
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "com.scal.scanner";
        scanner.versionName = "3.9";
        // The package is already installed before loadWidget, so the store finds an installed
        // version.
        shadowOf(page.getPackageManager()).installPackage(scanner);
        call("open", server.baseUrl());
        call("loadWidget", "{\"appId\":\"nat1\",\"appCategoryName\":\"Native\",\"name\":\"Scanner\","
                + "\"pkgName\":\"com.scal.scanner\",\"pkgUrl\":\"" + server.baseUrl() + "/appstore/package/nat1\","
                + "\"installVersion\":\"3.9\",\"maxVersion\":\"3.10\"}");
        // An update dialog is expected, so 3.10 must count as newer than 3.9. That holds only when
        // the parts compare as numbers (10 > 9), not as text.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue("no update offered", ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Update now?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Script count before the unrelated install, so only scripts sent after it are checked.
        int before = page.getBrowserView().getScripts().size();

        // the user then installs another app
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.versionName = "1.0";
        shadowOf(page.getPackageManager()).installPackage(notes);
        page.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = page.getBrowserView().getScripts();
        for (String script : scripts.subList(before, scripts.size())) {
            // An added package other than the one being handled must not produce a load report.
            assertFalse(script, script.contains("uexAppStoreMgr.cbLoadWidget("));
        }
        Thread.sleep(300); // the store takes another load of nat1 within 300 ms (a later test's) as a repeat
    }

    @Test
    public void tellsTheVersionAndWhetherAnInstalledWidgetHasAnUpdate() throws Exception {
        call("open", server.baseUrl());
        call("getAppVersionInfo", "{\"appId\":\"wgt2\"}");
        // Widget version info sits under info.version.
        assertEquals("2.0.0", new JSONObject(callback("cbGetAppVersionInfo")).getJSONObject("info").getString("version"));
        call("getAppVersionInfo", "{\"appId\":\"nope\"}");
        JSONObject unknown = new JSONObject(callback("cbGetAppVersionInfo"));
        assertEquals("fail", unknown.getString("status"));
        assertEquals("no such app", unknown.getString("info"));

        String app = "{\"appId\":\"wgt1\",\"appCategoryName\":\"AppCanWgt\",\"installVersion\":\"1.0.0\"}";
        call("checkUpdate", app);
        // With no widget config on disk, the app counts as not installed, and no update is
        // reported (status 0).
        assertEquals(0, new JSONObject(callback("cbCheckUpdate")).getInt("status"));
        widgetConfig("wgt1").getParentFile().mkdirs();
        // A minimal config claiming version 1.0.0 makes the widget look installed.
        try (FileWriter out = new FileWriter(widgetConfig("wgt1"))) {
            out.write("<widget appId=\"wgt1\" version=\"1.0.0\"/>");
        }
        call("checkUpdate", app);
        JSONObject update = new JSONObject(callback("cbCheckUpdate"));
        // The config is deleted before the assertions, so a failed check does not leave it for
        // later tests.
        FileUtils.DeleteFile(widgetConfig("wgt1").getParentFile());
        assertEquals(1, update.getInt("status"));
        // Here info is a JSON object encoded as a string, so it is parsed again.
        assertEquals("1.0.1", new JSONObject(update.getString("info")).getString("version"));
    }

    @Test
    public void opensTheTilesHomePageMoreTilesAndTheSubAppManager() throws Exception {
        // Same geometry-then-URL arguments as open, for the tiles home page.
        call("openTilesHomePage", "0", "0", "320", "480", server.baseUrl());
        assertEquals("null", callback("cbOpenTilesHomePage"));
        assertTrue(await(AppTileMainView.class) != null);
        call("getTiles");
        assertEquals("ok", new JSONObject(callback("cbGetTiles")).getString("status"));

        call("openMoreTiles");
        // This answer's name starts with on, not cb, so the helper must be given the exact name.
        assertEquals("1", callback("onOpenMoreTiles"));
        assertTrue(await(TileListMgrView.class) != null);
        call("closeMoreTiles");
        assertEquals("0", callback("cbCloseMoreTiles"));
        assertEquals(null, shown(TileListMgrView.class));

        call("openSubAppMgr");
        assertEquals("1", callback("cbOpenSubAppMgr"));
        assertTrue(await(SubAppListMgrView.class) != null);
        call("closeSubAppMgr");
        assertEquals("0", callback("cbCloseSubAppMgr"));

        call("closeTilesHomePage");
        assertEquals("0", callback("cbCloseTilesHomePage"));
        assertEquals(null, shown(AppTileMainView.class));
    }

    @Test
    public void takesTheUserAndTheOptions() throws Exception {
        call("open", "0", "0", "320", "480", server.baseUrl());
        // The user name comes from loginName; the tenant and domain fields do not set it.
        call("setUserInfo", "{\"tenantAccount\":\"scal\",\"domainName\":\"hq\",\"loginName\":\"lina\"}");
        assertEquals("lina", UserInfoVO.getUserName());
        // The first argument is left empty, and the user name is taken from the JSON in the
        // second.
        call("setKeyAndValue", "", "{\"username\":\"lina\",\"password\":\"pass1234\"}");
        assertEquals("lina", AppStoreURLMgr.getUserName());
        call("getAppStoreHost");
        // The host reported back is the base URL given to open.
        assertEquals(server.baseUrl(), callback("cbGetAppStoreHost"));

        // With the classification list turned off, entering the store shows the flat AppListView.
        call("setOption", "{\"IS_SHOW_CLASSIFICATION_APP_LIST\":false}");
        call("enterAppStore");
        assertTrue(await(AppListView.class) != null);
        call("closeAppStore");
        // Restores true, the setting under which entersAndClosesTheStore gets AppListMainView.
        call("setOption", "{\"IS_SHOW_CLASSIFICATION_APP_LIST\":true}");
        call("close");
    }
}
