/*
 * Builds the chat message beans for one-to-one chats (ChatMsg) and groups (GroupMsg), both
 * outgoing and incoming, and maps a message type to a short preview text. The type code chosen by
 * each builder is what getLastestMsgDescByType later switches on: 1 text, 2 image, 3 voice, 4
 * location, 5 business card, 7 file. Outgoing builders stamp the local clock and mark the message
 * as sent. Incoming file builders derive the type from FileBaseBean.getFileType(), and the group
 * receive builders take the time from the caller. No builder assigns a message id; randomMsgId is
 * a separate call.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import java.util.UUID;

import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.FileBaseBean;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;

/**
 * 创建消息的时候所需要的一些基本数据
 */
public class MessageFactory {
    public static final String TAG = "MessageFactory";

    /**
     * Created eagerly when the class loads, and the private constructor blocks other instances, so
     * every caller shares this one object.
     */
    private static MessageFactory factory = new MessageFactory();

    private MessageFactory() {

    }

    /**
     * Always returns the same instance, with no lazy creation and no synchronization needed.
     */
    public static MessageFactory getInstance() {
        return factory;
    }

    /**
     * 创建一条文本消息(发出的)
     *
     * @param msg
     */
    public ChatMsg createSendTextMsg(String receiver, String msg) {
        ChatMsg m = new ChatMsg();
        m.setType(1);
        m.setReceiver(receiver);
        m.setContent(msg);
        m.setCreateTime(System.currentTimeMillis());
        m.setSendMsg(true);
        m.setMsgStatus(2);
        m.setSendState(3);
        m.setFileStatus(2);
        return m;
    }

    /**
     * 创建一条群组推送文本信息
     *
     * @param receiver
     * @param sender
     * @param msg
     */
    public GroupMsg createSendGroupTextMsg(String receiver, String sender, String msg) {
        GroupMsg m = new GroupMsg();
        m.setType(1);
        m.setReceiver(receiver);
        m.setSender(sender);
        m.setContent(msg);
        m.setMsgStatus(2);
        m.setCreateTime(System.currentTimeMillis());
        m.setSendMsg(true);
        m.setSendState(3);
        m.setFileStatus(2);
        return m;
    }

    /**
     * 创建一条图片消息(发送的)
     *
     * @param msg
     */
    public ChatMsg createSendPhotoMsg(String receiver, String msg) {
        ChatMsg m = new ChatMsg();
        m.setType(2);
        m.setReceiver(receiver);
        m.setContent(msg);
        m.setCreateTime(System.currentTimeMillis());
        m.setSendMsg(true);
        m.setMsgStatus(2);
        m.setSendState(3);
        m.setFileStatus(2);
        return m;
    }

    /**
     * 创建一条群组推送消息(图片)
     *
     * @param receiver
     * @param sender
     * @param msg
     */
    public GroupMsg createSendGroupPhotoMsg(String receiver, String sender, String msg) {
        GroupMsg m = new GroupMsg();
        m.setType(2);
        m.setReceiver(receiver);
        m.setSender(sender);
        m.setContent(msg);
        m.setMsgStatus(2);
        m.setCreateTime(System.currentTimeMillis());
        m.setSendMsg(true);
        m.setSendState(1);
        m.setFileStatus(2);
        return m;
    }

    /**
     * 坐标消息
     *
     * @param msg
     * @param longitude
     * @param latitude
     */
    public ChatMsg createSendLocationMsg(String recevier, String msg, double longitude, double latitude) {
        ChatMsg m = new ChatMsg();
        m.setType(4);
        m.setReceiver(recevier);
        m.setContent(msg);
        m.setCreateTime(System.currentTimeMillis());
        m.setSendMsg(true);
        m.setMsgStatus(2);
        m.setLongitude(longitude);
        m.setLatitude(latitude);
        m.setSendState(3);
        m.setFileStatus(2);
        return m;
    }

    /**
     * 创建一条群组推送消息(位置)
     *
     * @param receiver
     * @param sender
     * @param msg
     * @param longitude
     * @param latitude
     */
    public GroupMsg createSendGroupLocationMsg(String receiver, String sender, String msg, double longitude, double latitude) {
        GroupMsg m = new GroupMsg();
        m.setType(4);
        m.setReceiver(receiver);
        m.setSender(sender);
        m.setContent(msg);
        m.setMsgStatus(2);
        m.setCreateTime(System.currentTimeMillis());
        m.setSendMsg(true);
        m.setLongitude(longitude);
        m.setLatitude(latitude);
        m.setSendState(1);
        m.setFileStatus(2);
        return m;
    }

