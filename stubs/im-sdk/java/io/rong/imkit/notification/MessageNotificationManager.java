// Stand-in for the IM SDK's UI kit: the quiet hours that the kit has set through RongIM.
package io.rong.imkit.notification;

public class MessageNotificationManager {
    private static final MessageNotificationManager INSTANCE = new MessageNotificationManager();
    private String quietHoursStartTime;
    private int quietHoursSpanTime;

    public static MessageNotificationManager getInstance() {
        return INSTANCE;
    }

    /** A null start time clears the quiet hours. */
    public void setNotificationQuietHours(String startTime, int spanMinutes) {
        quietHoursStartTime = startTime;
        quietHoursSpanTime = startTime == null ? 0 : spanMinutes;
    }

    public String getNotificationQuietHoursStartTime() {
        return quietHoursStartTime;
    }

    public int getNotificationQuietHoursSpanTime() {
        return quietHoursSpanTime;
    }
}
