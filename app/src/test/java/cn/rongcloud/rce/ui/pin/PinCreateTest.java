/*
 * These tests drive the PIN notice create screen with Robolectric against a local server, logged
 * in as the sender wangfang. Each test builds a PinCreateActivity, fills in its text, picks
 * receiver u2 through pickReceiver, and ends with send, which taps the title bar option and waits
 * for the screen to finish. Screens are chained by reading the next intent from the shadow
 * activity's started-activity queue and building the target activity from it, so the order of taps
 * matters. The picture test also reads u2's inbox on the server and follows the notice through
 * detail, attachment list and preview, using PinDetailTest's open and fromServer.
 */
package cn.rongcloud.rce.ui.pin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.lib.utils.Utils;

/** A PIN notice: the sender picks a receiver, sees them in the receiver list, and sends. */
@RunWith(RobolectricTestRunner.class)
public class PinCreateTest extends WithStandInServer {
    @Test
    public void aNoticeGoesToThePickedReceiver() throws Exception {
        logInAs("wangfang");
        PinCreateActivity create = Robolectric.buildActivity(PinCreateActivity.class).setup().get();
        ShadowActivity shadowCreate = shadowOf(create);
        ((EditText) create.findViewById(R.id.rce_et_pin_create)).setText("Fire drill at three");
        pickReceiver(create);

        // Once a receiver is picked, the same receipt row starts the receiver list instead of the
        // picker. The picker's intent was already taken off the queue inside pickReceiver, so the
        // next started intent here is the list's.
        create.findViewById(R.id.rce_rl_pin_receipt).performClick();
        Intent list = shadowCreate.getNextStartedActivity();
        assertEquals(PinReceiverListActivity.class.getName(), list.getComponent().getClassName());
        PinReceiverListActivity receivers = Robolectric.buildActivity(PinReceiverListActivity.class, list).setup().get();
        ListView rows = receivers.findViewById(R.id.rce_lv_pin_general_list);
        // The list fills asynchronously, so this waits for the first row before counting. Exactly
        // one row is expected, for the one picked id.
        await(() -> rows.getAdapter().getCount() > 0);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Li Na", ((ListItemModel) rows.getAdapter().getItem(0)).getTitle());

        send(create);
        // A successful send is seen only through its toast text, read from the latest toast.
        assertEquals(create.getString(R.string.rce_pin_send_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScheduledNoticeCanBeSentOnceItsTimeIsPicked() throws Exception {
        logInAs("wangfang");
        PinCreateActivity create = Robolectric.buildActivity(PinCreateActivity.class).setup().get();
        pickReceiver(create);
        // The switch is looked up inside the schedule row, so this clicks that row's own
        // switch_button and no other view with the same id.
        create.findViewById(R.id.rc_pin_tv_schedule_send).findViewById(R.id.switch_button).performClick();
        ((EditText) create.findViewById(R.id.rce_et_pin_create)).setText("Drill report due");
        // With scheduled sending on and no time chosen yet, the send option stays disabled even
        // though text and a receiver are set.
        assertFalse(create.findViewById(R.id.tv_custom_nav_option).isEnabled());

        create.findViewById(R.id.rc_pin_tv_schedule_send_time).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(create.findViewById(R.id.tv_custom_nav_option).isEnabled());
        send(create);
    }

    @Test
    public void aPictureGoesAlongAndOpensFromTheAttachmentList() throws Exception {
        logInAs("wangfang");
        PinCreateActivity create = Robolectric.buildActivity(PinCreateActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.rce_et_pin_create)).setText("The drill's assembly point");
        pickReceiver(create);

        // the album (a gallery app is there, storage may be written) gives a picture
        File picture = new File(create.getCacheDir(), "assembly-point.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The album path needs the storage permission and an activity that resolves the image PICK
        // intent. Both are arranged here so tapping the album item starts that intent.
        shadowOf(create.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(create.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.PICK")
                .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), gallery);
        create.findViewById(R.id.iv_set_pin_attach).performClick();
        // The bottom menu's middle item is the album entry. Its started intent is answered with
        // RESULT_OK and the picture's file Uri, as a gallery would return it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_bottom_menu_middle).performClick();
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        TextView state = create.findViewById(R.id.rce_pin_tv_attach_state);
        // The upload runs in the background, and the state label shows the uploaded text only when
        // it is done. Sending earlier could leave the attachment off the notice.
        await(() -> state.getText().toString().equals(create.getString(R.string.rce_pin_attach_uploaded)));
        send(create);

        // the receiver's copy names the picture; the sender opens it from the notice's attachment list
        JsonObject received = Colleague.call(server, "u2", "GET", "/pins/inbox", null).getAsJsonObject("result")
                .getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("assembly-point.png", received.get("attachmentName").getAsString());
        // Opens the notice as the logged-in sender through the PIN list, then taps the attachment
        // row to start the attachment list.
        PinDetailActivity detail = PinDetailTest.open(PinDetailTest.fromServer(received.get("uid").getAsString()));
        detail.findViewById(R.id.rl_pin_attach_more).performClick();
        PinAttachmentListActivity attachments = Robolectric.buildActivity(PinAttachmentListActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ListView rows = attachments.findViewById(R.id.rce_lv_pin_general_list);
        await(() -> rows.getAdapter().getCount() == 1);
        // Builds row 0's view before the item click, which passes a null view for position 0.
        rows.getAdapter().getView(0, null, rows);
        rows.performItemClick(null, 0, 0);

        // this device has no copy yet: the preview downloads it from the stand-in server
        File local = new File(Utils.getAttachDownloadDir(create), "assembly-point.png");
        // The local file must not exist before the preview opens. delete() returns true only if it
        // removed the file, so the assert fails if an old copy cannot be removed.
        assertTrue(!local.exists() || local.delete());
        PinAttachPreviewActivity preview = Robolectric.buildActivity(PinAttachPreviewActivity.class,
                shadowOf(attachments).getNextStartedActivity()).setup().get();
        preview.findViewById(R.id.btn_pin_attach_open).performClick();
        await(() -> preview.findViewById(R.id.iv_pin_attach_preview).getVisibility() == View.VISIBLE);
        // The file under the download dir must hold the same bytes as the uploaded picture.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(local.toPath()));
    }

    /** The receiver is Li Na (u2), picked in the member picker. */
    private static void pickReceiver(PinCreateActivity create) throws Exception {
        // Tapping the receipt row before any receiver is picked starts the member picker. That
        // intent is kept so the result can be delivered for it.
        create.findViewById(R.id.rce_rl_pin_receipt).performClick();
        Intent pick = shadowOf(create).getNextStartedActivity();
        PinAddMemberSelectActivity select = Robolectric.buildActivity(PinAddMemberSelectActivity.class, pick).setup().get();
        // Calls the picker's completion directly with u2 as the only selected id and two empty
        // lists, skipping its UI.
        select.onSelectFinished(new ArrayList<>(Collections.singletonList("u2")), new ArrayList<String>(), new ArrayList<String>());
        // The picker finishing means its result intent is set.
        await(select::isFinishing);
        // Hands the picker's result back to the create screen as the reply to the original pick
        // intent.
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
    }

    private static void send(PinCreateActivity create) throws Exception {
        // The title bar option is the send button. The create screen finishes once sending
        // succeeds.
        create.findViewById(R.id.tv_custom_nav_option).performClick();
        await(create::isFinishing);
        assertTrue(create.isFinishing());
    }
}
