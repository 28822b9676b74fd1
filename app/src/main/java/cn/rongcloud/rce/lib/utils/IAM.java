/*
 * Permission checks based on the current user's cached staff record. Access is refused only when
 * three things hold: the restriction applies, the user is not an executive, and the second test
 * fails. That test is friendship with staffId in the first method and staffCondition in the
 * second.
 */
package cn.rongcloud.rce.lib.utils;

import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.FriendTask;
import cn.rongcloud.rce.lib.model.StaffInfo;

/**
 * identity and access management
 */

public class IAM {
    public static boolean granted(String staffId, boolean restricted) {
        StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
        if (restricted && !staffInfo.isExecutive() && !FriendTask.getInstance().isFriend(staffId)) {
            return false;
        }

        return true;
    }

    public static boolean granted(boolean idCondition, boolean staffCondition) {
        StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();

        if (idCondition && !staffInfo.isExecutive() && !staffCondition) {
            return false;
        }

        return true;
    }
}
