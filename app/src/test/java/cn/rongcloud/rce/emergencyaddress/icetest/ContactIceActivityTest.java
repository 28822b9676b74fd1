/*
 * Drives the emergency directory screens over Robolectric after a log-in against the server:
 * ContactIceActivity levels, SearchIceActivity and EmployeeIceDetailActivity. Each step that a
 * click starts is reproduced by reading the next started intent from the current activity's shadow
 * and building the named activity from it. The tests cover what the first sync stores in Realm and
 * the IceVersion preferences, the order of departments and people, search by name, and the dial
 * intent of a number. They also cover a level opened before the sync and a person screen refreshed
 * on resume.
 */
package cn.rongcloud.rce.emergencyaddress.icetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.com.scal.portal.R;
import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.model.LoginStatus;
import cn.rongcloud.rce.ui.widget.ListItemTextView;
import io.realm.Realm;
import model.ContactIce;
import utils.RealmUtil;

/** The emergency directory as ContactFragment opens it for a logged-in user, over the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ContactIceActivityTest extends WithStandInServer {
    @Before
    public void logIn() throws Exception {
        // Both the user id and the staff info are awaited, because openDirectory reads the staff
        // info's user id for its token extra and would fail on null.
        AuthTask.getInstance().login("zhangwei", "pass1234", LoginStatus.LOGIN_STATUS.online);
        await(() -> CacheTask.getInstance().getUserId() != null && CacheTask.getInstance().getMyStaffInfo() != null);
    }

    /** Opens the directory as ContactFragment does and waits for the first sync to fill the root level. */
    private ContactIceActivity openDirectory() throws InterruptedException {
        // The token extra carries the logged-in user's id, the same value that ContactFragment
        // passes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactIceActivity.class)
                .putExtra("token", CacheTask.getInstance().getMyStaffInfo().getUserId());
        ContactIceActivity root = Robolectric.buildActivity(ContactIceActivity.class, intent).setup().get();
        // The root level is filled asynchronously by the first sync. Until then getOrgs is empty,
        // so the wait ends once at least one organisation has arrived.
        await(() -> root.getOrgs().size() > 0);
        assertEquals("Head Office", root.getOrgs().get(0).getName());
        return root;
    }

    /** Clicks row position of a list and opens the screen that the click started. */
    private static <T extends Activity> T click(Activity activity, int listId, int position, Class<T> next) {
        RecyclerView list = activity.findViewById(listId);
        // The list is measured and laid out by hand because findViewHolderForAdapterPosition
        // returns null for a row that has not been laid out. At 800 pixels high, only positions
        // that fit on screen can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // getNextStartedActivity consumes the intent. If the click started nothing it returns
        // null, and building the next activity fails.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(next, started).setup().get();
    }

    private static String rowText(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // Unlike click, this does not lay the list out itself. It relies on the activity's own
        // layout pass having bound the row at that position.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_name_ice)).getText().toString();
    }

    @Test
    public void syncStoresTheDirectoryAndItsVersions() throws Exception {
        ContactIceActivity root = openDirectory();

        // Three ContactIce records are stored, a conmax value above 0 is recorded in IceVersion,
        // and the progress overlay ch_fl_progress is hidden once the sync is done.
        assertEquals(3, RealmUtil.Companion.getRealm().where(ContactIce.class).findAll().size());
        assertTrue(root.getSharedPreferences("IceVersion", Context.MODE_PRIVATE).getInt("conmax", 0) > 0);
        assertEquals(View.GONE, root.findViewById(R.id.ch_fl_progress).getVisibility());
    }

    @Test
    public void departmentsOpenTheirDepartmentsAndPeopleInOrder() throws Exception {
        // Row 0 of the root is Head Office, as openDirectory asserts, so this opens the Head
        // Office level.
        ContactIceActivity headOffice = click(openDirectory(), R.id.orgRvice, 0, ContactIceActivity.class);
        assertEquals("Operations Centre", rowText(headOffice, R.id.orgRvice, 0));
        assertEquals("Maintenance Base", rowText(headOffice, R.id.orgRvice, 1));

        ContactIceActivity operations = click(headOffice, R.id.orgRvice, 0, ContactIceActivity.class);
        assertEquals("Duty Officer", rowText(operations, R.id.empRvice, 0));
        assertEquals("Chen Jing", rowText(operations, R.id.empRvice, 1));

        // back goes up one level of the trail
        operations.onBackPressed();
        // Back does not just finish this level. It starts ContactIceActivity again, and the id
        // extra of 1 is the level above Operations Centre.
        assertEquals(1, shadowOf(operations).getNextStartedActivity().getIntExtra(ContactIceActivity.Companion.getIdKey(), 0));
    }

    @Test
    public void searchFindsAPersonByNameAndOpensThem() throws Exception {
        ContactIceActivity root = openDirectory();
        root.findViewById(R.id.imgbtn_nav_option).performClick();
        SearchIceActivity search = Robolectric.buildActivity(SearchIceActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();

        ((EditText) search.findViewById(R.id.et_search_ice)).setText("Chen");
        EmployeeIceDetailActivity detail = click(search, R.id.rv_search_ice, 0, EmployeeIceDetailActivity.class);
        assertEquals("Chen Jing", ((TextView) detail.findViewById(R.id.tv_show_name)).getText().toString());
    }

    @Test
    public void aPersonShowsTheirNumbersAndDialsOne() throws Exception {
        // Clicks root, then Head Office, then Operations Centre, so operations is the level whose
        // people list starts with the Duty Officer.
        ContactIceActivity operations = click(click(openDirectory(), R.id.orgRvice, 0, ContactIceActivity.class),
                R.id.orgRvice, 0, ContactIceActivity.class);
        EmployeeIceDetailActivity detail = click(operations, R.id.empRvice, 0, EmployeeIceDetailActivity.class);

        assertEquals("Duty Officer", ((TextView) detail.findViewById(R.id.tv_show_name)).getText().toString());
        assertEquals("Operations Centre", ((ListItemTextView) detail.findViewById(R.id.liv_department)).getDetail());
        // liv_phone1 is hidden for the Duty Officer, while the cellphone row is shown and
        // clickable.
        assertEquals(View.GONE, detail.findViewById(R.id.liv_phone1).getVisibility());
        detail.findViewById(R.id.liv_cellphone).performClick();
        // The cellphone click opens a bottom menu dialog. Its confirm button starts ACTION_DIAL,
        // which opens the dialler with the number filled in rather than placing the call.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_bottom_menu_confirm).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13700000101", dial.getDataString());
    }

    @Test
    public void aLevelOpenedBeforeTheFirstSyncShowsItsPeopleOnceItArrives() throws Exception {
        // This level is opened directly by id 2, with no token extra, before this test has run any
        // sync.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactIceActivity.class)
                .putExtra(ContactIceActivity.Companion.getIdKey(), 2);
        ContactIceActivity operations = Robolectric.buildActivity(ContactIceActivity.class, intent).setup().get();
        await(() -> operations.getSharedPreferences("IceVersion", Context.MODE_PRIVATE).getInt("conmax", 0) > 0);
        // After conmax shows that the sync has stored its data, idling the main looper lets any
        // refresh posted to it run before getEmps is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Two people are expected at level 2, with the Duty Officer first.
        assertEquals(2, operations.getEmps().size());
        assertEquals("Duty Officer", operations.getEmps().get(0).getName());
    }

    @Test
    public void aNumberFilledInElsewhereShowsWhenThePersonIsShownAgain() throws Exception {
        // openDirectory is called only so that the first sync stores person 101 before the person
        // screen is opened.
        openDirectory();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmployeeIceDetailActivity.class)
                .putExtra(EmployeeIceDetailActivity.Companion.getID(), 101);
        ActivityController<EmployeeIceDetailActivity> detail = Robolectric.buildActivity(EmployeeIceDetailActivity.class, intent).setup();
        assertEquals(View.GONE, detail.get().findViewById(R.id.liv_cellphone1).getVisibility());

        Realm realm = RealmUtil.Companion.getRealm();
        // copyFromRealm returns an unmanaged copy, so setPhoneB can be called on it outside a
        // transaction. copyToRealmOrUpdate then writes it back over the record with the same id.
        ContactIce dutyOfficer = realm.copyFromRealm(realm.where(ContactIce.class).equalTo("id", 101).findAll().get(0));
        dutyOfficer.setPhoneB("13700000102");
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(dutyOfficer);
        realm.commitTransaction();
        realm.close();
        // Pausing and resuming the same activity instance shows that the screen reads the record
        // again on resume, rather than only in onCreate.
        detail.pause().resume();

        assertEquals(View.VISIBLE, detail.get().findViewById(R.id.liv_cellphone1).getVisibility());
        assertEquals("13700000102", ((ListItemTextView) detail.get().findViewById(R.id.liv_cellphone1)).getDetail());
    }
}