    /**
     * 创建一条语音消息(发出的)
     *
     * @param msg
     */
    public ChatMsg createSendVoiceMsg(String receiver, int duration, String msg) {
        ChatMsg m = new ChatMsg();
        m.setType(3);
        m.setReceiver(receiver);
        m.setContent(msg);
        m.setDuration(duration);
        m.setMsgStatus(2);
        m.setCreateTime(System.currentTimeMillis());
        m.setSendMsg(true);
        m.setSendState(1);
        m.setFileStatus(2);
        return m;
    }

    /**
     * 创建群组推送消息(语音信息)
     *
     * @param receiver
     * @param sender
     * @param duration
     * @param msg
     */
    public GroupMsg createSendGroupVoiceMsg(String receiver, String sender, int duration, String msg) {
        GroupMsg m = new GroupMsg();
        m.setType(3);
        m.setReceiver(receiver);
        m.setSender(sender);
        m.setContent(msg);
        m.setDuration(duration);
        m.setMsgStatus(2);
        m.setCreateTime(System.currentTimeMillis());
        m.setSendMsg(true);
        m.setSendState(1);
        m.setFileStatus(2);
        return m;
    }

    /**
     * 创建一条文件(发送的)消息
     *
     * @param receiver
     * @param msg
     */
    public ChatMsg createSendFileMsg(String receiver, String msg) {
        ChatMsg m = new ChatMsg();
        m.setType(7);
        m.setReceiver(receiver);
        m.setContent(msg);
        m.setMsgStatus(2);
        m.setCreateTime(System.currentTimeMillis());
        m.setSendMsg(true);
        m.setSendState(3);
        m.setFileStatus(2);
        return m;
    }

    /**
     * 创建一条群组推送消息(文件)
     *
     * @param receiver
     * @param sender
     * @param msg
     */
    public GroupMsg createSendGroupFileMsg(String receiver, String sender, String msg) {
        GroupMsg m = new GroupMsg();
        m.setType(7);
        m.setReceiver(receiver);
        m.setSender(sender);
        m.setContent(msg);
        m.setMsgStatus(2);
        m.setCreateTime(System.currentTimeMillis());
        m.setSendMsg(true);
        m.setSendState(1);
        m.setFileStatus(2);
        return m;
    }

    /**
     * 创建一条名片(发送的)消息
     *
     * @param receiver
     * @param bizcardName
     * @param bizCardUid
     */
    public ChatMsg createSendBizCardMsg(String receiver, String bizcardName, String bizCardUid) {
        ChatMsg m = new ChatMsg();
        m.setType(5);
        m.setReceiver(receiver);
        m.setContent(bizcardName);
        m.setBizCardUid(bizCardUid);
        m.setMsgStatus(2);
        m.setCreateTime(System.currentTimeMillis());
        m.setSendMsg(true);
        m.setSendState(1);
        m.setFileStatus(2);
        return m;
    }

    /**
     * 创建群组推送消息(名片信息)
     *
     * @param receiver
     * @param sender
     * @param bizcardName
     * @param bizCardUid
     */
    public GroupMsg createSendGroupBizCardMsg(String receiver, String sender, String bizcardName, String bizCardUid) {
        GroupMsg m = new GroupMsg();
        m.setType(5);
        m.setReceiver(receiver);
        m.setSender(sender);
        m.setContent(bizcardName);
        m.setBizCardUid(bizCardUid);
        m.setMsgStatus(2);
        m.setCreateTime(System.currentTimeMillis());
        m.setSendMsg(true);
        m.setSendState(1);
        m.setFileStatus(2);
        return m;
    }

    /**
     * 创建一条名片(接收的名片消息)
     *
     * @param receiver
     * @param bizcardName
     * @param bizCardUid
     */
    public ChatMsg createReceiveBizCardMsg(String receiver, String bizcardName, String bizCardUid) {
        ChatMsg m = new ChatMsg();
        m.setType(5);
        m.setReceiver(receiver);
        m.setContent(bizcardName);
        m.setBizCardUid(bizCardUid);
        m.setMsgStatus(1);
        m.setCreateTime(System.currentTimeMillis());
        m.setSendMsg(false);
        return m;
    }

    /**
     * 根据消息类型得到消息描述
     *
     * @param msg
     */
    public static String getLastestMsgDescByType(ChatMsg msg) {
        String msgInfo = "";
        switch (msg.getType()) {
            case 1:
                msgInfo = msg.getContent();
                break;
            case 2:
                msgInfo = "[图片]";
                break;
            case 3:
                msgInfo = "[语音]";
                break;
            case 4:
                msgInfo = "[位置]";
                break;
            case 7:
                msgInfo = "[文件]";
                break;
            case 5:
                msgInfo = "[名片]";
                break;
        }
        return msgInfo;
    }

