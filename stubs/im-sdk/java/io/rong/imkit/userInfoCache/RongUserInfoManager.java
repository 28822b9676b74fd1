// Stand-in for the IM SDK's UI kit: caches user, group and group-member info; a miss asks the app's provider, whose answer (now or later through RongIM.refresh…Cache) fills the cache and redraws the open lists.
package io.rong.imkit.userInfoCache;

import android.os.Handler;
import android.os.Looper;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RongUserInfoManager {
    private static final RongUserInfoManager INSTANCE = new RongUserInfoManager();
    private final Map<String, UserInfo> users = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<String, GroupUserInfo> groupUsers = new ConcurrentHashMap<>();
    private final List<Runnable> observers = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RongIM.UserInfoProvider userInfoProvider;
    private RongIM.GroupInfoProvider groupInfoProvider;
    private RongIM.GroupUserInfoProvider groupUserInfoProvider;

    public static RongUserInfoManager getInstance() {
        return INSTANCE;
    }

    public void setUserInfoProvider(RongIM.UserInfoProvider provider) {
        userInfoProvider = provider;
    }

    public void setGroupInfoProvider(RongIM.GroupInfoProvider provider) {
        groupInfoProvider = provider;
    }

    public void setGroupUserInfoProvider(RongIM.GroupUserInfoProvider provider) {
        groupUserInfoProvider = provider;
    }

    /** Runs on the main thread whenever cached info changes. */
    public void addObserver(Runnable observer) {
        observers.add(observer);
    }

    public void removeObserver(Runnable observer) {
        observers.remove(observer);
    }

    public UserInfo getUserInfo(String userId) {
        if (userId == null) {
            return null;
        }
        UserInfo info = users.get(userId);
        if (info == null && userInfoProvider != null) {
            info = userInfoProvider.getUserInfo(userId);
            if (info != null) {
                setUserInfo(info);
            }
        }
        return info;
    }

    public Group getGroupInfo(String groupId) {
        if (groupId == null) {
            return null;
        }
        Group group = groups.get(groupId);
        if (group == null && groupInfoProvider != null) {
            group = groupInfoProvider.getGroupInfo(groupId);
            if (group != null) {
                setGroupInfo(group);
            }
        }
        return group;
    }

    public GroupUserInfo getGroupUserInfo(String groupId, String userId) {
        if (groupId == null || userId == null) {
            return null;
        }
        GroupUserInfo info = groupUsers.get(groupId + ":" + userId);
        if (info == null && groupUserInfoProvider != null) {
            info = groupUserInfoProvider.getGroupUserInfo(groupId, userId);
            if (info != null) {
                setGroupUserInfo(info);
            }
        }
        return info;
    }

    public void setUserInfo(UserInfo info) {
        users.put(info.getUserId(), info);
        changed();
    }

    public void setGroupInfo(Group group) {
        groups.put(group.getId(), group);
        changed();
    }

    public void setGroupUserInfo(GroupUserInfo info) {
        groupUsers.put(info.getGroupId() + ":" + info.getUserId(), info);
        changed();
    }

    private void changed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Runnable observer : observers) {
                    observer.run();
                }
            }
        });
    }
}
