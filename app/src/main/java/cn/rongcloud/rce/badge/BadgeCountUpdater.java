/*
 * Contract for pushing an unread count onto the launcher icon badge.
 */
package cn.rongcloud.rce.badge;

public interface BadgeCountUpdater {
    void updateBadgeCount(int count);
}
