package cn.rongcloud.rce.ui.me;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.ui.widget.ListItemTextView;
import cn.rongcloud.rce.ui.widget.ListItemTextView_UserDetail;
import standin.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SetMyProfileActivityTest {
    private StubServer server;

    @Before
    public void logIn() throws Exception {
        server = LoggedIn.as("lina");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void showsMyOwnStaffRecordAndHidesTheEmptyLandline() throws Exception {
        SetMyProfileActivity activity = Robolectric.setupActivity(SetMyProfileActivity.class);
        for (int i = 0; i < 20; i++) {
            LoggedIn.idle();
        }
        assertEquals("Li Na", ((ListItemTextView_UserDetail) activity.findViewById(R.id.liv_name)).getDetail());
        assertEquals("13800000002", ((ListItemTextView) activity.findViewById(R.id.liv_cellphone)).getDetail());
        assertEquals("lina@scal.example", ((ListItemTextView) activity.findViewById(R.id.liv_email)).getDetail());
        assertEquals("Head of Engineering", ((ListItemTextView_UserDetail) activity.findViewById(R.id.liv_post)).getDetail());
        assertEquals(View.GONE, activity.findViewById(R.id.liv_phone).getVisibility());
    }
}
