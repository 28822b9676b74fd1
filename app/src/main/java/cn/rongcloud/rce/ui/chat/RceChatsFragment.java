/*
 * Hosts a ChatsFragment conversation list under a login status bar that is shown when a login
 * status titled Login_Status_PC or Login_Status_WEB is not "offline"; tapping the bar opens
 * MoreDevicesManagerActivity with typeInt. The bar's visibility follows login-status lists (from
 * AuthTask at view creation and from each LoginStatusEvent) and presence notifications, and
 * onChanged collapses its height while the IM connection is not CONNECTED. init must run before
 * onCreateView, and the observers registered there are removed in onDestroy. When the bar is shown
 * and CacheTask.getFileAssistant() is true, a notice is inserted into the file transfer robot's
 * private conversation if that conversation has no history.
 */
package cn.rongcloud.rce.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.rongcloud.rce.R;
import cn.rongcloud.rce.lib.AuthTask;
import cn.rongcloud.rce.lib.CacheTask;
import cn.rongcloud.rce.lib.IMTask;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.PresenceNotificationMessage;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.ui.login.MoreDevicesManagerActivity;

import io.rong.eventbus.EventBus;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.InformationNotificationMessage;

import java.util.List;

public class RceChatsFragment extends Fragment implements IMTask.ConnectStateObserver {
    private static final String TAG = RceChatsFragment.class.getSimpleName();
    private ChatsFragment chatsFragment;
    private LinearLayout mLoginStatusBar;
    private int mLoginStatusBarHeight;
    /**
     * Ordinal of MoreDevicesManagerActivity.PlatformType sent with the bar's click. Only presence
     * notifications set it, so it stays 0 until one arrives.
     */
    private int typeInt;
    /**
     * Passed to ChatsFragment.initConversationList in onCreateView. getConfigConversationTypes
     * returns this same array, not a copy.
     */
    private Conversation.ConversationType[] configuredConversationTypes = new Conversation.ConversationType[]{
            Conversation.ConversationType.PRIVATE,
            Conversation.ConversationType.GROUP,
            Conversation.ConversationType.PUBLIC_SERVICE,
            Conversation.ConversationType.APP_PUBLIC_SERVICE,
            Conversation.ConversationType.SYSTEM
    };


    /**
     * Acts on the first entry titled Login_Status_PC or Login_Status_WEB whose value is not
     * "offline", then stops scanning. A null list or no match leaves the bar as it was, so this
     * path can show the bar but never hides it.
     */
    private void initLoginState(List<LoginInfo.LoginStatusEntity> loginStatusEntityList) {
        if (loginStatusEntityList != null) {
            for (LoginInfo.LoginStatusEntity e : loginStatusEntityList) {
                if ((e.getTitle().equals("Login_Status_PC") || e.getTitle().equals("Login_Status_WEB")) && !"offline".equals(e.getValue())) {
                    mLoginStatusBar.setVisibility(View.VISIBLE);
                    if (CacheTask.getInstance().getFileAssistant()) {
                        CacheTask.getInstance().cacheFileAssistant();
                        // Asks for at most 30 stored messages with the robot. Any result means the
                        // conversation already has content, and the return below ends the method
                        // just as the break would.
                        List<Message> histories = IMTask.IMKitApi.getHistoryMessages(Conversation.ConversationType.PRIVATE,FeatureConfigManager.getInstance().getFileTransferRobotId(),-1,30);
                        if (histories != null && histories.size() != 0){
                            return;
                        }
                        InformationNotificationMessage iFile = new InformationNotificationMessage(getResources().getString(R.string.rce_file_transfer_description));
                        String fileTransferRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
                        // Stored as an incoming message whose sender and target are both the robot
                        // id, so it shows as received in that private conversation.
                        IMTask.IMKitApi.insertIncomingMessage(Conversation.ConversationType.PRIVATE,fileTransferRobotId,fileTransferRobotId,new Message.ReceivedStatus(0),iFile,null);
                    }
                    break;
                }
            }
        }
    }

    public Conversation.ConversationType[] getConfigConversationTypes() {
        return configuredConversationTypes;
    }