    /**
     * 根据消息类型得到消息描述
     *
     * @param type
     * @param content
     */
    public static String getLastestMsgDescByType(int type, String content) {
        String msgInfo = "";
        switch (type) {
            case 1:
                msgInfo = content;
                break;
            case 2:
                msgInfo = "[图片]";
                break;
            case 3:
                msgInfo = "[语音]";
                break;
            case 4:
                msgInfo = "[位置]";
                break;
            case 7:
                msgInfo = "[文件]";
                break;
            case 5:
                msgInfo = "[名片]";
                break;
        }
        return msgInfo;
    }

    /**
     * 创建一条普通文本消息(接收的消息)
     */
    public ChatMsg createReceiveTextMsg(String receiver, String msg) {
        ChatMsg m = new ChatMsg();
        m.setContent(msg);
        m.setReceiver(receiver);
        m.setCreateTime(System.currentTimeMillis());
        m.setType(1);
        m.setMsgStatus(1);
        m.setSendMsg(false);
        return m;
    }

    /**
     * 创建一条文件消息(接收的文件消息)
     *
     * @param receiver
     * @param fileBean
     */
    public ChatMsg createReceiveFileMsg(String receiver, FileBaseBean fileBean) {
        ChatMsg m = new ChatMsg();
        m.setReceiver(receiver);
        m.setSendMsg(false);
        m.setContent(fileBean.getFileName());
        m.setServerUrl(fileBean.getServerUrl());
        m.setMsgStatus(1);
        m.setCreateTime(System.currentTimeMillis());
        if (fileBean.getFileType() == 1) {//语音消息
            m.setType(3);
            m.setDuration(fileBean.getVoiceTime());
            m.setVoiceStatus(1);
        } else if (fileBean.getFileType() == 0) {//图片消息
            m.setType(2);
        } else if (fileBean.getFileType() == 2) {//位置消息
            m.setType(4);
            m.setLongitude(fileBean.getLongitude());
            m.setLatitude(fileBean.getLatitude());
        } else if (fileBean.getFileType() == 3) {//文件消息
            m.setType(7);
        }
        return m;
    }

    /**
     * 创建一条群组推送消息(接收的消息)
     *
     * @param imGroupId
     * @param sender
     * @param message
     * @param receiveTime
     */
    public GroupMsg createReceiveGroupMsg(String imGroupId, String sender, String message, long receiveTime) {
        GroupMsg groupMsg = JsonUtil.parseReceiveGroupMsg(imGroupId, sender, message, receiveTime);
        return groupMsg;
    }

    /**
     * 创建一条群组推送文本消息(接收的消息)
     *
     * @param groupId
     * @param sender
     * @param content
     * @param receiveTime
     */
    public GroupMsg createReceiveGroupTextMsg(String groupId, String sender, String content, long receiveTime) {
        GroupMsg m = new GroupMsg();
        m.setType(1);
        m.setContent(content);
        m.setSender(sender);
        m.setCreateTime(receiveTime);
        m.setSendMsg(false);
        m.setMsgStatus(1);
        m.setReceiver(groupId);
        return m;
    }

    /**
     * 创建一条群组推送文件消息(接收的消息)
     *
     * @param groupId
     * @param sender
     * @param fileBean
     * @param receiveTime
     */
    public GroupMsg createReceiveGroupFileMsg(String groupId, String sender, FileBaseBean fileBean, long receiveTime) {
        GroupMsg m = new GroupMsg();
        m.setContent(fileBean.getFileName());
        m.setServerUrl(fileBean.getServerUrl());
        m.setSender(sender);
        m.setCreateTime(receiveTime);
        m.setSendMsg(false);
        m.setMsgStatus(1);
        m.setReceiver(groupId);
        if (fileBean.getFileType() == 1) {//语音消息
            m.setType(3);
            m.setDuration(fileBean.getVoiceTime());
            m.setVoiceStatus(1);
        } else if (fileBean.getFileType() == 0) {//图片消息
            m.setType(2);
        } else if (fileBean.getFileType() == 2) {//位置消息
            m.setType(4);
            m.setLongitude(fileBean.getLongitude());
            m.setLatitude(fileBean.getLatitude());
        } else if (fileBean.getFileType() == 3) {//文件消息
            m.setType(7);
        }
        return m;
    }

    /**
     * 生成随机的消息ID
     */
    public String randomMsgId() {
        return UUID.randomUUID().toString();
    }
}
