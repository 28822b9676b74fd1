package cn.rongcloud.rce.lib.model;

/**
 * Reply of /departments/{id}/members/{uid}; its caller hands it on unread.
 */
public class DepartmentMemberDetailInfo {
}
