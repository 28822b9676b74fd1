/*
 * Subscribes to and unsubscribes from user presence over HTTP, and republishes incoming presence
 * notifications as EventBus events. onInit registers the notification message type and adds a
 * router to IMTask, so IMTask's onInit has to have created its router list first. The login-status
 * helpers wrap subscribe and unsubscribe with the three login status titles for mobile, web and
 * PC.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.message.PresenceNotificationMessage;
import cn.rongcloud.rce.lib.model.PresenceInfo;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PresenceTask extends ITask {

    /**
     * Endpoint paths posted through the dispatcher's HTTP helper.
     */
    private final static String PRESENCE_PUBLISH = "/presence/publish";
    private final static String PRESENCE_SUBSCRIBE = "/presence/subscribe";
    private final static String PRESENCE_UNSUBSCRIBE = "/presence/unsubscribe";

    private static class Holder{
        private static final PresenceTask presenceTask=new PresenceTask();
    }

    public static PresenceTask getInstance(){
        return Holder.presenceTask;
    }

    private PresenceTask(){

    }

    @Override
    protected void onInit(Context context, EABConfig eabConfig, TaskDispatcher taskDispatcher) {
        super.onInit(context, eabConfig, taskDispatcher);
        RongIM.registerMessageType(PresenceNotificationMessage.class);
        IMTask.getInstance().addMessageRouter(new IMTask.MessageRouter() {
            @Override
            public boolean onReceived(Message message, int left) {
                // Presence notifications are consumed here and posted on the default EventBus; all
                // other content passes on unconsumed.
                if (message.getContent() instanceof PresenceNotificationMessage) {
                    PresenceNotificationMessage presenceNotificationMessage = (PresenceNotificationMessage) message.getContent();
                    EventBus.getDefault().post(presenceNotificationMessage);
                    return true;
                }
                return false;
            }
        });
    }


    public void subscribe(List<String> targetIds, String[] titles, long duration, boolean fetchData, final SimpleResultCallback<PresenceInfo> callback) {
        // Null or empty targets or titles end the call without a request, and the callback is
        // never invoked.
        if (targetIds == null || targetIds.size() == 0) {
            return;
        }
        if (titles == null || titles.length == 0) {
            return;
        }

        Map<String, Object> content = new HashMap<>();
        content.put("type", 0);
        content.put("target_ids", targetIds);
        content.put("titles", titles);
        content.put("duration", duration);
        //回馈各订阅对象的最新状态
        content.put("fetch_data", fetchData);

        // Results go to the optional callback; with a null callback the request is sent and its
        // outcome dropped.
        taskDispatcher.getHttpClientHelper().post(PRESENCE_SUBSCRIBE, content, new HttpClientHelper.Callback<PresenceInfo>() {
            @Override
            public void onSuccess(PresenceInfo data) {
                if (null != callback) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onFail(RceErrorCode e) {
                if (null != callback) {
                    callback.onFail(e);
                }
            }
        });
    }

    public void subscribeLoginStatus(String targetId, SimpleResultCallback<PresenceInfo> callback) {
        // Wraps the single id in a one-item list.
        List<String> targetIds = new ArrayList<>(1);
        targetIds.add(targetId);
        subscribeLoginStatus(targetIds, callback);
    }

    public void subscribeLoginStatus(List<String> targetIds, SimpleResultCallback<PresenceInfo> callback) {
        // Current status is requested only when a callback exists to receive it, and the duration
        // is passed as 0.
        subscribe(targetIds,
                new String[]{"Login_Status_Mobile",
                        "Login_Status_WEB", "Login_Status_PC"},
                0, callback!=null, callback);
    }

    public void unsubscribe(List<String> targetIds, String[] titles) {
        if (targetIds == null || targetIds.size() == 0) {
            return;
        }
        if (titles == null || titles.length == 0) {
            return;
        }
        Map<String, Object> content = new HashMap<>();
        content.put("type", 0);
        content.put("target_ids", targetIds);
        content.put("titles", titles);

        // The unsubscribe result is ignored on both success and failure.
        taskDispatcher.getHttpClientHelper().post(PRESENCE_UNSUBSCRIBE, content, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {

            }

            @Override
            public void onFail(RceErrorCode e) {

            }
        });
    }

    public void unsubscribeLoginStatus(String targetId) {
        // An empty id is skipped before the list is built.
        if (!TextUtils.isEmpty(targetId)) {
            List<String> targetIds = new ArrayList<>(1);
            targetIds.add(targetId);
            unsubscribeLoginStatus(targetIds);
        }
    }

    public void unsubscribeLoginStatus(List<String> targetIds) {
        // Uses the same three titles as subscribeLoginStatus, in a different order.
        if (targetIds != null && targetIds.size() != 0) {
            unsubscribe(targetIds,
                    new String[]{"Login_Status_Mobile",
                            "Login_Status_PC", "Login_Status_WEB"});
        }
    }

}
