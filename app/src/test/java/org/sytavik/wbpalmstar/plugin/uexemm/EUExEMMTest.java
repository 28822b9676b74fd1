/*
 * Drives the EMM plug-in the way page script does: each test calls plug-in methods by name on a
 * LoadingActivity page and reads the JavaScript callbacks collected by the page's browser view.
 * The inherited server answers the network side and exposes its state for setup and checks. The
 * open helper clears the agent's held plug-in and start listener, builds a fresh page, initialises
 * EMM and sets the host to the server's base URL, so each test starts after that order of calls.
 * The callback helper runs the main looper until a script naming the wanted callback appears after
 * the last one consumed, and returns its data argument; answer parses that as JSON. Static
 * switches such as the platform version and root checking are changed by some tests and put back
 * in tearDown.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.sytavik.wbpalmstar.engine.LoadingActivity;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppStatusVO;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.upgrade.EMMUpgradeUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.upgrade.widgetpatch.WidgetPatchDownloadTask;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.rongcloud.rce.WithStandInServer;
import standin.server.AppStoreApi;
import standin.server.EmmApi;
import standin.server.Reply;

/** The EMM plug-in's jobs as page script runs them through the host, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EUExEMMTest extends WithStandInServer {

    /**
     * The page of the current test; open replaces it, and call and callback always use the latest
     * one.
     */
    private LoadingActivity page;
    /**
     * How many of the page's collected scripts callback has consumed; searches start here, so each
     * answer is read once and repeated calls of one method read their answers in order.
     */
    private int seen;

    /**
     * Every test starts on a page whose intent names no app id, already initialised and pointed at
     * the server.
     */
    @Before
    public void setUp() throws Exception {
        open(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class));
    }

    /** Opens the page of the widget that the intent names, and sets the EMM host as page script does. */
    private void open(Intent widget) throws Exception {
        // the agent keeps the first plug-in it is given: each page starts without one, as in a new process
        java.lang.reflect.Field plugin = EMMAgent.class.getDeclaredField("mEMM");
        plugin.setAccessible(true);
        plugin.set(EMMAgent.getInstance(), null);
        // The static start-result listener is cleared too, so one left by an earlier page is not
        // kept.
        EMMAgent.mStartResultListener = null;
        // setup() takes the activity through its lifecycle to resumed before any plug-in call.
        page = Robolectric.buildActivity(LoadingActivity.class, widget).setup().get();
        // A new page has its own script list, so the consumed count starts over.
        seen = 0;
        call("initEMM");
        // The init answer is awaited before the host is set.
        callback("cbInitEMM");
        // The host set here is the server's base URL, which getEMMHost reads back in the first
        // test.
        call("setEMMHost", "{\"EMMHost\":\"" + server.baseUrl() + "\"}");
    }

    /**
     * Puts back the static platform version, 4, and root checking that some tests change, since
     * static fields outlive a single test.
     */
    @After
    public void tearDown() {
        EMMAgent.PLATFORM_VERSION = 4;
        AppStatusVO.setCheckRoot(false);
    }

    private void call(String method, String... params) throws Exception {
        // Parameters pass to the plug-in as given; none at all is a call with no arguments.
        page.callPlugin("uexEMM", method, params);
    }

    /** Runs the main looper until the page gets the named callback (of uexEMM unless named in full); gives its data argument. */
    private String callback(String name) throws Exception {
        // A name with a dot is used whole, so callbacks of other plug-ins, such as
        // uexAppStoreMgr.cbLoadWidget, can be awaited as well.
        String head = (name.contains(".") ? name : "uexEMM." + name) + "(";
        // Up to 3000 rounds of idling and a 10 ms sleep, about 30 seconds plus idle time, before
        // giving up.
        for (int i = 0; i < 3000; i++) {
            // Idling runs the tasks posted to the main looper, including those posted from worker
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> scripts = page.getBrowserView().getScripts();
            // Only scripts added since the last consumed one are searched, oldest first.
            for (int j = seen; j < scripts.size(); j++) {
                String script = scripts.get(j);
                int at = script.indexOf(head);
                if (at >= 0) {
                    // Marks this script consumed, so the next wait for the same name finds the
                    // following answer.
                    seen = j + 1;
                    // args is the text between the callback's opening parenthesis and the script's
                    // last ");}".
                    String args = script.substring(at + head.length(), script.lastIndexOf(");}"));
                    // Skips the first two comma-separated arguments: for args 0,1,'ok' the data is
                    // 'ok'.
                    String data = args.substring(args.indexOf(',', args.indexOf(',') + 1) + 1);
                    // Single-quoted data loses its quotes and has escaped quotes and backslashes
                    // undone, so 'ok' gives ok; other data, such as null or bare JSON, comes back
                    // as it is.
                    return data.startsWith("'") ? data.substring(1, data.length() - 1).replace("\\'", "'")
                            .replace("\\\\", "\\") : data;
                }
            }
            Thread.sleep(10);
        }
        // The message lists every script the page collected, to show what did arrive.
        throw new AssertionError("no callback " + name + " in " + page.getBrowserView().getScripts());
    }

    @Test
    public void setsAndReadsTheHost() throws Exception {
        call("getEMMHost");
        assertEquals(server.baseUrl(), callback("cbGetEMMHost"));
    }

    @Test
    public void startReportThenLogInRefusesAWrongPasswordAndLogsOut() throws Exception {
        call("widgetStartReport", "{\"tenantAccount\":\"scal\"}");
        // The start report is awaited to status ok before its policy is read.
        assertEquals("ok", new JSONObject(callback("onStartReportComplete")).getString("status"));
        call("getDisablePlugins");
        // The disabled plug-in list comes from the start report's answer and names uexCamera.
        assertTrue(callback("cbGetDisablePlugins").contains("uexCamera"));

        // A wrong password is answered through cbLogin with status fail.
        call("login", "{\"loginName\":\"lina\",\"password\":\"wrong\"}");
        JSONObject refused = new JSONObject(callback("cbLogin"));
        assertEquals("fail", refused.getString("status"));

        call("login", "{\"loginName\":\"lina\",\"password\":\"lina123\"}");
        JSONObject login = new JSONObject(callback("cbLogin"));
        assertEquals("ok", login.getString("status"));
        // The token from the login answer is the one getAccessToken gives back.
        String token = login.getJSONObject("info").getString("accessToken");
        call("getAccessToken");
        assertEquals(token, callback("cbGetAccessToken"));

        call("logout");
        assertEquals("ok", new JSONObject(callback("cbLogout")).getString("status"));
        // A second logout, with no one logged in, fails.
        call("logout");
        assertEquals("fail", new JSONObject(callback("cbLogout")).getString("status"));
    }

    @Test
    public void aLogInWhoseDetailsDontParseDoesNotLogInTheUserBefore() throws Exception {
        // A successful login first, whose token is then removed.
        startReport();
        call("login", "{\"loginName\":\"lina\",\"password\":\"lina123\"}");
        assertEquals("ok", answer("cbLogin").getString("status"));
        call("removeAccessToken");

        // The name holds an unescaped double quote, so this argument is not valid JSON.
        call("login", "{\"loginName\":\"o\"neil\",\"password\":\"x\"}");
        // the previous user's log-in would be answered within this time
        for (int i = 0; i < 40; i++) {
            // About two seconds in all: 40 rounds of idling and a 50 ms sleep.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // No cbLogin appears after the last consumed script, so the earlier user's login is not
        // answered again.
        assertFalse(page.getBrowserView().getScripts().subList(seen, page.getBrowserView().getScripts().size()).stream()
                .anyMatch(script -> script.contains("uexEMM.cbLogin(")));
        call("getAccessToken");
        // Still empty: the token removed above is not restored by the refused call.
        assertEquals("", callback("cbGetAccessToken").replace("'", ""));
    }

    /** The start report, which also keeps the tenant account that the account calls need. */
    private void startReport() throws Exception {
        call("widgetStartReport", "{\"tenantAccount\":\"scal\"}");
        callback("onStartReportComplete");
    }

    /**
     * Parses the named callback's data as a JSON object, which fails for data that is not an
     * object, such as null.
     */
    private JSONObject answer(String callback) throws Exception {
        return new JSONObject(callback(callback));
    }

    @Test
    public void theStartReportsPolicyReachesTheEngineAndThePage() throws Exception {
        startReport();
        // The disabled plug-ins and sub-windows reach the engine's root widget, not only the
        // plug-in.
        assertTrue(page.getBrowserView().getRootWidget().disablePluginsList.contains("uexCamera"));
        assertTrue(page.getBrowserView().getRootWidget().disableSonWindowsList.contains("detail"));
        call("getDisableWindows");
        // The disabled windows come as one string: two names, comma-separated, with a trailing
        // colon.
        assertEquals("secret,detail:", callback("cbGetDisableWindows"));
        call("updateParams");
        assertEquals("blue", answer("cbUpdateParams").getString("theme"));
        call("getWidgetReportResult");
        assertEquals("1", answer("cbGetWidgetReportResult").getString("widgetStatus"));
        call("getTenantAccount");
        assertEquals("scal", callback("cbGetTenantAccount"));
        call("getWidgetInfo");
        // With no app id in the intent, the widget's appId is the page's package name.
        assertEquals(page.getPackageName(), answer("cbGetWidgetInfo").getString("appId"));
        call("getSoftToken");
        // The soft token is checked only for its length, 32 characters.
        assertEquals(32, callback("cbGetSoftToken").length());
        call("getLoginProperty");
        assertEquals("Scal Portal", answer("cbGetLoginProperty").getJSONObject("info").getString("loginTitle"));
    }

    /** The start report of an app whose server offers a new version: the offer's dialog. */
    private Dialog newVersionOffer() throws Exception {
        // A new page whose intent names an app id for which the server offers a newer version;
        // open resets the agent for it.
        open(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class)
                .putExtra(LoadingActivity.EXTRA_APP_ID, "cn.com.scal.portal.old"));
        call("widgetStartReport", "{\"tenantAccount\":\"scal\"}");
        // A one-slot array lets the lambda keep the dialog it looked at; anyMatch stops at the
        // match, so the slot then holds the offer.
        Dialog[] offer = new Dialog[1];
        await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(shown ->
                (offer[0] = shown).findViewById(id("plugin_uexemm_new_app_dialog_msg")) != null));
        return offer[0];
    }

    @Test
    public void downloadsTheNewVersionAndHandsItToTheInstaller() throws Exception {
        // External storage reads as mounted for this test's download.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Dialog offer = newVersionOffer();
        Button update = offer.findViewById(id("plugin_uexemm_new_app_dailog_right_btn"));
        assertEquals("Update now", update.getText().toString());
        // Clicking update starts the download; the next started activity is the installer's
        // intent.
        update.performClick();
        Intent[] install = new Intent[1];
        await(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // A view intent whose data is the path of the downloaded file.
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        // The file holds the bytes the server served for the new version.
        assertEquals("package portal-2.0.apk", new String(Files.readAllBytes(new File(install[0].getData().getPath()).toPath()),
                StandardCharsets.UTF_8));
        Button later = offer.findViewById(id("plugin_uexemm_new_app_dailog_right_btn"));
        assertEquals("Later", later.getText().toString());
        later.performClick();
        // Putting the offer off lets the start report finish with status ok.
        assertEquals("ok", answer("onStartReportComplete").getString("status"));
    }

    @Test
    public void aPatchDownloadResumedWithAPartialAnswerKeepsTheBytesHadBefore() throws Exception {
        String url = server.baseUrl() + "/emm/patch/p1.zip";
        // The server answers with 206 Partial Content, the four bytes "tail" and the range bytes 4
        // to 7 of 8.
        server.route("GET", "/emm/patch/p1.zip", call -> Reply.status(206, "tail").header("Content-Range", "bytes 4-7/8"));
        File had = new File(page.getCacheDir(), "p1.zip");
        // The four bytes already on disk, the first half of the eight.
        Files.write(had.toPath(), "head".getBytes(StandardCharsets.UTF_8));
        // Records the pending patch with 8 and 4, the total length and the bytes already had, the
        // same numbers the task is given below.
        EMMUpgradeUtils.updateUpdateVO(page, had.getPath(), "patch", url, 8, 4);
        EMMStartReportResVO status = new EMMStartReportResVO();
        status.pkgType = "patch";
        status.needConfirm = "false";
        WidgetPatchDownloadTask task = new WidgetPatchDownloadTask(page, status, null, null, null);
        // Resumes from byte 4 of 8.
        task.execute(url, 4, 8);
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // The path is read back from the stored record, so the check follows wherever the task
        // wrote.
        File patch = new File(EMMUpgradeUtils.getUpdateVO(page, "patch", url).filePath);
        // head and tail joined: the resumed part was appended after the old bytes rather than
        // written over them.
        assertEquals("headtail", new String(Files.readAllBytes(patch.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void offersTheNewVersionAndGoesOnWhenItIsPutOff() throws Exception {
        Dialog offer = newVersionOffer();
        TextView message = offer.findViewById(id("plugin_uexemm_new_app_dialog_msg"));
        assertEquals("Version 2.0 is out.", message.getText().toString());
        // In this dialog the left button is the one labelled Later.
        Button later = offer.findViewById(id("plugin_uexemm_new_app_dailog_left_btn"));
        assertEquals("Later", later.getText().toString());
        later.performClick();
        assertEquals("ok", answer("onStartReportComplete").getString("status"));
    }

    private int id(String name) {
        // Ids are looked up by resource name in the page's package; getIdentifier gives 0 for an
        // unknown name, and findViewById then finds nothing.
        return page.getResources().getIdentifier(name, "id", page.getPackageName());
    }

    @Test
    public void accountCallsBeforeTheTenantIsKnownAskForTheFirstStart() throws Exception {
        // No start report ran in this test, so no tenant is known.
        call("regist", "{\"loginName\":\"wang\",\"password\":\"w1\"}");
        // Instead of answering, the plug-in asks the page for a first start, with null as its
        // data.
        assertEquals("null", callback("onAppFirstStart"));
    }

    @Test
    public void registersChangesThePasswordAndSignsOnAnotherApp() throws Exception {
        startReport();
        call("regist", "{\"loginName\":\"wang\",\"password\":\"w1\"}");
        assertEquals("ok", answer("cbRegist").getString("status"));
        // Registering the same name again fails, even with another password.
        call("regist", "{\"loginName\":\"wang\",\"password\":\"w2\"}");
        assertEquals("fail", answer("cbRegist").getString("status"));

        call("login", "{\"loginName\":\"wang\",\"password\":\"w1\"}");
        String token = answer("cbLogin").getJSONObject("info").getString("accessToken");
        // A wrong old password is refused.
        call("changePassword", "{\"oldPassword\":\"nope\",\"newPassword\":\"w2\"}");
        assertEquals("fail", answer("cbChangePassword").getString("status"));
        call("changePassword", "{\"oldPassword\":\"w1\",\"newPassword\":\"w2\"}");
        assertEquals("ok", answer("cbChangePassword").getString("status"));
        call("login", "{\"loginName\":\"wang\",\"password\":\"w2\"}");
        assertEquals("ok", answer("cbLogin").getString("status"));

        // The token from the login before the password change still signs on and names the user.
        call("ssoLogin", "{\"accessToken\":\"" + token + "\"}");
        JSONObject sso = answer("cbSsoLogin");
        assertEquals("wang", sso.getJSONObject("info").getString("loginName"));
        // An unknown token fails.
        call("ssoLogin", "{\"accessToken\":\"forged\"}");
        assertEquals("fail", answer("cbSsoLogin").getString("status"));
        call("removeAccessToken");
        call("getAccessToken");
        // Once removed, the token reads back empty.
        assertEquals("", callback("cbGetAccessToken").replace("'", ""));
    }

    @Test
    public void bindsTheDeviceToAUserChecksTheBindCodeAndReleasesIt() throws Exception {
        // Binding runs without a start report; its answer carries the bind code to check.
        call("bindUserRelation", "{\"loginName\":\"liuyang\",\"password\":\"liu123\"}");
        JSONObject bound = answer("cbBindUserRelation");
        String code = bound.getJSONObject("info").getString("bindCode");
        // A code other than the issued one fails.
        call("validateBindCode", "{\"bindCode\":\"000000\"}");
        assertEquals("fail", answer("cbValidateBindCode").getString("status"));
        call("validateBindCode", "{\"bindCode\":\"" + code + "\"}");
        assertEquals("ok", answer("cbValidateBindCode").getString("status"));
        call("boundOtherInfo", "{\"phone\":\"13800000000\"}");
        assertEquals("ok", answer("cbBoundOtherInfo").getString("status"));

        call("releaseUserRelation", "{}");
        assertEquals("ok", answer("cbReleaseUserRelation").getString("status"));
        // With the relation already released, a second release fails.
        call("releaseUserRelation", "{}");
        assertEquals("fail", answer("cbReleaseUserRelation").getString("status"));
    }

    @Test
    public void fetchesTheUsersCaCertificateWithTheCheckCodeAndLogsIn() throws Exception {
        startReport();
        // The second argument turns on certificate login against the server's URL, which first
        // shows a dialog asking for the check code.
        call("login", "{\"loginName\":\"lina\",\"password\":\"lina123\"}",
                "{\"isCaAuth\":true,\"caUrl\":\"" + server.baseUrl() + "\"}");
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog query = ShadowDialog.getLatestDialog();
        ((EditText) query.findViewById(id("plugin_uexemm_query_ueser_cert_check_code_et"))).setText("CA-7731");
        // Submitting the code completes the login.
        query.findViewById(id("plugin_uexemm_query_ueser_cert_btn")).performClick();
        JSONObject login = answer("cbLogin");
        assertEquals("ok", login.getString("status"));
        assertEquals("lina", login.getJSONObject("info").getString("loginName"));
    }

    @Test
    public void listsTheGridsAndLogsInOnOne() throws Exception {
        startReport();
        call("getGridList");
        JSONObject grids = answer("cbGetGridList");
        // Each grid carries a jwtKey; the first is east.
        assertEquals("east", grids.getJSONArray("info").getJSONObject(0).getString("jwtKey"));
        // the plug-in keeps the list right after handing it to the page, on the request's thread
        await(() -> page.getSharedPreferences("gridlist", 0).contains("east"));
        // The login names its grid by jwtKey.
        call("login", "{\"loginName\":\"lina\",\"password\":\"lina123\",\"jwtKey\":\"east\"}", "1");
        // The login answer reports the grid it went to.
        assertEquals("east", answer("cbLogin").getJSONObject("info").getString("grid"));
    }

    @Test
    public void fetchesTheVerificationImageAndChecksAJwtToken() throws Exception {
        call("getVerificationImage");
        // The image is saved to a local path given in the answer.
        String image = answer("cbGetVerificationImage").getJSONObject("info").getString("imagePath");
        byte[] png = Files.readAllBytes(new File(image).toPath());
        // The second byte of the PNG signature is P, so the saved file holds a PNG image.
        assertEquals('P', png[1]);

        startReport();
        call("login", "{\"loginName\":\"lina\",\"password\":\"lina123\"}");
        String token = answer("cbLogin").getJSONObject("info").getString("accessToken");
        // The token passes only with the user id it was issued for: u1001 passes, u1002 fails.
        call("valitionJwtToken", "{\"jwtToken\":\"" + token + "\",\"userId\":\"u1001\"}");
        assertEquals("ok", answer("cbValitionJwtToken").getString("status"));
        call("valitionJwtToken", "{\"jwtToken\":\"" + token + "\",\"userId\":\"u1002\"}");
        assertEquals("fail", answer("cbValitionJwtToken").getString("status"));
    }

    @Test
    public void encryptsAndDecryptsAFile() throws Exception {
        File plain = new File(page.getFilesDir(), "note.txt");
        byte[] text = "quarterly figures".getBytes(StandardCharsets.UTF_8);
        Files.write(plain.toPath(), text);
        // The file is encrypted in place: the answer is its own path.
        call("fileEncrypt", plain.getPath());
        assertEquals(plain.getPath(), callback("cbFileEncrypt"));

        File copy = new File(page.getFilesDir(), "out/note.txt");
        // The target is given as a file URL in a subdirectory; the answer is the plain path.
        call("fileDecrypt", plain.getPath(), "file://" + copy.getPath());
        assertEquals(copy.getPath(), callback("cbFileDecrypt"));
        // Decrypting the encrypted file gives back the original bytes.
        assertTrue(Arrays.equals(text, Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void analyticsEventsAreCountedOnPlatformThreeOnly() throws Exception {
        // On the default platform version the event call is refused with an onError naming the
        // method.
        call("beginEvent", "open", "menu");
        assertTrue(callback("onError").contains("beginEvent"));

        // A static field; tearDown puts it back to 4.
        EMMAgent.PLATFORM_VERSION = 3;
        String appId = page.getPackageName();
        call("beginEvent", "open", "menu", "{\"from\":\"home\"}");
        call("endEvent", "open", "menu");
        call("setEvent", "share", "{\"to\":\"mail\"}");
        // One begin and end pair, keyed by its two names joined with a semicolon, counts one
        // click; the refused call above was not counted.
        assertEquals(1, AnalyticsAgent.sEventMap.get(appId).get("open;menu").m_clickNum);
        // setEvent adds an entry to the app's show-view list that starts with 2;share;.
        assertTrue(AnalyticsAgent.sShowViewListMap.get(appId).get(0).startsWith("2;share;"));
    }

    @Test
    public void validatesTheVerificationImagesCodeOnPlatformThreeOnly() throws Exception {
        call("getVerificationImage");
        callback("cbGetVerificationImage");
        call("getSoftToken");
        // The server keeps each verification image's code by soft token, so the test reads the
        // right code from its state.
        String code = server.state().part(EmmApi.VerifyCodes.class, EmmApi.VerifyCodes::new).bySoftToken
                .get(callback("cbGetSoftToken"));
        // No answer is awaited for this call on the default platform.
        call("validateCode", "{\"code\":\"" + code + "\"}");

        EMMAgent.PLATFORM_VERSION = 3;
        // On platform 3 a wrong code fails and the image's code passes.
        call("validateCode", "{\"code\":\"0000\"}");
        assertEquals("fail", answer("cbValidateCode").getString("status"));
        call("validateCode", "{\"code\":\"" + code + "\"}");
        assertEquals("ok", answer("cbValidateCode").getString("status"));
    }

    @Test
    public void writesTheDevicesLogToAFile() throws Exception {
        // Log lines written during the call go to the file named by this environment variable.
        File buffer = new File(System.getenv("STANDIN_LOGCAT_BUFFER"));
        ShadowLog.stream = new PrintStream(new FileOutputStream(buffer), true);
        try {
            call("outputLogFile");
            // The log file is written at the top of external storage.
            File log = new File(Environment.getExternalStorageDirectory(), "AppCanDebug.log");
            // It holds the plug-in's own log line for this call.
            assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("uexEMM: outputLogFile"));
        } finally {
            // The stream is closed and unset and the file deleted even when the check fails, so
            // later tests log as before.
            ShadowLog.stream.close();
            ShadowLog.stream = null;
            buffer.delete();
        }
    }

    /** Runs the main looper (its clock too) until the process is killed. */
    private void untilKilled() throws Exception {
        // Fails the test if the wait ends without the kill.
        await(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void erasesTheAppsDataOnceWhenTheServerOrdersIt() throws Exception {
        File note = new File(page.getFilesDir(), "note.txt");
        Files.write(note.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        // The server orders this app's data erased at its next start report.
        server.state().part(EmmApi.Orders.class, EmmApi.Orders::new).eraseData.add(page.getPackageName());
        call("widgetStartReport", "{\"tenantAccount\":\"scal\"}");
        // Erasing ends with the process killed.
        untilKilled();
        assertFalse(note.exists());
        // The latest dialog is the progress dialog shown while erasing, with the erase message; it
        // is no longer showing once erasing is done.
        ProgressDialog erasing = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(page.getString(page.getResources().getIdentifier("plugin_uexemm_erase_data_msg", "string",
                page.getPackageName())), shadowOf(erasing).getMessage().toString());
        assertFalse(erasing.isShowing());

        // The server's list of start reports received.
        List<JsonObject> reports = server.state().part(EmmApi.Reports.class, EmmApi.Reports::new).all;
        startReport();
        // The next start report, the last received, tells the server the data was erased.
        assertEquals("true", reports.get(reports.size() - 1).get("eraseData").getAsString());
    }

    @Test
    public void aRootedDeviceEndsTheAppWhereTheAppChecksForRoot() throws Exception {
        // A static switch that tearDown turns off again.
        AppStatusVO.setCheckRoot(true);
        // A fresh page, so the plug-in starts with root checking on.
        open(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class));
        call("widgetStartReport", "{\"tenantAccount\":\"scal\"}");
        assertEquals("ok", answer("onStartReportComplete").getString("status"));
        // An unrooted device's report completes and the process lives on.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Build tags test-keys make the device read as rooted to the next start report.
        ShadowBuild.setTags("test-keys");
        call("widgetStartReport", "{\"tenantAccount\":\"scal\"}");
        untilKilled();
        // The alert left before the kill carries the not-rooted prompt.
        assertEquals(page.getString(page.getResources().getIdentifier("plugin_uexemm_not_root_prompt", "string",
                page.getPackageName())), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Robolectric's kill leaves the worker running: its report ends here, not on the next test's page
        callback("onStartReportComplete");
    }

    @Test
    public void aSubWidgetMarkedForBindingBindsTheDeviceAtItsStart() throws Exception {
        // Marks the sub-widget so that its start binds the device.
        call("setSubWidgetIsBindDevice", "{\"appId\":\"cn.com.scal.portal.sub\",\"isBindDevice\":true}");
        // Starts the sub-widget's page with its app id, key and widget type 1.
        Robolectric.buildActivity(LoadingActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class)
                .putExtra(LoadingActivity.EXTRA_APP_ID, "cn.com.scal.portal.sub").putExtra(LoadingActivity.EXTRA_APP_KEY, "k1")
                .putExtra(LoadingActivity.EXTRA_WIDGET_TYPE, 1)).setup();
        List<JsonObject> reports = server.state().part(EmmApi.Reports.class, EmmApi.Reports::new).all;
        JsonObject[] bind = new JsonObject[1];
        // The one-slot array keeps the matching report; the scan holds the report list's monitor
        // while it streams.
        await(() -> {
            synchronized (reports) {
                return reports.stream().anyMatch(report -> report.has("kind")
                        && "subWidgetBindDevice".equals((bind[0] = report).get("kind").getAsString()));
            }
        });
        // The bind report names the sub-widget as child and the host page's package as the app.
        assertEquals("cn.com.scal.portal.sub", bind[0].get("childAppId").getAsString());
        assertEquals(page.getPackageName(), bind[0].get("appId").getAsString());
        // the sub-widget's worker goes on to its start report, which ends here (no tenant yet), not in the next test
        callback("onAppFirstStart");
    }

    /** The app store's next final load status for the page: 1 installed or opened, 2 updated. */
    private String loaded() throws Exception {
        String status = "";
        // At most ten answers are read; statuses other than 1 and 2 are skipped, and after ten the
        // last one is returned whatever it is.
        for (int i = 0; i < 10 && !status.equals("1") && !status.equals("2"); i++) {
            status = answer("uexAppStoreMgr.cbLoadWidget").getString("status");
        }
        return status;
    }

    private String config(String appId) throws Exception {
        // Reads the widget's config file, found by app id through the app store's path rule, as
        // UTF-8 text.
        return new String(Files.readAllBytes(new File(AppStoreUtils.getConfigPathByAppId(appId)).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The page loads the store's widget (installed first if it isn't), and the engine starts its window with the version
     * in its config.xml; runs until the start report's answer has reached the app store plug-in.
     */
    private void openInstalledWidget(String appId) throws Exception {
        // The store loads the widget by app id; its final load status here must be 1.
        page.callPlugin("uexAppStoreMgr", "loadWidget", new String[] {"{\"appId\":\"" + appId + "\",\"appCategoryName\":\"AppCanWgt\"}"});
        assertEquals("1", loaded());
        // Earlier broadcasts are cleared, so the wait below sees only those sent for this start.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // The widget's page starts with the version read from its installed config.
        Robolectric.buildActivity(LoadingActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class)
                .putExtra(LoadingActivity.EXTRA_APP_ID, appId).putExtra(LoadingActivity.EXTRA_APP_KEY, "k9")
                .putExtra(LoadingActivity.EXTRA_VERSION, AppUtils.getWidgetLocalVersion(AppStoreUtils.getConfigPathByAppId(appId)))
                .putExtra(LoadingActivity.EXTRA_WIDGET_TYPE, 1)).setup();
        // A broadcast whose updateAppId is this widget marks the end of the wait.
        BooleanSupplier answered = () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> appId.equals(sent.getStringExtra("updateAppId")));
        await(answered);
        assertTrue(answered.getAsBoolean());
        // One more idle runs whatever the broadcast's handling posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anInstalledWidgetIsUpdatedFromItsStartReportOnceTheStoreHoldsANewerVersion() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startReport();
        // The store lists the widget at 1.0; the server's map keeps this very object, so changing
        // it later changes the store.
        JsonObject budget = JsonParser.parseString("{\"appId\":\"wgt9\",\"name\":\"Budget\",\"appCategoryName\":\"AppCanWgt\","
                + "\"curVersion\":\"1.0\"}").getAsJsonObject();
        server.state().part(AppStoreApi.Store.class, AppStoreApi.Store::new).apps.put("wgt9", budget);
        // Opens the app store plug-in on the server's URL.
        page.callPlugin("uexAppStoreMgr", "open", new String[] {server.baseUrl()});
        openInstalledWidget("wgt9");
        // At equal versions no update prompt is shown.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(config("wgt9").contains("version=\"1.0\""));

        // The store now holds a newer version.
        budget.addProperty("curVersion", "1.1");
        openInstalledWidget("wgt9");
        // The second start finds the newer version and prompts; accepting reloads the widget.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("2", loaded());
        // The installed config now carries version 1.1.
        assertTrue(config("wgt9").contains("version=\"1.1\""));
    }
}
