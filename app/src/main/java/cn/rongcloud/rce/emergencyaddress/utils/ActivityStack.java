/*
 * Process-wide list of activities, held by a lazily created singleton. addActivity drops dead
 * entries before appending, and finishAll finishes every entry and empties the list.
 */
package cn.rongcloud.rce.emergencyaddress.utils;

import android.app.Activity;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ActivityStack {

    private static ActivityStack instance;
    private List<Activity> activities = new LinkedList<>();

    private ActivityStack() {

    }

    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();

        }

        return instance;
    }

    /**
     * Entries that are null, finishing or destroyed are pruned first, so the list holds the new
     * activity plus those still live. The same activity can be added twice.
     */
    public void addActivity(Activity activity) {
        Iterator<Activity> iterator = activities.iterator();
        while (iterator.hasNext()) {
            Activity old = iterator.next();
            if (old == null || old.isFinishing() || old.isDestroyed()) {
                iterator.remove();
            }
        }
        activities.add(activity);
    }

    /**
     * An exception from finish is caught and printed, so the list is still cleared afterwards.
     */
    public void finishAll() {
        try {
            for (Activity activity : activities) {
                if (null != activity) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        activities.clear();
    }
}
