package cn.rongcloud.rce.ui.group;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.WithStandInServer;
import cn.rongcloud.rce.lib.GroupTask;

/** The owner turns the group's dissolution switch off on its management screen; the start's group-dissolution server keeps it. */
@RunWith(RobolectricTestRunner.class)
public class GroupDissolutionTest extends WithStandInServer {
    @Test
    public void theOwnerTurnsTheDissolutionSwitchOff() throws Exception {
        logInAs("wangfang");
        CompoundButton dissolution = GroupScreens.management("g1").findViewById(R.id.setGroupDissolve)
                .findViewById(R.id.switch_button);
        assertTrue(dissolution.isChecked());
        dissolution.performClick();
        await(() -> !GroupTask.getInstance().getGroupState("g1"));
        assertFalse(GroupTask.getInstance().getGroupState("g1"));
    }
}