    /**
     * Creates the child list. Without this call chatsFragment stays null and onCreateView attaches
     * nothing.
     */
    public void init(ChatsFragment.IUnreadMessageListener unreadMessageObserver) {
        chatsFragment = new ChatsFragment();
        chatsFragment.setUnreadMessageListener(unreadMessageObserver);
    }

    @Override
    public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        // Only the height changes, not the visibility. On disconnect the params are replaced by a
        // zero-height LinearLayout.LayoutParams that keeps the width. On CONNECTED the height
        // recorded in onCreateView is restored, so a bar marked VISIBLE reappears.
        ViewGroup.LayoutParams layoutParams = mLoginStatusBar.getLayoutParams();
        if (connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            layoutParams.height = mLoginStatusBarHeight;
            mLoginStatusBar.setLayoutParams(layoutParams);
        } else {
            mLoginStatusBar.setLayoutParams(new LinearLayout.LayoutParams(layoutParams.width, 0));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_fragment_chats, container, false);
        mLoginStatusBar = (LinearLayout) view.findViewById(R.id.rc_status_login_bar);
        // Recorded before any collapse so that onChanged can restore it later.
        mLoginStatusBarHeight = mLoginStatusBar.getLayoutParams().height;

        mLoginStatusBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MoreDevicesManagerActivity.class);
                intent.putExtra("DevicesTypeInt", typeInt);
                getActivity().startActivity(intent);
            }
        });

        if (chatsFragment != null) {
            if (configuredConversationTypes != null) {
                chatsFragment.initConversationList(getActivity(), configuredConversationTypes);
            }
            // commitAllowingStateLoss lets the replace go through even after the host has saved
            // its state.
            getFragmentManager().beginTransaction().replace(R.id.rce_chats_content, chatsFragment).commitAllowingStateLoss();
        }
        // Registered only after mLoginStatusBar is assigned, because onChanged and the event
        // handlers dereference it.
        IMTask.getInstance().addConnectStateObserver(this);
        EventBus.getDefault().register(this);
        initLoginState(AuthTask.getInstance().getLoginStatuses());
        return view;
    }

    @Override
    public void onDestroy() {
        IMTask.getInstance().removeConnectStateObserver(this);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Ignores Login_Status_Mobile titles and notices about other users. Login_Status_PC maps to
     * Mac, and any other title maps to Web. For example, Login_Status_WEB with value "online" sets
     * the Web ordinal and shows the bar, while value "offline" hides it.
     */
    public void onEventMainThread(PresenceNotificationMessage msg) {
        if (!"Login_Status_Mobile".equals(msg.getTitle())) {
            if (CacheTask.getInstance().getUserId().equals(msg.getTargetId())) {
                if (!"Login_Status_PC".equals(msg.getTitle())) {
                    typeInt = MoreDevicesManagerActivity.PlatformType.Web.ordinal();
                } else {
                    typeInt = MoreDevicesManagerActivity.PlatformType.Mac.ordinal();
                }
                if ("offline".equals(msg.getValue())) {
                    mLoginStatusBar.setVisibility(View.GONE);
                } else {
                    mLoginStatusBar.setVisibility(View.VISIBLE);

                    if (CacheTask.getInstance().getFileAssistant()) {
                        CacheTask.getInstance().cacheFileAssistant();
                        List<Message> histories = IMTask.IMKitApi.getHistoryMessages(Conversation.ConversationType.PRIVATE,FeatureConfigManager.getInstance().getFileTransferRobotId(),-1,30);
                        if (histories == null || histories.size() == 0){
                            InformationNotificationMessage iFile = new InformationNotificationMessage(getResources().getString(R.string.rce_file_transfer_description));
                            String fileTransferRobotId = FeatureConfigManager.getInstance().getFileTransferRobotId();
                            IMTask.IMKitApi.insertIncomingMessage(Conversation.ConversationType.PRIVATE,fileTransferRobotId,fileTransferRobotId,new Message.ReceivedStatus(0),iFile,null);
                        }
                    }

                }
            }
        }
    }

    /**
     * Re-applies the list carried by the event. Like the first call, it can show the bar but not
     * hide it.
     */
    public void onEventMainThread(Event.LoginStatusEvent event) {
        RceLog.i(TAG, event.toString());
        initLoginState(event.getEntityList());
    }
}
