package cn.rongcloud.rce.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.GroupTask;
import cn.rongcloud.rce.ui.chat.GroupChatDetailActivity;

/** The owner of the seed's flight group g2 (Chen Jing) opens it from my groups, finds its dissolution switch off, as the server holds it, and turns it on there. */
@RunWith(RobolectricTestRunner.class)
public class GroupDissolutionTest extends GroupScreens {
    private static boolean dissolving() {
        return asUser("u5", "GET", "/CreatGroup/flightdynamic/getGroupDissolution?groupId=g2", null)
                .getAsJsonObject("Data").get("isAirGroup").getAsBoolean();
    }

    @Test
    public void theOwnerTurnsTheDissolutionSwitchOn() throws Exception {
        logInAs("chenjing");
        GroupChatDetailActivity detail = detailFromMyGroups("g2", "Flight CA1831");
        await(() -> !GroupTask.getInstance().getGroupState("g2"));   // the detail screen has read the server's state
        GroupManagementActivity screen = management(detail);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutGroupDissolve).getVisibility());
        CompoundButton dissolution = screen.findViewById(R.id.setGroupDissolve).findViewById(R.id.switch_button);
        assertFalse(dissolution.isChecked());
        dissolution.performClick();
        await(GroupDissolutionTest::dissolving);
        assertTrue(dissolving());
    }
}
