/*
 * Runs an Android service that keeps an XMPP chat session through a Jabber client, stores
 * one-to-one and group messages through DAO classes, and reports events to a registered
 * ChatServiceInfoCallback and a per-message send callback. Outgoing messages enter through the
 * sendMsg* methods. Files are first copied or re-encoded in AsyncTasks, then stored, queued in
 * msgList and drained by MessageWorker runnables on a two-thread pool. Media are uploaded over
 * HTTP before the chat packet is sent. Incoming messages arrive through MyJabberCallback, pass
 * blacklist and privilege filters, are stored, and are re-broadcast as in-package ordered intents
 * to ServerMessageReceiver, which forwards them to the callback and throttles notifications. Login
 * is attempted from binding, start commands, connectivity changes and unplanned disconnects,
 * guarded by the shared isOnLine and isLogining flags, while screen-off logs out.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChaterInfo;
import org.sytavik.wbpalmstar.plugin.uexim.bean.FileBaseBean;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.dao.BaseMsgDbHelper;
import org.sytavik.wbpalmstar.plugin.uexim.dao.BlackPersonDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatGroupDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatUserDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChaterInfoDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupJoinDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.MessageAsyncDao;
import org.sytavik.wbpalmstar.plugin.uexim.im.ChatHistoryMessage;
import org.sytavik.wbpalmstar.plugin.uexim.im.Jabber;
import org.sytavik.wbpalmstar.plugin.uexim.im.Jabber.DefaultJabberCallback;
import org.sytavik.wbpalmstar.plugin.uexim.im.MUCHistoryMessage;
import org.sytavik.wbpalmstar.plugin.uexMDM.util.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Serves both as a bound service, whose binder hands callers this same instance so they call its
 * public methods directly, and as a started service that tries to log in on each start command.
 */
@SuppressLint("NewApi")
public class ChatService extends Service {

	/**
	 * Actions for one-to-one message intents; RECEIVE and SEND are part of the filter registered
	 * in onCreate, and every intent built here is limited to this app's package.
	 */
	public static final String INTENT_ACTION_MESSAGE_RECEIVE = "com.zywx.xmpp.intent.MESSAGE_RECEIVE";
	public static final String INTENT_ACTION_MESSAGE_SEND = "com.zywx.xmpp.intent.MESSAGE_SEND";
	public static final String INTENT_ACTION_MESSAGE_DELETE = "com.zywx.xmpp.intent.MESSAGE_DELETE";
	public static final String INTENT_ACTION_MESSAGE_UPDATE = "com.zywx.xmpp.intent.MESSAGE_UPDATE";
	
	/**
	 * Group counterparts of the actions above; GROUP_MESSAGE_SEND and GROUP_MESSAGE_RECEIVE are in
	 * the registered filter, and the receive intent also carries an isNeedAlerm flag.
	 */
	public static final String INTENT_ACTION_GROUP_MESSAGE_SEND = "com.zywx.xmpp.intent.GROUP_MESSAGE_SEND";
	public static final String INTENT_ACTION_GROUP_MESSAGE_RECEIVE = "com.zywx.xmpp.intent.GROUP_MESSAGE_RECEIVE";
	public static final String INTENT_ACTION_GROUP_MESSAGE_DELETE = "com.zywx.xmpp.intent.GROUP_MESSAGE_DELETE";
	public static final String INTENT_ACTION_GROUP_MESSAGE_UPDATE = "com.zywx.xmpp.intent.GROUP_MESSAGE_UPDATE";

	public static final String INTENT_KEY_IMID = "imid";
	public static final String INTENT_KEY_CHATER_INFO = "chaterInfo";

	public static final String TAG = "ChatService";
	/**
	 * Values for the type argument of the sendMsg* methods; the methods compare only against
	 * TAG_CHAT_MSG, so 0 selects a one-to-one message and any other value selects a group message.
	 */
	public static final int TAG_CHAT_MSG = 0;
	public static final int TAG_GROUP_MSG = 1;

	/**
	 * Widget data handed to every UploaderMgr; setWWidgetData ignores null, so a null call keeps
	 * the previous value.
	 */
	private WWidgetData mCurWData;
	/**
	 * Receives onSending, onComplete and onError per message id; every use is null-checked, so
	 * progress is silently dropped while no callback is set.
	 */
	private EUExIM.SendMsgCallback mSendCallback;
	protected VoicePlayer mVoicePlayer;
	/**
	 * Registered for the message actions and also named as the final result receiver of every
	 * ordered broadcast this service sends, so the broadcast reaches it even when no other
	 * receiver handles it.
	 */
	private ServerMessageReceiver finalMesageReceiver;
	
	private Jabber jabber;
	private ChatFileManager chatFileManager;
	private MyJabberCallback mJabberCallback;
	
	/**
	 * FIFO of messages waiting to be sent; every read and write synchronizes on the list itself,
	 * because it is filled from sender threads and drained by pool threads.
	 */
	private LinkedList<ChatMsg> msgList = new LinkedList<ChatMsg>();
	/**
	 * Two worker threads, so up to two queued messages may be sent at the same time and their
	 * network order is not fixed even though they leave the queue in order.
	 */
	private ExecutorService executorService = null;
	private MessageFactory messageFactory = MessageFactory.getInstance();
	private ChatServiceInfoCallback callback;
	
	/**
	 * Static and volatile so the static isOnLine() accessor and all threads see one value; it
	 * becomes true only in the login callback and false on offline, destroy or service creation.
	 */
	private static volatile boolean isOnLine = false;
	/**
	 * Set just before jabber.login and cleared in onLoginCalllback; while true, performLoginAction
	 * starts no second login.
	 */
	private volatile boolean isLogining = false;
	
	private IBinder iBinder = new LocalBinder();
	
	/**
	 * Rooms whose incoming messages must not raise a notification; lookups iterate it while
	 * holding its lock, as synchronizedList requires for iteration.
	 */
	private List<String> notDisturbChatGroupList =Collections.synchronizedList(new ArrayList<String>());
	
	/**
	 * Works only for callers in the same process, since it returns the live service object rather
	 * than a remote interface.
	 */
	public class LocalBinder extends Binder{
		public ChatService getService(){
			return ChatService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		LogUtils.o(" onBind isOnLine ===>" + isOnLine);
		if(!isOnLine){
			performLoginAction();
		}
		return iBinder;
	}
	
	@Override
	public void onCreate() {
		mVoicePlayer = new VoicePlayer();
		isOnLine = false;
		jabber = new Jabber();
		registerReceiver();
		chatFileManager = ChatFileManager.getInstance(getBaseContext());
		executorService = Executors.newFixedThreadPool(2);
		mJabberCallback = new MyJabberCallback();
		
	}
	

	/**
	 * Network changes are in the filter so that regaining connectivity triggers
	 * performLoginAction; on API level 33 and above the receiver must be registered with an export
	 * flag, and RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions.
	 */
	private void registerReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_ACTION_MESSAGE_RECEIVE);
		filter.addAction(INTENT_ACTION_MESSAGE_SEND);
		filter.addAction(INTENT_ACTION_GROUP_MESSAGE_SEND);
		filter.addAction(INTENT_ACTION_GROUP_MESSAGE_RECEIVE);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		finalMesageReceiver = new ServerMessageReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(finalMesageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(finalMesageReceiver, filter);
		}
		
		// Screen-off is handled by a separate receiver that logs out; the field is initialised at
		// construction, so it already exists when onCreate reaches this call.
		IntentFilter mScreenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenOffReceiver,mScreenOffFilter);
	}
	
	@Override
	public void onDestroy() {
		LogUtils.o("  Serivce onDestroy");
		super.onDestroy();
		unregisterReceiver(finalMesageReceiver);
		unregisterReceiver(mScreenOffReceiver);
		jabber.logout(callback, isOnLine);
		isOnLine = false;
		executorService.shutdown();
	}
	
	public static boolean isOnLine() {
		return isOnLine;
	}
	
	public void setCallback(ChatServiceInfoCallback callback) {
		this.callback = callback;
	}
	
	public void setWWidgetData(WWidgetData widgetData) {
		if(widgetData != null) {
			this.mCurWData = widgetData;
		}
	}
	
	/**
	 * Wraps the caller's list rather than copying it, so later changes made through the caller's
	 * reference are seen here; a null list makes synchronizedList throw, the exception is caught
	 * and the old list stays.
	 */
	public void setNotDisturbRoomList(List<String> list) {
		try {
			notDisturbChatGroupList =Collections.synchronizedList(list);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Duplicates are allowed and remove drops one occurrence, so a room added twice stays silenced
	 * until it is removed twice.
	 */
	public void addNotDisturbRoom(String roomId) {
		try {
			 notDisturbChatGroupList.add(roomId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void removeNotDisturbRoom(String roomId) {
		try {
			notDisturbChatGroupList.remove(roomId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the stored login record on each call through a new DAO; returns null when no
	 * credentials are stored.
	 */
	public String getLoginImId() {
		ChaterInfoDao chaterInfoDao = new ChaterInfoDao(getApplicationContext());
		ChaterInfo chaterInfo = chaterInfoDao.getChaterInfo();
		if(chaterInfo != null){
			return chaterInfo.getImid();
		}
		
		return null;
	}

	/**
	 * Synchronized so that binder, network broadcast and offline callback triggers cannot both
	 * pass the isLogining check and start two logins at once.
	 */
	public synchronized void performLoginAction() {
		LogUtils.o("isLogining ===> " + isLogining +" isNeedNotify ==> " + EUExIM.isNeedNotify +
						" isLogining ==> " +isOnLine );
		// A login starts only when the plugin asks for notification, the session is offline and no
		// login is pending.
		if(EUExIM.isNeedNotify && !isOnLine && !isLogining){
			if(IMUtility.isNetworkAvailable(getBaseContext())){// 有网络
				BDebug.i(TAG, "preformLoginAction()-->");
				ChaterInfoDao chaterInfoDao = new ChaterInfoDao(getApplicationContext());
				ChaterInfo chaterInfo = chaterInfoDao.getChaterInfo();
				// Without stored credentials nothing happens and isLogining stays false, so a
				// later trigger can try again once a record exists.
				if(chaterInfo != null){
					isLogining = true;
					if(mJabberCallback == null){
						mJabberCallback = new ChatService.MyJabberCallback();
					}
					PrivilegeManager privilegeManager = PrivilegeManager.getIntance(getApplicationContext());
					// When login is forbidden, failure is reported through the same callback,
					// which also clears isLogining and notifies the listener.
					if(!privilegeManager.isEnableLogin()){
						LogUtils.o("PrivilegeManager disable Login ");
						mJabberCallback.onLoginCalllback(false);
					}else {
						String imid =  chaterInfo.getImid();
						MessageAsyncDao messageAsyncDao = new MessageAsyncDao(getApplicationContext());
						// The starting time for the login is the last synced message time of this
						// account; 0 means none was recorded, so the saved logout time is used
						// instead.
						long lastTime = messageAsyncDao.getMessageAsyncTime(imid);
						if(lastTime == 0 ){
							lastTime = chaterInfoDao.getLogoutTime(imid);
						}
						jabber.login(imid, chaterInfo.getPwd(), IMConfig.SERVER_IP, IMConfig.SERVER_PORT,lastTime,mJabberCallback);
					}
				}
			}
		}else{
			// When already online and no login is pending, a successful login callback is
			// replayed, which rejoins stored groups and starts workers for any queued messages.
			if(isOnLine && mJabberCallback!=null && !isLogining){
				if(IMUtility.isNetworkAvailable(getBaseContext())){// 有网络
					mJabberCallback.onLoginCalllback(true);
				}
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtils.o("onStartCommand isOnLine ===>" + isOnLine + "  EUExIM.mInstance" + EUExIM.mInstance);
		// A login is attempted only once the plugin instance exists, since login depends on its
		// notify flag.
		if(!isOnLine){
			if(EUExIM.mInstance != null){
				performLoginAction();
			}
		}
		return super.onStartCommand(intent, START_STICKY, startId);
	}
	
	/**
	 * The message is queued before the state check so it is not lost if a login completes in
	 * between. Online: one worker is submitted per call. Offline without network: the message is
	 * taken back out and false is returned, which callers report as an offline error. Offline with
	 * network: the message stays queued, a login is started and true is returned; the login
	 * callback then submits workers for the queue.
	 */
	public boolean requestSendChatMsg(ChatMsg chatMsg) {
		boolean result = false;
		synchronized (msgList) {
			msgList.addLast(chatMsg);
			BDebug.i(TAG, "msg  addToQueue: " + chatMsg.getContent());
		}

		if (isOnLine) {
			executorService.execute(new MessageWorker());
			result = true;
		} else {
			if (!IMUtility.isNetworkAvailable(getBaseContext())) {   
				// removeLastOccurrence matches this object from the tail, so it removes this
				// message even if other threads appended theirs after it.
				synchronized (msgList) {
					msgList.removeLastOccurrence(chatMsg);
				}
				result = false;
				return result;
			} 
			LogUtils.o(" requestSendChatMsg isOnLine ===>" + isOnLine);
			performLoginAction();
			result = true;
		}
		
		return result;
	}

	/**
	 * Takes whatever message is at the head, not a particular one; with an empty queue, for
	 * example after an offline removal, it does nothing.
	 */
	private class MessageWorker implements Runnable {
		@Override
		public void run() {
			BDebug.i(TAG, " isOnline:------------->" + isOnLine);
			ChatMsg chatMsg = null;
			synchronized (msgList) {
				if(msgList.size() > 0) {
					chatMsg = msgList.removeFirst();
				}
			}
			if (chatMsg != null) {
				// GroupMsg is tested first because group messages also pass through the queue
				// typed as ChatMsg.
				if (chatMsg instanceof GroupMsg) {
					sendChatGroupMsg((GroupMsg) chatMsg);
				} else {
					sendUserChatMsg(chatMsg);
				}
			}
		}
	}
	
	/**
	 * Messages failing isBasicCorrect are dropped without any callback. Send state 1 is set here
	 * before sending, then 2 on success or 3 on failure.
	 */
	private void sendChatGroupMsg(GroupMsg groupMsg) {
		if (groupMsg.isBasicCorrect()) {
			final GroupMsgDao groupMsgDao = new GroupMsgDao(
					getApplicationContext(), groupMsg.getReceiver());
			groupMsg.setSendState(1);
			groupMsgDao.updateGroupMsgSendStateById(groupMsg.getMsgId(),
					1);
			if (mSendCallback != null){
				mSendCallback.onSending(groupMsg.getMsgId(), 0);
			}
			// Header fields shared by all types; the type-specific fields are added below, for
			// media only after the upload has returned.
			final JSONObject json = new JSONObject();
			
			try {
				json.put("msgType", groupMsg.getType());
				json.put("msgId", groupMsg.getMsgId());
				json.put("groupName", groupMsg.getRoomName());
				json.put("chatName", groupMsg.getChatName());
				json.put("timestamp", groupMsg.getCreateTime());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Type 1 is text and is sent directly; types 2, 3, 4 and 7 carry a file that is
			// uploaded first; any other type is left at send state 1 with nothing sent.
			switch (groupMsg.getType()) {
			case 1:
				try {
					json.put("content", groupMsg.getContent());
					sendGroupData(groupMsg, json.toString(), groupMsgDao);
				} catch (JSONException e1) {
					e1.printStackTrace();
					if (mSendCallback != null){
						mSendCallback.onError(groupMsg.getMsgId(), EUExIM.ERROR_CODE_FAIL);
					}
				}
				break;
			case 2:
			case 7:
			case 3:
			case 4:
				// For media messages the content field holds the file name relative to the chat
				// folder.
				String filePath = new File(chatFileManager.getChatFolder(),
						groupMsg.getContent()).getAbsolutePath();
				// The listener runs later when the upload ends, so it completes the same json
				// object and message captured here.
				UploaderMgr task = new UploaderMgr(ChatService.this, mCurWData, mSendCallback);
				task.setConvertListener(new ConvertListener() {

					@Override
					public void onCancel() {
					}

					@Override
					public void onConverting(int i) {
					}

					// A failed upload marks the message failed (3) and removes its id from the
					// shared upload list.
					@Override
					public void onError() {
						if (mSendCallback != null){
							mSendCallback.onError(groupMsg.getMsgId(), EUExIM.ERROR_CODE_FILE_UPLOAD_FAIL);
						}
						groupMsgDao.updateGroupMsgSendStateById(groupMsg.getMsgId(),
								3);
						UploaderMgr.UpLoadList.remove(groupMsg.getMsgId());
					}

					@Override
					public void onConvertFinish(String fileStream) {
						try {
							json.put("fileName", groupMsg.getContent());
							json.put("fileUrl", fileStream);
							json.put("fileUrl", fileStream);
							groupMsg.setServerUrl(fileStream);
							if(groupMsg.getType() == 3){
								json.put("voiceTime", groupMsg.getDuration());
							}else if(groupMsg.getType() == 4){
								json.put("longitude", groupMsg.getLongitude());
								json.put("latitude", groupMsg.getLatitude());
							}else if(groupMsg.getType() == 7){
								json.put("extraInfo",groupMsg.getExtraInfo());
							}
							sendGroupData(groupMsg, json.toString(), groupMsgDao);
							UploaderMgr.UpLoadList.remove(groupMsg.getMsgId());
						} catch (JSONException e) {
							if (mSendCallback != null){
								mSendCallback.onError(groupMsg.getMsgId(), EUExIM.ERROR_CODE_FAIL);
							}
							e.printStackTrace();
						}
					}

					
				});
				if (EUExIM.HTTP_IP.endsWith("http://")) {
					EUExIM.HTTP_IP = IMConfig.HTTP_IP;

				}
				// The upload URL is the base address plus "/wowImAgent/im/FileUpload"; a non-empty
				// IM_URL takes over, giving IM_URL + "/im/FileUpload".
				String url = EUExIM.HTTP_IP + "/wowImAgent"
						+ "/im/FileUpload";
				if(!TextUtils.isEmpty(IMConfig.IM_URL)){
					url = IMConfig.IM_URL + "/im/FileUpload";
				}
				// Only images pass the compression ratio as a seventh argument; the "true"
				// argument marks a group upload, where the one-to-one path passes "false".
				if (2 == groupMsg.getType()) {
					task.execute(groupMsg.getReceiver(), "true",
							groupMsg.getType(), groupMsg.getMsgId(), url,
							filePath, groupMsg.getCompressRatio());
				} else {
					task.execute(groupMsg.getReceiver(), "true",
							groupMsg.getType(), groupMsg.getMsgId(), url,
							filePath);
				}

				break;
			default:
				break;
			}
		}
	}

	/**
	 * The result callback sets state 2 or 3, stores it together with the server URL, then
	 * refreshes the group's conversation entry; the last argument true marks it read, as for every
	 * message the user sent.
	 */
	private void sendGroupData(final GroupMsg groupMsg,
			String sendContent, final GroupMsgDao groupMsgDao) {
		final ChatGroupDao chatGroupDao = new ChatGroupDao(
				getApplicationContext());
		jabber.sendRoomMsg(groupMsg.getReceiver(), groupMsg.getMsgId(),
				sendContent, getLoginImId(),
				new DefaultJabberCallback() {

					@Override
					public void onSendFileFinished(boolean isOK) {
						if (isOK) {
							if (mSendCallback != null){
								mSendCallback.onComplete(groupMsg.getMsgId());
							}
							groupMsg.setSendState(2);
						} else {
							if (mSendCallback != null){
								mSendCallback.onError(groupMsg.getMsgId(), EUExIM.ERROR_CODE_FAIL);
							}
							groupMsg.setSendState(3);
						}
						
						groupMsgDao.updateGroupMsgStateAndserverUrlById(
								groupMsg.getMsgId(), groupMsg.getSendState(),groupMsg.getServerUrl());
						chatGroupDao.addChatGroup(groupMsg.getReceiver(),
								groupMsg.getRoomName(),
								MessageFactory
										.getLastestMsgDescByType(groupMsg),
								groupMsg.getCreateTime(), groupMsg.getType(),
								true);
					}
				});
	}
	
	/**
	 * Mirrors sendChatGroupMsg for one-to-one messages; the send state is stored as 1 before
	 * sending and later becomes 2 or 3.
	 */
	private void sendUserChatMsg(ChatMsg chatMsg) {
		if (chatMsg.isBasicCorrect()) {
			final ChatMsgDao msgDao = new ChatMsgDao(getApplicationContext(),
					chatMsg.getReceiver());
			msgDao.updateChatMsgSendStateById(chatMsg.getMsgId(),
					1);
			chatMsg.setSendState(1);

			if (mSendCallback != null){
				mSendCallback.onSending(chatMsg.getMsgId(), 0);
			}
			final JSONObject json = new JSONObject();
			try {
				json.put("msgType", chatMsg.getType());
				json.put("msgId", chatMsg.getMsgId());
				json.put("chatName", chatMsg.getChatName());
				json.put("timestamp", chatMsg.getCreateTime());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			switch (chatMsg.getType()) {
			// Catches any exception, not only JSON errors, so a failure thrown from sendData is
			// also reported as ERROR_CODE_FAIL.
			case 1:
				try {
					json.put("content", chatMsg.getContent());
					sendData(chatMsg, json.toString(), msgDao);
				} catch (Exception e1) {
					e1.printStackTrace();
					if (mSendCallback != null){
						mSendCallback.onError(chatMsg.getMsgId(), EUExIM.ERROR_CODE_FAIL);
					}
				}
				break;
			case 2:
			case 7:
			case 3:
			case 4:
				String filePath = new File(chatFileManager.getChatFolder(),
						chatMsg.getContent()).getAbsolutePath();
				UploaderMgr task = new UploaderMgr(ChatService.this, mCurWData, mSendCallback);
				task.setConvertListener(new ConvertListener() {

					@Override
					public void onCancel() {
					}

					@Override
					public void onConverting(int i) {
					}

					@Override
					public void onError() {
						if (mSendCallback != null){
							mSendCallback.onError(chatMsg.getMsgId(), EUExIM.ERROR_CODE_FILE_UPLOAD_FAIL);
						}
						msgDao.updateChatMsgSendStateById(chatMsg.getMsgId(),
								3);
						UploaderMgr.UpLoadList.remove(chatMsg.getMsgId());
					}

					@Override
					public void onConvertFinish(String fileStream) {
						try {
							json.put("fileName", chatMsg.getContent());
							json.put("fileUrl", fileStream);
							json.put("fileUrl", fileStream);
							chatMsg.setServerUrl(fileStream);
							if(chatMsg.getType() == 3){
								json.put("voiceTime",chatMsg.getDuration());
							}else if(chatMsg.getType() == 4){
								json.put("longitude", chatMsg.getLongitude());
								json.put("latitude", chatMsg.getLatitude());
							}else if(chatMsg.getType() == 7){
								json.put("extraInfo", chatMsg.getExtraInfo());
							}
							sendData(chatMsg, json.toString(), msgDao);
							UploaderMgr.UpLoadList.remove(chatMsg.getMsgId());
						} catch (Exception e) {
							if (mSendCallback != null){
								mSendCallback.onError(chatMsg.getMsgId(), EUExIM.ERROR_CODE_FAIL);
							}
							e.printStackTrace();
						}
					}

				});
				if (EUExIM.HTTP_IP.endsWith("http://")) {
					EUExIM.HTTP_IP = IMConfig.HTTP_IP;

				}
				String url = EUExIM.HTTP_IP + "/wowImAgent"
						+ "/im/FileUpload";
				if(!TextUtils.isEmpty(IMConfig.IM_URL)){
					url = IMConfig.IM_URL + "/im/FileUpload";
				}
				if (2 == chatMsg.getType()) {
					task.execute(chatMsg.getReceiver(), "false",
							chatMsg.getType(), chatMsg.getMsgId(), url,
							filePath, chatMsg.getCompressRatio());
				} else {
					task.execute(chatMsg.getReceiver(), "false",
							chatMsg.getType(), chatMsg.getMsgId(), url,
							filePath);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Like sendGroupData, but the conversation entry gets the current time instead of the
	 * message's creation time.
	 */
	private void sendData(final ChatMsg chatMsg, String sendContent,
			final ChatMsgDao msgDao) {
		final ChatUserDao chatUserDao = new ChatUserDao(getApplicationContext());
		jabber.sendData(chatMsg.getReceiver(), sendContent,
				chatMsg.getMsgId(), new DefaultJabberCallback() {

					@Override
					public void onSendFileFinished(boolean isOK) {
						Log.i("mpl-onSendFileFinished", "type = "+chatMsg.getType()+",isOk=" + isOK);
						if (isOK) {
							if (mSendCallback != null)
								mSendCallback.onComplete(chatMsg.getMsgId());
							chatMsg.setSendState(2);
						} else {
							if (mSendCallback != null)
								mSendCallback.onError(chatMsg.getMsgId(), EUExIM.ERROR_CODE_FAIL);
							chatMsg.setSendState(3);
						}
						Log.i("mpl-onSendFileFinished", "sendState = "+chatMsg.getSendState());
						msgDao.updateChatMsgStateAndserverUrlById(
								chatMsg.getMsgId(), chatMsg.getSendState(),chatMsg.getServerUrl());
						
						chatUserDao.addChatUser(
								chatMsg.getReceiver(),
								chatMsg.getChatName(),
								MessageFactory.getLastestMsgDescByType(chatMsg),
								System.currentTimeMillis(),
								chatMsg.getType(), true);
					}
				});
	}

	/**
	 * Sent as an ordered broadcast limited to this package, with finalMesageReceiver as result
	 * receiver, so ServerMessageReceiver sees it as ordered and forwards it.
	 */
	private void sendReceiveMsgBroadCast(ChatMsg chatMsg){
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_MESSAGE_RECEIVE);
		intent.setPackage(getPackageName());
		intent.putExtra("message", chatMsg);
		sendOrderedBroadcast(intent, null, finalMesageReceiver, null,
				0, null, null);
	}
	
	/**
	 * The sync time for the group is saved before anything else, so the next join resumes from
	 * this message. A message from the logged-in user only gets its time updated, or is inserted
	 * as sent if unknown, and raises no broadcast; other messages are broadcast only when the
	 * insert returns an id.
	 */
	public void receivedGroupMsg(String groupId,GroupMsg groupMsg){
		if(groupMsg == null){
			BDebug.e(TAG, "parseGroupMsg error!!!!!!!!!!!!");
			return;
		}
		MessageAsyncDao messageAsyncDao = new MessageAsyncDao(getApplicationContext());
		messageAsyncDao.saveMessageAsyncTime(groupId, groupMsg.getCreateTime());
		GroupMsgDao groupMsgDao = new GroupMsgDao(getApplicationContext(),groupId);
		ChatGroupDao chatGroupDao = new ChatGroupDao(getBaseContext());
		if (groupMsg.getSender().equals(getLoginImId())) {
			Log.i("uexIM_ChatService", "updata createTime");
			boolean update = groupMsgDao.updateGroupMsgSendTimeById(groupMsg.getMsgId(), groupMsg.getCreateTime());
			if(!update){
				groupMsg.setMsgStatus(2);
				groupMsg.setVoiceStatus(2);
				groupMsg.setSendState(2);
				groupMsg.setSendMsg(true);
				groupMsgDao.addGroupMsg(groupMsg);
			}
			chatGroupDao
					.addChatGroup(
							groupMsg.getReceiver(),
							groupMsg.getRoomName(),
							MessageFactory.getLastestMsgDescByType(groupMsg),
							groupMsg.getCreateTime(), groupMsg.getType(),
							true);
		} else {
			String msgId = groupMsgDao.addGroupMsg(groupMsg);
			if (msgId != null) {
				chatGroupDao
						.addChatGroup(
								groupMsg.getReceiver(),
								groupMsg.getRoomName(),
								MessageFactory.getLastestMsgDescByType(groupMsg),
								groupMsg.getCreateTime(), groupMsg.getType(),
								false);
				sendReceiveGroupMsgBroadCast(groupMsg);
				// Offline (delayed) messages also push the group's new unread count.
				if (groupMsg.isDelayMessage() && callback != null) {
					callback.onOffLineGroupMsgChanged(groupId, groupMsgDao.getUnreadMsgCount());
				}
			}
		}
	}
	
	private void sendReceiveGroupMsgBroadCast(GroupMsg groupMsg){
		// The field is copied to a local so the lock and the iteration use the same list even if
		// setNotDisturbRoomList replaces the field meanwhile. A receiver id found in the list
		// turns the alert off.
		boolean isNeedAlerm = true;
		List<String> rooms = notDisturbChatGroupList;
		synchronized (rooms) {
			for (String item : rooms) {
				if(groupMsg.getReceiver().equals(item)){
					isNeedAlerm = false;
					break;
				}
			}
		}
		
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_GROUP_MESSAGE_RECEIVE);
		intent.setPackage(getPackageName());
		intent.putExtra("message", groupMsg);
		intent.putExtra("isNeedAlerm", isNeedAlerm);
		sendOrderedBroadcast(intent, null, finalMesageReceiver, null,
				0, null, null);
	}
	
	/**
	 * Plain, unordered package broadcasts for status changes; the matching UPDATE actions are not
	 * in this service's own filter.
	 */
	private void sendUpdateMsgStatusBroadCast(ChatMsg chatMsg) {
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_MESSAGE_UPDATE);
		intent.putExtra("message", chatMsg);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void sendUpdateGroupMsgStatusBroadCast(GroupMsg groupMsg) {
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_GROUP_MESSAGE_UPDATE);
		intent.putExtra("message", groupMsg);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	/**
	 * Runs on a new thread and reports success through the callback on that thread, without
	 * checking the DAO results.
	 */
	public static void deleteChatRecord(final Context context,final String imid ,final OnDeleteChatRecordCallback callback){
		new Thread() {
			public void run() {
				ChatUserDao chatUserDao = new ChatUserDao(context);
				chatUserDao.deleteChatUserByImID(imid);
				ChatMsgDao chatMsgDao = new ChatMsgDao(context, imid);
				chatMsgDao.deleteAllMsgRecords();
				if(callback != null){
					callback.onDeleteChatRecord(imid, true);
				}
			}
		}.start();
	}
	
	/**
	 * After deleting one message, the conversation summary is rebuilt from the newest remaining
	 * message, or the conversation is removed when none is left. Status 1 counts as unread, so
	 * isRead is false only for status 1, and the unread count is recomputed.
	 */
	public static void deleteOnlyUserChatRecord(final Context context,final String imId , final String msgId, final OnDeleteOnlyChatRecordCallback callback){
		new Thread() {
			public void run() {
				ChatMsgDao chatMsgDao = new ChatMsgDao(context, imId);
				boolean isFirstSuc = chatMsgDao.deleteRecordById(msgId);
				ChatUserDao chatUserDao = new ChatUserDao(context);
				if(isFirstSuc){
					List<ChatMsg> list = chatMsgDao.getRecentChatMsgList(1);
					if(list == null || list.size() == 0){
						chatUserDao.deleteChatUserByImID(imId);
					}else{
						ChatMsg msg = list.get(0);
						boolean isRead = (msg.getMsgStatus() != 1);
						chatUserDao.addChatUser(imId, msg.getChatName(), MessageFactory.getLastestMsgDescByType(msg), msg.getCreateTime(), msg.getType(), isRead);
						int count = chatMsgDao.getUnreadMsgCount();
						chatUserDao.updateChatUserUnreadCount(imId, count);
					}
				}
				if(callback != null){
					callback.onDeleteOnlyChatRecord(imId, msgId, isFirstSuc);
				}
			}
		}.start();
		
	}
	
	public static void deleteChatGroupRecord(final Context context,final String imGroupId ,final OnDeleteChatRecordCallback callback){
		new Thread() {
			public void run() {
				ChatGroupDao chatGroupDao = new ChatGroupDao(context);
				chatGroupDao.deleteChatGroupByImGroupID(imGroupId);
				GroupMsgDao groupMsgDao = new GroupMsgDao(context, imGroupId);
				groupMsgDao.deleteAllGroupMsg();
				if(callback != null){
					callback.onDeleteChatRecord(imGroupId, true);
				}
			}
		}.start();
		
	}
	
	/**
	 * A false result from deleteDatabase still counts as success when the file no longer exists,
	 * for example when it was removed earlier.
	 */
	public static void deleteAllRecord(final Context context , final OnDeleteAllRecordCallback callback){
		new Thread(){
			public void run() {
				boolean isSuc = false;
				try {
					isSuc = context.deleteDatabase(BaseMsgDbHelper.getMyDatabaseName(context));
					if (!isSuc) {
						File file = context.getDatabasePath(BaseMsgDbHelper.getMyDatabaseName(context));
						if (!file.exists()) {
							isSuc = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(callback != null){
					callback.onDeleteAllRecord(isSuc);
				}
			}
		}.start();
	}
	
	/**
	 * Deletes the files under path, updates the file state of stored messages through a DAO built
	 * with "deleteFile" as its id, and resets the file manager; any exception reports false.
	 */
	public static void deleteAllIMCatch(final Context context, final String path , final OnDeleteAllIMCatchCallback callback){
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isSuc = false;
				try {
					IMUtility.deleteAllFiles(new File(path));
					ChatMsgDao dao = new ChatMsgDao(context,"deleteFile");
					dao.updateAllMsgFileState();
					ChatFileManager.getInstance(context.getApplicationContext()).reSet();
					isSuc = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(callback != null){
					callback.onDeleteAllIMCatch(isSuc);
				}
			}
		}).start();
		
	}
	
	public void performNotifyMsgAction(){
		SharedPreferences sp = getSharedPreferences("xmpp_info",MODE_PRIVATE);
		int type = sp.getInt("notify_type", 0);
		String customSound = sp.getString("notify_customSound", IMConfig.NOTIFY_DEFAULTSOUND );
		
		if(type != 0){
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.sym_action_chat)
			.setContentTitle("")
			.setContentText("")
			.setTicker("")
			.setAutoCancel(true);
			
			switch (type) {
			case 1:
				if(TextUtils.isEmpty(customSound)) {
					mBuilder.setDefaults(Notification.DEFAULT_SOUND);
				} else {
					Uri sound = Uri.parse("file://"+customSound);
					if(sound!=null) {
						mBuilder.setSound(sound);
					} else {
						mBuilder.setDefaults(Notification.DEFAULT_SOUND);
					}
				}
				break;
			case 2:
				mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
				break;
			case 3:
				if(TextUtils.isEmpty(customSound)) {
					mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
				} else {
					Uri sound = Uri.parse("file://"+customSound);
					if(sound!=null) {
						mBuilder.setSound(sound);
						// setDefaults here names only vibration, so the custom sound set just
						// before is kept.
						mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
					} else {
						mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
					}
				}
				
				break;
			default:
				break;
			}
			
			Notification notification = mBuilder.build();
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(1, notification);
		}
	}
	
	/**
	 * Runs on a new thread because logging out goes over the network; the saved logout time is the
	 * fallback start time for the next login and group joins.
	 */
	public void logout() {
		new Thread() {

			public void run() {
				jabber.logout(callback, isOnLine);
				ChaterInfoDao logoutTime = new ChaterInfoDao(
						getApplicationContext());
				logoutTime.saveLogoutTime(getLoginImId());
			};

		}.start();
	}
	
	/**
	 * Loads the whole blacklist for each check; a null set counts as not blacklisted.
	 */
	private boolean isInBlackList(String imid) {
		BlackPersonDao dao = new BlackPersonDao(getApplicationContext());
		Set<String> list = dao.getBlackPersonInfo();
		return list != null && list.contains(imid);
	}
	
	/**
	 * Keeps only the last path segment of a remote name so the local file lands directly in the
	 * chat folder; null, empty, "." or ".." become a random id, for example "../" gives ".." and
	 * then a random id.
	 */
	private String getLocalFileName(String fileName) {
		String name = fileName == null ? null : new File(fileName).getName();
		if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
			name = messageFactory.randomMsgId() + "";
		}
		return name;
	}
	
	/*************************** chat group operate ***********************************/
	
	public void createChatGroup(String imGroupId,String desc ,final DefaultJabberCallback callback) {
		// Before creating the room, the time of the newest stored message in that group is handed
		// to the client; offline, the callback gets false at once.
		if(isOnLine){
			GroupMsgDao groupMsgDao = new GroupMsgDao(getApplicationContext(),
					imGroupId);
			List<GroupMsg> groupMsg = groupMsgDao.getRecentGroupMsgList(1);
			if(groupMsg != null && groupMsg.size() == 1){
				jabber.setLastMsgTime(groupMsg.get(0).getCreateTime());
			}
			jabber.creatRoom(imGroupId, null, desc ,getLoginImId(), callback);
		}else{
			if(callback != null){
				callback.jabberRoomCreationCallback(imGroupId, false);
			}
		}
	}

	public void destoryChatGroup(String imGroupId,final DefaultJabberCallback callback) {
		// Offline requests fail at once through the callback instead of reaching the client.
		if(isOnLine){
			jabber.destroyRoom(imGroupId, null,callback);
		}else{
			if(callback != null){
				callback.jabberDestoryRoomCallback(imGroupId, false);
			}
		}
	}
	
	/**
	 * Runs on a new thread. The start time is the group's sync time, else the newest stored group
	 * message, else the saved logout time; for example, a group never synced and with no stored
	 * messages resumes from the last logout.
	 */
	public void joinChatGroup(final String imGroupId,boolean isFirst, final DefaultJabberCallback callback) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				BDebug.e(TAG, "joinChatGroup()--->" + imGroupId);
				if(isOnLine){
					
					MessageAsyncDao messageAsyncDao = new MessageAsyncDao(getApplicationContext()); 
					long lastTime = messageAsyncDao.getMessageAsyncTime(imGroupId);
					if(lastTime == 0){
						GroupMsgDao groupMsgDao = new GroupMsgDao(getApplicationContext(),
								imGroupId);
						List<GroupMsg> groupMsg = groupMsgDao.getRecentGroupMsgList(1);
						if(groupMsg != null && groupMsg.size() == 1){
							lastTime =  groupMsg.get(0).getCreateTime();
						}else{
							ChaterInfoDao logoutTime = new ChaterInfoDao(getApplicationContext());
							lastTime = logoutTime.getLogoutTime(getLoginImId());
						}
					}
					
					jabber.setLastMsgTime(lastTime);
					jabber.joinRoom(getLoginImId(), imGroupId, null,callback,isFirst, lastTime);
				}else{
					if(callback != null){
						callback.jabberJoinRoomCallback(imGroupId, false);
					}
				}
				
			}
		}).start();
		
	}
	
	public void joinChatGroup(List<String> ids,boolean isFirst, final DefaultJabberCallback callback) {
		// Offline, nothing is joined and no callback is made; online, each id starts its own join
		// thread.
		if(isOnLine) {
			for (String roomName : ids) {
				joinChatGroup(roomName, isFirst, callback);
			}
		}
	}

	/**
	 * Like the other room operations, fails at once through the callback when offline.
	 */
	public void leaveChatGroup(String imGroupId,final DefaultJabberCallback callback) {
		BDebug.e(TAG, "leaveChatGroup()--->" + imGroupId);
		if(isOnLine){
			jabber.leaveRoom(imGroupId, getLoginImId(),callback);
		}else{
			if(callback != null){
				callback.jabberLeaveRoomCallback(imGroupId, false);
			}
		}
	}
	
	public void kickFromChatGroup(String imGroupId,String imNickName,String reason,final DefaultJabberCallback callback) {
		BDebug.e(TAG, "leaveChatGroup()--->" + imGroupId + " nickname:" + imNickName);
		if(isOnLine){
			jabber.kick(imNickName, reason,imGroupId,callback);
		}else{
			if(callback != null){
				callback.jabberKickCallback(imGroupId, false);
			}
		}
		
	}

	/**
	 * The room setting methods below call the client synchronously; jabber is created in onCreate,
	 * so the null check covers only calls made before that.
	 */
	public boolean changeSubject(String imGroupId, String subject) {
		if(jabber != null){
			return jabber.changeSubject(imGroupId, subject);
		}
		return false;
	}
	
	public String getSubject(String imGroupId) {
		if(jabber != null){
			return jabber.getSubject(imGroupId);
		}
		return "";
	}
	
	public boolean changeGroupRoomName(String imGroupId, String roomName) {
		if(jabber != null){
			return jabber.changeGroupRoomName(imGroupId, roomName);
		}
		return false;
	}
	
	/**
	 * Announces a new room name as a room message with msgType 8; parseGroupBody returns null for
	 * type 8, so such entries in fetched history are not stored. Returns true whenever the client
	 * exists, not on confirmed delivery.
	 */
	public boolean changeGroupRoomNameByAllNotifySend(String imGroupId, String roomName){
		if(jabber != null){
			JSONObject json = new JSONObject();
			try {
				json.put("msgType", 8);
				json.put("groupName", roomName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			jabber.sendRoomMsg(imGroupId, json.toString());
			return true;
		}
		return false;
	}
	
	public boolean changeGroupOccupantRole(String imGroupId, String imId, String role,String reason) {
		if(jabber != null){
			return jabber.changeGroupOccupantRole(imGroupId, imId, role,reason);
		}
		return false;
	}
	
	public boolean changeGroupOccupantAffiliation(String imGroupId, String imId, String affiliation ,String reason) {
		if(jabber != null){
			return jabber.changeGroupOccupantAffiliation(imGroupId, imId, affiliation,reason);
		}
		return false;
	}

	
	
	public boolean changeNickName(String imGroupId, String imNickName){
		if(jabber != null){
			return jabber.changeNickName(imGroupId, imNickName);
		}
		return false;
	}
	
	public void sendMsgText(String id, String name,String groupUserName,String content,
			String msgId,int type) {
		// For one-to-one text, name is the chat name; for groups, name is the room name and
		// groupUserName the sender's display name.
		if (type == ChatService.TAG_CHAT_MSG) {
			ChatMsg textChatMsg = messageFactory.createSendTextMsg(id, content);

			textChatMsg.setMsgId(msgId);
			textChatMsg.setChatName(name);
			sendChatMsg(textChatMsg);
		} else {
			GroupMsg groupMsg = messageFactory.createSendGroupTextMsg(id,
					getLoginImId(), content);
			groupMsg.setRoomName(name);
			groupMsg.setMsgId(msgId);
			groupMsg.setChatName(groupUserName);
			sendGroupMsg(groupMsg);
		}
	}

	/**
	 * The same callback is also handed to the client, so events raised there reach it too.
	 */
	public void setSendMsgCallback(EUExIM.SendMsgCallback sendCallback) {
		mSendCallback = sendCallback;
		if(jabber != null){
			jabber.setSendMsgCallback(sendCallback);
		}
	}

	public void setGroupCallback(EUExIM.ChatGroupChangeListener callback){
		if(jabber != null){
			jabber.setGroupCallback(callback);
		}
	}
	
	public void sendMsgImage(String id, String roomName, String groupUserName,
			String picPath, String msgId, String compressRatio,int type) {
		File file = null;
		// Only absolute paths are checked for existence; other paths are read from the app assets
		// by the task.
		if (picPath.startsWith("/")) {
			file = new File(picPath);
		}

		if (file != null && !file.exists()) {
			Toast.makeText(ChatService.this, "图片文件不存在", Toast.LENGTH_SHORT)
					.show();
		} else {
			CompressPictureAsyncTask task = new CompressPictureAsyncTask();
			// Task arguments are positional: path, id, type, 2 for image, size 0, latitude 0,
			// longitude 0, room name, message id, ratio, user name; doInBackground reads them by
			// index, so the order must match.
			task.execute(picPath, id, type,
					2, 0, 0, 0, roomName,msgId,compressRatio,groupUserName);
		}
	}

	public void sendMsgLocation(String id, String roomName, String groupUserName,
			String picPath, String msgId,int type, String latitude,
			String longitude) {
		File file = null;
		if (picPath.startsWith("/")) {
			file = new File(picPath);
		}

		if (file != null && !file.exists()) {
			Toast.makeText(ChatService.this, "图片文件不存在", Toast.LENGTH_SHORT)
					.show();
		} else {
			CompressPictureAsyncTask task = new CompressPictureAsyncTask();
			// Location uses media type 4, passes the coordinates as strings in slots 5 and 6 and a
			// fixed ratio "1".
			task.execute(picPath, id, type,
					4, 0, latitude, longitude,
					roomName,msgId,"1",groupUserName);
		}

	}

	public void sendMsgVoice(String id, String roomName, String groupUserName,
			String voicePath, String msgId,int type, int duration) {
		File file = null;
		if (voicePath.startsWith("/")) {
			file = new File(voicePath);
		}

		if (file != null && !file.exists()) {
			Toast.makeText(ChatService.this, "录音文件不存在", Toast.LENGTH_SHORT)
					.show();
		} else {
			VoiceCopyAsyncTask task = new VoiceCopyAsyncTask();
			// Positional arguments: path, id, duration, type, room name, message id, group user
			// name, matching VoiceCopyAsyncTask.
			task.execute(voicePath, id, duration, type,roomName,msgId,groupUserName);
		}

	}

	public void sendMsgFile(String id, String nickName,String roomUsername,
			String filePath, String msgId,String extraInfo,int type) {
		File file = null;
		if (filePath.startsWith("/")) {
			file = new File(filePath);
		}
		// A missing absolute file is also reported through the callback as
		// ERROR_CODE_FILE_NOT_FOUND, not only by a toast.
		if (file != null && !file.exists()) {
			if (mSendCallback != null){
				mSendCallback.onError(msgId, EUExIM.ERROR_CODE_FILE_NOT_FOUND);
			}
			Toast.makeText(ChatService.this, "文件不存在", Toast.LENGTH_SHORT).show();
		} else {
			String fileName;
			if(file != null){
				fileName = file.getName();
			}else{
				// For a non-absolute path the name is the part after the last slash, so
				// "docs/a.pdf" gives "a.pdf".
				if(filePath != null && filePath.contains("/")){
					fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
				}else{
					fileName = filePath;
				}
			}
			
			FileCopyAsyncTask task = new FileCopyAsyncTask();
			task.execute(filePath, id, type, fileName,nickName,msgId,extraInfo,roomUsername);
		}

	}

	public void sendChatMsg(final ChatMsg chatMsg) {
		// Runs on a new thread because it writes to the database. An empty id gets a random one.
		// Only a message whose insert returned an id is queued; true from the queue reports
		// onSending, false reports ERROR_CODE_OFFLINE.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Log.i("mpl-sendChatMsg", "type = " + chatMsg.getType());
				if (TextUtils.isEmpty(chatMsg.getMsgId())) {
					chatMsg.setMsgId(messageFactory.randomMsgId() + "");
				}
				ChatMsgDao msgDao = new ChatMsgDao(getApplicationContext(),
						chatMsg.getReceiver());
				String msgId = msgDao.addMsgRecord(chatMsg);
				if (msgId != null) {
					boolean result = requestSendChatMsg(chatMsg);
					if(result){
						if (mSendCallback != null){
							mSendCallback.onSending(chatMsg.getMsgId(), 0);
						}
					}else{
						if (mSendCallback != null){
							mSendCallback.onError(chatMsg.getMsgId(), EUExIM.ERROR_CODE_OFFLINE);
						}
					}
				}
			}
		}).start();
	}

	private void sendGroupMsg(final GroupMsg groupMsg) {
		// Group version of sendChatMsg with the same id, storage and reporting rules.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (TextUtils.isEmpty(groupMsg.getMsgId())) {
					groupMsg.setMsgId(messageFactory.randomMsgId() + "");
				}
				GroupMsgDao groupMsgDao = new GroupMsgDao(
						getApplicationContext(), groupMsg.getReceiver());
				String msgId = groupMsgDao.addGroupMsg(groupMsg);
				if (null != msgId) {
					boolean result = requestSendChatMsg(groupMsg);
					if(result){
						if (mSendCallback != null){
							mSendCallback.onSending(groupMsg.getMsgId(), 0);
						}
					}else{
						if (mSendCallback != null){
							mSendCallback.onError(groupMsg.getMsgId(), EUExIM.ERROR_CODE_OFFLINE);
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * Group version of deleteOnlyUserChatRecord: rebuild the summary from the newest remaining
	 * group message, or drop the group entry when none is left.
	 */
	public static void deleteOnlyChatGroupRecord(final Context context,final String groupName ,final String msgId,
			final OnDeleteOnlyChatRecordCallback callback){
		new Thread() {
			public void run() {
				GroupMsgDao groupMsgDao = new GroupMsgDao(context, groupName);
				boolean isFirstSuc =  groupMsgDao.deleteRecordById(msgId);
				ChatGroupDao chatGroupDao = new ChatGroupDao(context);
				if(isFirstSuc){
					List<GroupMsg> list = groupMsgDao.getRecentGroupMsgList(1);
					if(list == null || list.size() == 0){
						chatGroupDao.deleteChatGroupByImGroupID(groupName);
					}else{
						GroupMsg msg = list.get(0);
						boolean isRead = (msg.getMsgStatus() != 1);
						chatGroupDao.addChatGroup(groupName, msg.getRoomName(), MessageFactory.getLastestMsgDescByType(msg), msg.getCreateTime(), msg.getType(), isRead);
						int count = groupMsgDao.getUnreadMsgCount();
						chatGroupDao.updateChatGroupUnreadCount(groupName, count);
					}
				}
				if(callback != null){
					callback.onDeleteOnlyChatRecord(groupName, msgId, isFirstSuc);
				}
			}
		}.start();
	}
	
	
	/**
	 * Invitation results come back through mJabberCallback, whose invite handlers do nothing.
	 */
	public void invite(String groupName, List<String> imId,String reason){
		if(jabber != null){
			jabber.invite(imId, reason, groupName, mJabberCallback);
		}
	}
	
	public void refuse(String groupName, String imId,String reason){
		if(jabber != null){
			jabber.declineInvitation(groupName, imId, reason);
		}
	}
	
	public void getGroupInfo(String imGroupId){
		if(jabber != null){
			jabber.getGroupInfo(imGroupId);
		}
	}
	
	public boolean addToPrivacyList(String name){
		if(jabber != null){
			return jabber.addToPrivacyList(name);
		}
		return false;
	}
	
	public boolean deleteFromPrivacyList(String name){
		if(jabber != null){
			return jabber.deleteFromPrivacyList(name);
		}
		return false;
	}
	
	public List<String> getPrivacyList(){
		if(jabber != null){
			return jabber.getPrivacyList();
		}
		return null;
	}
	
	/**
	 * Runs on a new thread and calls the callback from it; the callback must not be null, and any
	 * exception or missing client reports false.
	 */
	public void addUser(final String userName, final String nickName, final String show, 
			final CbUserCallback callback){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(jabber != null){
						boolean result = jabber.addUser(userName, nickName, show);
						callback.result(result);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.result(false);
			}
		}).start();
		
	}
	
	/**
	 * Reports true whenever removeUser returns without throwing.
	 */
	public void removeUser(final String userName, final CbUserCallback callback){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(jabber != null){
						jabber.removeUser(userName);
						callback.result(true);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.result(false);
			}
		}).start();
	}
	
	/**
	 * Hands over the client's entries, or null on failure.
	 */
	public void getUser(final CbGetUserCallback callback){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(jabber != null){
						callback.result(jabber.getAllEntries());
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.result(null);
			}
		}).start();
	}
	
	/**
	 * Checks for an entry whose subscription type is both.
	 */
	public void containsRoster(final String userName, final CbUserCallback callback){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(jabber != null){
						callback.result(jabber.containsRoster(userName,RosterPacket.ItemType.both));
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.result(false);
			}
		}).start();
	}
	
	/**
	 * Only values 3 (voice) and 7 (file) are checked against the privilege manager; every other
	 * value is accepted.
	 */
	private boolean isEnableAcceptMessage(int type){
		switch (type) {
		case 3:
			PrivilegeManager pm = PrivilegeManager.getIntance(getApplicationContext());
			if(!pm.isEnableAcceptVioce()){
				Log.i(TAG, "PrivilegeManager disable AcceptVioce");
				return false;
			}
			break;
		case 7:
			PrivilegeManager pmf = PrivilegeManager.getIntance(getApplicationContext());
			if(!pmf.isEnableAcceptFile()){
				Log.i(TAG, "PrivilegeManager disable AcceptFile");
				return false;
			}
			break;
		}
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public void getGroupHistoryMessage(final String roomJid , final long timeForward){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				long forward = timeForward;
				if(forward < 0){
					 forward = System.currentTimeMillis();
				}
				MUCHistoryMessage history = jabber.getGroupHistoryMessage(roomJid, forward);
				List<GroupMsg> list = new ArrayList<GroupMsg>();
				if (history != null) {
					Iterator<MUCHistoryMessage.Item> items = history.getItems();
					String groupId = StringUtils.parseName(history.getFrom());
					while (items.hasNext()) {
						MUCHistoryMessage.Item item = items.next();
						String from = StringUtils.parseName(item.getFrom());
						String body = item.getBody();
						// parseGroupBody stores each parsed history item in the database as a side
						// effect.
						GroupMsg groupMsg = parseGroupBody(groupId,
								from, body);
						if (groupMsg != null) {
							list.add(groupMsg);
						}
					}
				}
				GroupMsgDao groupChatDao = new GroupMsgDao(getApplicationContext(),roomJid);
				// The reply is built from the database, which by now holds the fetched history: up
				// to 10 stored messages around the given time.
				list = groupChatDao.getRecentGroupMsgList(forward, 10);
				int size = list == null ? 0 : list.size();
				String baseDirectory = chatFileManager.getChatPath();
				JSONArray array = JsonUtil.combineChatGroupListJson(list, baseDirectory, roomJid);
				JSONObject json = new JSONObject();
				try {
					json.put("dataList", array);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i("mpl-ChatService", "getGroupHistoryMessage getChatGroupList->count:"+array.length());
				// The result goes to the page as {"dataList": [...]} through the
				// uexIM.cbGetGroupChatList callback.
				EUExIM.mInstance.jsCallbackJson("uexIM.cbGetGroupChatList",json.toString());
				
			}
		}).start();
	}
	
	public void getChatHistoryMessage(final String imJid, final long timeForward){
		// Same flow as getGroupHistoryMessage for one-to-one chats; errors from the history fetch
		// are swallowed so stored messages are still returned.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				long forward = timeForward;
				if(forward < 0){
					 forward = System.currentTimeMillis();
				}
				List<ChatMsg> list = new ArrayList<ChatMsg>(); 
				try {
					ChatHistoryMessage history = (ChatHistoryMessage)jabber.getChatHistoryMessage(imJid, forward);
					if (history != null) {
						Iterator<ChatHistoryMessage.Item> items = history.getItems();
						while (items.hasNext()) {
							ChatHistoryMessage.Item item = items.next();
							String from = StringUtils.parseName(item.getFrom());
							String to = StringUtils.parseName(item.getTo());
							String body = item.getBody();
							ChatMsg chatMsg = parseChatBody(from, to, body);
							if(chatMsg != null){
								list.add(chatMsg);
							}
						}
					}
				} catch (Exception e) {
				}
				ChatMsgDao chatMsgDao = new ChatMsgDao(getApplicationContext(),imJid);
				list = chatMsgDao.getRecentChatMsgList(forward, 10);
				int size = list == null ? 0 : list.size();
				String baseDirectory = chatFileManager.getChatPath();
				
				JSONArray array = JsonUtil.combineChatListJson(list,imJid,getLoginImId(),baseDirectory);
				JSONObject json = new JSONObject();
				try {
					json.put("dataList", array);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i("mpl-ChatService", "getChatHistoryMessage getChatList->count:"+array.length());
				EUExIM.mInstance.jsCallbackJson("uexIM.cbGetChatList",json.toString());
			}
		}).start();
	}
	
	
	/**
	 * Turns one history body into a stored group message. Any parse failure, including a non-JSON
	 * body, makes the raw body the text content and keeps whatever msgType was read so far, 1 by
	 * default. Returns null for type 8, an empty sender or a disallowed type.
	 */
	private GroupMsg parseGroupBody(String groupId, String from,
			String body) {
		JSONObject json = null;
		String content = "";
		String msgId="";
		String name = "";
		String timestamp = "";
		
		int msgType = 1;
		FileBaseBean fileBean = null;
		try {
			json = new JSONObject(body);
			msgType = Integer.valueOf(json.getString("msgType"));
			
			String fileUrl = "";
			String fileName = "";
			String extraInfo = "";
			// 361 is outside both latitude (±90) and longitude (±180), so it marks a missing
			// coordinate.
			double latitude = 361f;
			double longitude = 361f;
			int voiceTime = 0;
			if (json.has("msgId")) {
				msgId = json.getString("msgId");
			}
			
			if(json.has("voiceTime")){
				voiceTime = Integer.valueOf(json.getString("voiceTime"));
			}
			if(json.has("fileUrl")){
				fileUrl = json.getString("fileUrl");
			}
			if(json.has("fileName")){
				fileName = json.getString("fileName");
			}
			if(json.has("latitude")){
				latitude = Double.valueOf(json.getString("latitude"));
			}
			if(json.has("longitude")){
				longitude = Double.valueOf(json.getString("longitude"));
			}
			if (json.has("groupName")) {
				name = json.getString("groupName");
			}
			// A "name" field overrides groupName only when the body also carries a file name.
			if (json.has("name")) {
				String n = json.getString("name");
				if (!TextUtils.isEmpty(fileName)) {
					name = n;
				}
			}
			if (json.has("timestamp") && TextUtils.isEmpty(timestamp)) {
				timestamp = json.getString("timestamp");
			}
			if(json.has("extraInfo")){
				extraInfo = json.getString("extraInfo");
			}
			// A file bean exists only when both fileUrl and fileName are present; media types rely
			// on it.
			if(!TextUtils.isEmpty(fileUrl) && !TextUtils.isEmpty(fileName)){
				fileBean = new FileBaseBean();
				fileBean.setServerUrl(fileUrl);
				fileBean.setFileName(fileName);
			}
			// Types 1 and 10 are text; media set the bean's file type: image 2 becomes 0, voice 3
			// becomes 1, location 4 becomes 2, file 7 becomes 3.
			switch (msgType) {
			case 1:
			case 10:
				content = json.getString("content");
				break;

			case 2:
				fileBean.setFileType(0);
				break;
			case 3:
				fileBean.setVoiceTime(voiceTime);
				fileBean.setFileType(1);
				break;
			case 4:
				fileBean.setLatitude(latitude);
				fileBean.setLongitude(longitude);
				fileBean.setFileType(2);
				break;
			case 8:
				return null;
			case 7:
				fileBean.setFileType(3);
				fileBean.setExtraInfo(extraInfo);
				break;
			}
		} catch (Exception e) {
			content = body;
		}
		if (from == null || from.length() == 0) {
			return null;
		}
		
		if (!isEnableAcceptMessage(msgType)) {
			return null;
		}
		GroupMsg groupMsg = null;
		
		if (fileBean == null) {
			// Text messages without an id get a random one; file messages below fall back to the
			// creation time as text.
			groupMsg = messageFactory.createReceiveGroupTextMsg(groupId, from,
					content, System.currentTimeMillis());
			groupMsg.setType(msgType);
			groupMsg.setSendState(2);
			if (!TextUtils.isEmpty(timestamp)) {
				groupMsg.setCreateTime(Long.valueOf(timestamp));
			}
			if (!TextUtils.isEmpty(msgId)) {
				groupMsg.setMsgId(msgId);
			}else{
				groupMsg.setMsgId(messageFactory.randomMsgId()+"");
			}
			groupMsg.setRoomName(name);
			groupMsg.setDelayMessage(true);
		} else {
			if (!isEnableAcceptMessage(fileBean.getFileType())) {
				return null;
			}
			fileBean.setFileName(getLocalFileName(fileBean.getFileName()));
			String filename = chatFileManager.getChatPath() + File.separator
					+ fileBean.getFileName();
			fileBean.setFilePath(filename);
			groupMsg = messageFactory.createReceiveGroupFileMsg(groupId, from,
					fileBean, System.currentTimeMillis());
			if (!TextUtils.isEmpty(timestamp)) {
				groupMsg.setCreateTime(Long.valueOf(timestamp));
			}
			if (!TextUtils.isEmpty(msgId)) {
				groupMsg.setMsgId(msgId);
			}else{
				groupMsg.setMsgId(groupMsg.getCreateTime() +"");
			}
			groupMsg.setSendState(2);
			groupMsg.setExtraInfo(fileBean.getExtraInfo());
			groupMsg.setRoomName(name);
			groupMsg.setDelayMessage(true);

		}
		if (groupMsg == null) {
			BDebug.e(TAG, "parseGroupMsg error!!!!!!!!!!!!");
			return null;
		}
		GroupMsgDao groupMsgDao = new GroupMsgDao(getApplicationContext(),
				groupId);
		groupMsg.setMsgStatus(2);
		// A message from the logged-in user updates the existing row's time, or is inserted as
		// sent when no row has that id; others are inserted as received.
		if (groupMsg.getSender().equals(getLoginImId())) {
			Log.i("uexIM_ChatService", "from myself");
			boolean update = groupMsgDao.updateGroupMsgSendTimeById(groupMsg.getMsgId(), groupMsg.getCreateTime());
			if(!update){
				Log.i("uexIM_ChatService", "not have , add new message");
				groupMsg.setMsgStatus(2);
				groupMsg.setVoiceStatus(2);
				groupMsg.setSendState(2);
				groupMsg.setSendMsg(true);
				groupMsgDao.addGroupMsg(groupMsg);
			}
		} else {
			groupMsgDao.addGroupMsg(groupMsg);
		}
		
		return groupMsg;
	}
	
	/**
	 * One-to-one version of parseGroupBody, adding the blacklist check and business-card
	 * detection. A message sent by the logged-in user is stored under the peer's conversation.
	 */
	private ChatMsg parseChatBody( String from, String to,
			final String body) {
		JSONObject json = null;
		String content = "";
		String msgId="";
		String chatName = "";
		String timestamp = "";
		
		int msgType = 1;
		FileBaseBean fileBean = null;
		try {
			
			json = new JSONObject(body);
			msgType = Integer.valueOf(json.getString("msgType"));
			
			String fileUrl = "";
			String fileName = "";
			String extraInfo = "";
			double latitude = 361f;
			double longitude = 361f;
			int voiceTime = 0;
			if (json.has("msgId")) {
				msgId = json.getString("msgId");
			}
			chatName = json.optString("chatName");
			if(json.has("voiceTime")){
				voiceTime = Integer.valueOf(json.getString("voiceTime"));
			}
			if(json.has("fileUrl")){
				fileUrl = json.getString("fileUrl");
			}
			if(json.has("latitude")){
				latitude = Double.valueOf(json.getString("latitude"));
			}
			if(json.has("longitude")){
				longitude = Double.valueOf(json.getString("longitude"));
			}
			if(json.has("fileName")){
				fileName = json.getString("fileName");
			}
			if(json.has("extraInfo")){
				extraInfo = json.getString("extraInfo");
			}
			if (json.has("timestamp") && TextUtils.isEmpty(timestamp)) {
				timestamp = json.getString("timestamp");
			}
			if(!TextUtils.isEmpty(fileUrl) && !TextUtils.isEmpty(fileName)){
				fileBean = new FileBaseBean();
				fileBean.setServerUrl(fileUrl);
				fileBean.setFileName(fileName);
			}
			switch (msgType) {
			case 1:
			case 10:
				content = json.getString("content");
				break;

			case 2:
				fileBean.setFileType(0);
				break;
			case 3:
				fileBean.setVoiceTime(voiceTime);
				fileBean.setFileType(1);
				break;
			case 4:
				fileBean.setLatitude(latitude);
				fileBean.setLongitude(longitude);
				fileBean.setFileType(2);
				break;
			case 7:
				fileBean.setFileType(3);
				fileBean.setExtraInfo(extraInfo);
				break;
			}
		} catch (Exception e) {
			content = body;
		}
		if(isInBlackList(from)){
			return null;
		}
		
		if (!isEnableAcceptMessage(msgType)) {
			return null;
		}
		
		ChatMsg chatMsg = null;
		ChatMsgDao msgDao = new ChatMsgDao(getApplicationContext(), from);
		// Non-empty content means text (or a business card); empty content takes the file branch,
		// which uses the bean built above.
		if (!TextUtils.isEmpty(content)) {
			ChatMsg msg = JsonUtil.parseBizCardMsg(content);
			if(msg == null){
				chatMsg = messageFactory.createReceiveTextMsg(from, content);
				chatMsg.setType(msgType);
			}else{
				chatMsg = messageFactory.createReceiveBizCardMsg(from, msg.getContent(), msg.getBizCardUid());
			}
			if (!TextUtils.isEmpty(timestamp)) {
				chatMsg.setCreateTime(Long.valueOf(timestamp));
			}
			if (!TextUtils.isEmpty(msgId)) {
				chatMsg.setMsgId(msgId);
			}else{
				chatMsg.setMsgId(messageFactory.randomMsgId()+"");
			}
			chatMsg.setChatName(chatName);
			chatMsg.setDelayMessage(true);
			chatMsg.setMsgStatus(2);
			
			// For the user's own message the conversation key becomes the recipient, unless the
			// recipient is the user too.
			if(from.equals(getLoginImId())){
				Log.i("uexIM_ChatService", "from myself");
				if(!to.equals(getLoginImId())){
					msgDao = new ChatMsgDao(getApplicationContext(), to);
					chatMsg.setReceiver(to);
				}
				boolean update = msgDao.updateChatMsgSendTimeById(chatMsg.getMsgId(), chatMsg.getCreateTime());
				if(!update){
					Log.i("uexIM_ChatService", "not have , add new message");
					chatMsg.setMsgStatus(2);
					chatMsg.setVoiceStatus(2);
					chatMsg.setSendState(2);
					chatMsg.setSendMsg(true);
					msgDao.addMsgRecord(chatMsg);
				}
			}else{
				msgDao.addMsgRecord(chatMsg);
			}
		} else {
			// The local path is the chat path plus the sanitized file name.
			fileBean.setFileName(getLocalFileName(fileBean.getFileName()));
			String filename = chatFileManager.getChatPath() + File.separator
					+ fileBean.getFileName();
			fileBean.setFilePath(filename);
			filename = fileBean.getFileName();
			
			chatMsg = messageFactory.createReceiveFileMsg(from, fileBean);
			if (!TextUtils.isEmpty(timestamp)) {
				chatMsg.setCreateTime(Long.valueOf(timestamp));
			} else {
				chatMsg.setCreateTime(System.currentTimeMillis());
			}
			if (!TextUtils.isEmpty(msgId)) {
				chatMsg.setMsgId(msgId);
			}else{
				chatMsg.setMsgId(messageFactory.randomMsgId()+"");
			}
			chatMsg.setExtraInfo(fileBean.getExtraInfo());
			chatMsg.setChatName(chatName);
			chatMsg.setDelayMessage(true);
			chatMsg.setMsgStatus(2);
			if(from.equals(getLoginImId())){
				Log.i("uexIM_ChatService", "from myself");
				if(!to.equals(getLoginImId())){
					msgDao = new ChatMsgDao(getApplicationContext(), to);
					chatMsg.setReceiver(to);
				}
				boolean update = msgDao.updateChatMsgSendTimeById(chatMsg.getMsgId(), chatMsg.getCreateTime());
				if(!update){
					Log.i("uexIM_ChatService", "not have , add new message");
					chatMsg.setMsgStatus(2);
					chatMsg.setVoiceStatus(2);
					chatMsg.setSendState(2);
					chatMsg.setSendMsg(true);
					msgDao.addMsgRecord(chatMsg);
				}
			}else{
				msgDao.addMsgRecord(chatMsg);
			}
		}
		return chatMsg;
	}
	

	/**
	 * Bridges client events to storage, broadcasts and the listener callback; its methods run on
	 * the client's threads.
	 */
	private class MyJabberCallback extends DefaultJabberCallback {

		@Override
		public void onLoginCalllback(boolean result) {
			// isLogining is cleared first so later triggers can retry; a failed result leaves
			// isOnLine as it was.
			isLogining = false;
			if(result){
				isOnLine = result;
			}
			if (callback != null) {
				callback.onLoginCallback(result);
			}
			LogUtils.o("onLoginCalllback() result:" + result);
			if (isOnLine) {
				try {
					// Rejoins every stored group; when a room no longer exists, its join record,
					// conversation entry and messages are deleted.
					GroupJoinDao groupJoinDao = new GroupJoinDao(getBaseContext());
					List<String> list = groupJoinDao.getAllJoinedGroup();
					joinChatGroup(list, true, new DefaultJabberCallback() {
						@Override
						public void noRoom(final String room) {
							GroupJoinDao groupJoinDao = new GroupJoinDao(getBaseContext());
							groupJoinDao.deleteJoinInfo(room);
							ChatGroupDao chatGroupDao = new ChatGroupDao(getBaseContext());
							chatGroupDao.deleteChatGroupByImGroupID(room);
							new GroupMsgDao(getBaseContext(), room).deleteAllGroupMsg();
						}
						
					});
				} catch (Exception e) {
				}
				// One worker per message queued at this moment; a worker that later finds the
				// queue empty does nothing.
				int count = msgList.size();
				for (int i = 0; i < count; i++) {
					executorService.execute(new MessageWorker());
				}
			} 
		}
		@Override
		public void onOffLine(boolean isUserAction) {
			BDebug.i(TAG, "onOffLine()--->");
			isOnLine = false;
			jabber.clearMultiChatUser();
			if (callback != null) {
				callback.onOffLine();
			}
			if(!isUserAction){
				LogUtils.o("掉线，从新登陆  onOffLine isOnLine ===>" + isOnLine );
				performLoginAction();
			}
		}

		@Override
		public void onConflictOffline() {
			if (callback != null) {
				callback.onConflictOffline();
			}
		}

		
		@Override
		public void onReceiveMessage(String chatName,String msgId,String from ,String to ,
				String msg, String timestamp, boolean isDelayMessage, int msgType) {
			// Blacklisted senders and disallowed types are dropped before anything is stored.
			if(isInBlackList(from)){
				return;
			}
			
			
			if (!isEnableAcceptMessage(msgType)) {
				return;
			}
			
			ChatMsg chatMsg = null;
			
			ChatMsg msgB = JsonUtil.parseBizCardMsg(msg);
			if(msgB == null){
				chatMsg = messageFactory.createReceiveTextMsg(from, msg);
				chatMsg.setType(msgType);
			}else{
				chatMsg = messageFactory.createReceiveBizCardMsg(from, msgB.getContent(), msgB.getBizCardUid());
			}
			if (!TextUtils.isEmpty(timestamp)) {
				chatMsg.setCreateTime(Long.valueOf(timestamp));
			}
			if (!TextUtils.isEmpty(msgId)) {
				chatMsg.setMsgId(msgId);
			}else{
				chatMsg.setMsgId(messageFactory.randomMsgId()+"");
			}
			chatMsg.setChatName(chatName);
			chatMsg.setDelayMessage(isDelayMessage);
			ChatMsgDao msgDao = new ChatMsgDao(getApplicationContext(),
					chatMsg.getReceiver());
			MessageAsyncDao messageAsyncDao = new MessageAsyncDao(getApplicationContext());
			// The sync time is saved under the login id for every message so the next login
			// resumes from it.
			messageAsyncDao.saveMessageAsyncTime(getLoginImId(), chatMsg.getCreateTime());
			ChatUserDao chatUserDao = new ChatUserDao(getBaseContext());
			// A message whose receiver equals the login id is handled as the user's own: its time
			// is updated, or it is inserted as sent, and it is shown as read with no broadcast.
			if (chatMsg.getReceiver().equals(getLoginImId())) {
				Log.i("uexIM_ChatService", "chat updata createTime");
				if(!to.equals(getLoginImId())){
					msgDao = new ChatMsgDao(getApplicationContext(), to);
					chatMsg.setReceiver(to);
				}
				boolean update = msgDao.updateChatMsgSendTimeById(chatMsg.getMsgId(), chatMsg.getCreateTime());
				if(!update){
					chatMsg.setMsgStatus(2);
					chatMsg.setVoiceStatus(2);
					chatMsg.setSendState(2);
					chatMsg.setSendMsg(true);
					msgDao.addMsgRecord(chatMsg);
				}
				chatUserDao.addChatUser(
						chatMsg.getReceiver(),
						chatMsg.getChatName(),
						MessageFactory.getLastestMsgDescByType(chatMsg),
						chatMsg.getCreateTime(),
						chatMsg.getType(), true);
			} else {
				// Only a newly inserted message updates the conversation as unread and is
				// broadcast.
				String msgId1 = msgDao.addMsgRecord(chatMsg);
				if (msgId1 != null) {
					chatUserDao
							.addChatUser(
									chatMsg.getReceiver(),
									chatMsg.getChatName(),
									MessageFactory
											.getLastestMsgDescByType(chatMsg),
									chatMsg.getCreateTime(),
									chatMsg.getType(), false);
					sendReceiveMsgBroadCast(chatMsg);
					// Offline messages also push the sender's unread count and the overall unread
					// count.
					if (isDelayMessage && callback != null) {
						callback.onOffLineMsgChanged(from, chatUserDao.getUserUnreadCount(from),
								chatUserDao.getUserAndGroupAllMsgUnreadCount());
					}
				}
			}
			
		}

		@Override
		public void onReceiveFile(String chatName,String msgId,String from, String to, FileBaseBean fileBean, String timestamp,
				boolean isDelayMessage) {
			if(isInBlackList(from)){
				return;
			}
			if (!isEnableAcceptMessage(fileBean.getFileType())) {
				return;
			}
			
			fileBean.setFileName(getLocalFileName(fileBean.getFileName()));
			String filename = chatFileManager.getChatPath() + File.separator
					+ fileBean.getFileName();
			fileBean.setFilePath(filename);
			ChatMsgDao msgDao = new ChatMsgDao(getApplicationContext(),
					from);
			ChatMsg chatMsg = messageFactory.createReceiveFileMsg(
					from, fileBean);
			if (!TextUtils.isEmpty(timestamp)) {
				chatMsg.setCreateTime(Long.valueOf(timestamp));
			} else {
				chatMsg.setCreateTime(System.currentTimeMillis());
			}
			if (!TextUtils.isEmpty(msgId)) {
				chatMsg.setMsgId(msgId);
			}else{
				chatMsg.setMsgId(messageFactory.randomMsgId()+"");
			}
			chatMsg.setExtraInfo(fileBean.getExtraInfo());
			chatMsg.setChatName(chatName);
			chatMsg.setDelayMessage(isDelayMessage);
			MessageAsyncDao messageAsyncDao = new MessageAsyncDao(getApplicationContext());
			messageAsyncDao.saveMessageAsyncTime(getLoginImId(), chatMsg.getCreateTime());
			ChatUserDao chatUserDao = new ChatUserDao(getBaseContext());
			if (chatMsg.getReceiver().equals(getLoginImId())) {
				Log.i("uexIM_ChatService", "chat updata createTime");
				if(!to.equals(getLoginImId())){
					msgDao = new ChatMsgDao(getApplicationContext(), to);
					chatMsg.setReceiver(to);
				}
				boolean update = msgDao.updateChatMsgSendTimeById(chatMsg.getMsgId(), chatMsg.getCreateTime());
				if(!update){
					chatMsg.setMsgStatus(2);
					chatMsg.setVoiceStatus(2);
					chatMsg.setSendState(2);
					chatMsg.setSendMsg(true);
					msgDao.addMsgRecord(chatMsg);
				}
				chatUserDao.addChatUser(
						chatMsg.getReceiver(),
						chatMsg.getChatName(),
						MessageFactory.getLastestMsgDescByType(chatMsg),
						chatMsg.getCreateTime(),
						chatMsg.getType(), true);
			} else {
				String msgId1 = msgDao.addMsgRecord(chatMsg);
				if (msgId1 != null) {
					chatUserDao
							.addChatUser(
									chatMsg.getReceiver(),
									chatMsg.getChatName(),
									MessageFactory
											.getLastestMsgDescByType(chatMsg),
									chatMsg.getCreateTime(),
									chatMsg.getType(), false);
					sendReceiveMsgBroadCast(chatMsg);
				}
			}
		}
		
		@Override
		public void onReceiveFile(String from, String fileName, long fileSize) {
		}

		@Override
		public void jabberReceiveInviteCallback(String room, String from,
				String reason) {
		}

		@Override
		public void jabberReceiveMUCMessage(String room, String from,
				String body) {
			if(from != null && from.length() != 0){
				from.equals(getLoginImId());
			}
			GroupMsg groupMsg = messageFactory.createReceiveGroupMsg(room,from, body, System.currentTimeMillis());
			if(groupMsg == null){
				BDebug.e(TAG, "parseGroupMsg error!!!!!!!!!!!!");
				return;
			}
			GroupMsgDao groupMsgDao = new GroupMsgDao(getApplicationContext(),
					room);
			String msgId = groupMsgDao.addGroupMsg(groupMsg);
			if (msgId != null) {
				sendReceiveGroupMsgBroadCast(groupMsg);
			}
		}
		
		@Override
		public void jabberReceiveMUCMessage(String msgId, String room,String chatName, String from,
				String body, FileBaseBean fileBaseBean, String timestamp, boolean isDelayMessage , int msgType) {
			if(from == null || from.length() == 0 || !isEnableAcceptMessage(msgType)){
				return;
			}
			GroupMsg groupMsg = null;
			if(fileBaseBean == null){
				groupMsg = messageFactory.createReceiveGroupTextMsg(room, from,
						body, System.currentTimeMillis());
				groupMsg.setType(msgType);
				groupMsg.setSendState(2);
				if (!TextUtils.isEmpty(timestamp)) {
					groupMsg.setCreateTime(Long.valueOf(timestamp));
				}
				if (!TextUtils.isEmpty(msgId)) {
					groupMsg.setMsgId(msgId);
				}else{
					groupMsg.setMsgId(messageFactory.randomMsgId()+"");
				}
				groupMsg.setRoomName(chatName);
				groupMsg.setDelayMessage(isDelayMessage);
				receivedGroupMsg(room, groupMsg);
			}else{
				if (!isEnableAcceptMessage(fileBaseBean.getFileType())) {
					return;
				}
				fileBaseBean.setFileName(getLocalFileName(fileBaseBean.getFileName()));
				String filename = chatFileManager.getChatPath() + File.separator
						+ fileBaseBean.getFileName();
				fileBaseBean.setFilePath(filename);
				
				groupMsg = messageFactory.createReceiveGroupFileMsg(room,from, fileBaseBean, System.currentTimeMillis());
				if (!TextUtils.isEmpty(timestamp)) {
					groupMsg.setCreateTime(Long.valueOf(timestamp));
				}
				if (!TextUtils.isEmpty(msgId)) {
					groupMsg.setMsgId(msgId);
				}else{
					groupMsg.setMsgId(groupMsg.getCreateTime()+"");
				}
				groupMsg.setSendState(2);
				groupMsg.setExtraInfo(fileBaseBean.getExtraInfo());
				groupMsg.setRoomName(chatName);
				groupMsg.setDelayMessage(isDelayMessage);
				receivedGroupMsg(room, groupMsg);
			}
		}
		
		@Override
		public void jabberRefuseInviteCallback(String room, String from,
				String reason) {
		}
		
		@Override
		public void jabberKickedCallback(String room,String from,
				String reason) {
		}
		
		@Override
		public void jabberRosterStatus(RosterEntry rosterEntry){
			if (callback != null) {
				callback.onReceiveRoster(rosterEntry);
			}
		}
		

		
	};
	
	
	/**
	 * Listener set through setCallback; for group messages the receiver below passes the group id
	 * in the sender slot and the member id in the receiver slot.
	 */
	public interface ChatServiceInfoCallback {
		public void onLoginCallback(boolean result);

		public void onConflictOffline();

		public void onReceiveMsg(String msgId,String sender, int type, String content , String serverUrl,int fileStatus ,
				String filePath,String receiver,long createTime,int voiceTime,double lat,double lon,String extraInfo,String thumUrl);

		public void onReceiveGroupMsg(String msgId,String sender, int type, String content , String serverUrl,int fileStatus ,
				String filePath,String receiver,long createTime,int voiceTime,double lat,double lon,String extraInfo,String thumUrl);

		public void onOffLine();

		public void onOffLineMsgChanged(String imID, int unreadCount,
				int msgCount);

		public void onOffLineGroupMsgChanged(String imGroupID, int groupUnreadCount);

		public void onLogoutCallback();
		
		public void onReceiveRoster(RosterEntry rosterEntry);
	}

	/**
	 * Final handler for message intents and network changes; the fields below throttle
	 * notifications.
	 */
	private class ServerMessageReceiver extends BroadcastReceiver {
		/**
		 * Length of the quiet window: 3 × 1000 ms = 3000 ms.
		 */
		private static final long NOTIFY_TIMER_TIME = 3*1000;
		private boolean isNotify = true;
		private boolean isFirst = true;
		private Handler handler = new Handler();
		private Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				isNotify = true;
			}
		};
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(chatFileManager == null){
				chatFileManager = ChatFileManager.getInstance(getBaseContext());
			}
			try {
				String action = intent.getAction();
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					ConnectivityManager manager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = manager.getActiveNetworkInfo();
					if (info != null && info.isAvailable()) {
						Log.i(TAG, "NetWork active!!!");
						// An available network starts a login; performLoginAction itself skips
						// when already online or logging in.
						performLoginAction();
					} else {
						Log.i(TAG, "NetWork discontented!!!");
					}
				} else {
					// Intents that do not name this package are ignored.
					String pahone = intent.getPackage();
					String thisPahone = getPackageName();
					if(!thisPahone.equals(pahone)){
						Log.i(TAG, "Receiver come form " + pahone + ",but this is " + thisPahone );
						return;
					}
					if (INTENT_ACTION_MESSAGE_RECEIVE.equals(action)) {
						ChatMsg chatMsg = (ChatMsg) intent
								.getParcelableExtra("message");
						
						BDebug.d(TAG,"FinalMessage onReceiveUserMsg:"+chatMsg.getContent() +" order:" + isOrderedBroadcast());
						// Only ordered deliveries of messages not sent by the user reach the
						// listener.
						if (isOrderedBroadcast() && !chatMsg.isSendMsg()) {
							if (callback != null) {
								callback.onReceiveMsg(chatMsg.getMsgId(),chatMsg.getChatName(),chatMsg.getType(), chatMsg.getContent(), 
										chatMsg.getServerUrl(),
										chatMsg.getFileStatus(), chatMsg.getFileLocalPath(chatFileManager.getChatPath()),
										chatMsg.getReceiver(),chatMsg.getCreateTime(), chatMsg.getDuration(),
										chatMsg.getLatitude(),chatMsg.getLongitude(),
										chatMsg.getExtraInfo(),chatMsg.getType() == 2 ? chatMsg.getFileLocalPath(chatFileManager.getChatThumbnailPicPath()) : "");
							}
							// The first message in a window may notify, later ones are silent
							// until the runnable reopens the gate 3 s later. Delayed messages
							// notify only when they are the first ever. Example: live messages at
							// 0 s, 1 s and 4 s notify at 0 s and 4 s.
							if(this.isNotify){
								this.isNotify = false;
								if(!chatMsg.isDelayMessage() || this.isFirst){
									this.isFirst = false;
									performNotifyMsgAction();
								}
								handler.postDelayed(runnable, NOTIFY_TIMER_TIME);
							}
						}
					}else if (INTENT_ACTION_MESSAGE_SEND.equals(action)) {
						// Send intents go straight to the queue, without the database insert that
						// sendChatMsg does.
						ChatMsg chatMsg = (ChatMsg) intent
								.getParcelableExtra("message");
						requestSendChatMsg(chatMsg);
					} else if (INTENT_ACTION_GROUP_MESSAGE_SEND.equals(action)) {
						GroupMsg groupMsg = (GroupMsg) intent
								.getParcelableExtra("message");
						requestSendChatMsg(groupMsg);
					} else if (INTENT_ACTION_GROUP_MESSAGE_RECEIVE
							.equals(action)) {
						GroupMsg groupMsg = (GroupMsg) intent.getParcelableExtra("message");
						// Defaults to true so intents without the flag still alert.
						boolean isNeedAlerm = intent.getBooleanExtra("isNeedAlerm", true);
						BDebug.d(TAG,"FinalMessage onReceiveGroupMsg:"+groupMsg.getContent() +" order:" + isOrderedBroadcast());
						if (isOrderedBroadcast() && !groupMsg.isSendMsg()) {
							if (callback != null) {
								callback.onReceiveGroupMsg(groupMsg.getMsgId(),groupMsg.getReceiver(),
										groupMsg.getType(), groupMsg.getContent(), 
										groupMsg.getServerUrl(),
										groupMsg.getFileStatus(), groupMsg.getFileLocalPath(chatFileManager.getChatPath()),
										groupMsg.getSender(),groupMsg.getCreateTime(), groupMsg.getDuration(),
										groupMsg.getLatitude(),groupMsg.getLongitude(),
										groupMsg.getExtraInfo(),groupMsg.getType() == 2 ? groupMsg.getFileLocalPath(chatFileManager.getChatThumbnailPicPath()) : "");
							}
							// Silenced rooms neither notify nor start a quiet window.
							if(this.isNotify && isNeedAlerm){
								this.isNotify = false;
								if(!groupMsg.isDelayMessage() || this.isFirst){
									this.isFirst = false;
									performNotifyMsgAction();
								}
								handler.postDelayed(runnable, NOTIFY_TIMER_TIME);
							}
						}
					} 
				}
			} catch (Exception e) {
				// Any failure, such as a missing message extra, is logged and the intent is
				// dropped.
				e.printStackTrace();
			}
		}
	}

	public static interface OnDeleteAllIMCatchCallback {
		public void onDeleteAllIMCatch(boolean isSuc);
	}
	
	public static interface OnDeleteAllRecordCallback {
		public void onDeleteAllRecord(boolean isSuc);
	}

	public static interface OnDeleteChatRecordCallback {
		public void onDeleteChatRecord(String id, boolean isSuc);
	}
	
	public static interface OnDeleteOnlyChatRecordCallback {
		public void onDeleteOnlyChatRecord(String id,String msgId, boolean isSuc);
	}

	/**
	 * Copies a voice recording into the chat folder, then builds and sends the voice message on
	 * the main thread.
	 */
	private class VoiceCopyAsyncTask extends
			AsyncTask<Object, Integer, Boolean> {
		String path = "";
		File destFile = null;
		String id = "";
		int time = 0, msgType = -1;
		String roomName = "";
		String roomUsername = "";
		String msgId = "";

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Arguments by index: path, id, duration, chat or group type, room name, message id, group
		 * user name.
		 */
		protected Boolean doInBackground(Object... params) {
			path = params[0].toString();
			id = params[1].toString();
			time = Integer.valueOf(params[2].toString());
			msgType = Integer.valueOf(params[3].toString());
			roomName = params[4].toString();
			msgId = params[5].toString();
			roomUsername = params[6].toString();
			destFile = chatFileManager.createRandomVoiceFile(time);
			// A file already under the chat path is used as is and not copied.
			if (path.startsWith(chatFileManager.getChatPath())) {
				destFile = new File(path);
				return true;
			}
			if (destFile.exists()) {
				destFile.delete();
			}
			boolean result = false;
			InputStream is = null;
			OutputStream os = null;
			try {
				// Absolute paths are read from disk; any other path is read from the app assets;
				// the copy uses a 5 KB buffer.
				if (path.startsWith("/")) {
					is = new FileInputStream(path);
				} else {
					is = getAssets().open(path);
				}
				os = new FileOutputStream(destFile);
				byte[] buf = new byte[5 * 1024];
				int len = 0;
				while (true) {
					len = is.read(buf);
					if (len == -1) {
						break;
					}
					os.write(buf, 0, len);
				}
				os.flush();
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}

		protected void onPostExecute(Boolean result) {
			// A failed copy reports ERROR_CODE_FAIL and sends nothing.
			if (!result) {
				if (mSendCallback != null) {
					mSendCallback.onError(msgId, EUExIM.ERROR_CODE_FAIL);
				}
				return;
			}
			if (msgType == ChatService.TAG_CHAT_MSG) {
				ChatMsg voiceChatMsg = messageFactory.createSendVoiceMsg(id,
						time, destFile.getName());
				voiceChatMsg.setChatName(roomName);
				voiceChatMsg.setMsgId(msgId);
				sendChatMsg(voiceChatMsg);
			} else {
				GroupMsg voiceChatMsg = messageFactory.createSendGroupVoiceMsg(
						id, getLoginImId(), time, destFile.getName());
				voiceChatMsg.setRoomName(roomName);
				voiceChatMsg.setChatName(roomUsername);
				voiceChatMsg.setMsgId(msgId);
				sendGroupMsg(voiceChatMsg);
			}
		}
	}

	/**
	 * Copies an attachment into the chat folder and sends it. Results: "0" ok, "1" I/O error, "2"
	 * over the size limit.
	 */
	private class FileCopyAsyncTask extends AsyncTask<Object, Integer, String> {
		File destFile = null;
		String path = "";
		String id = "";
		int type = -1;
		String msgId = "";
		String nickName;
		String roomUsername = "";
		String extraInfo;

		@Override
		protected void onPreExecute() {

		}

		protected String doInBackground(Object... params) {
			path = params[0].toString();
			id = params[1].toString();
			type = Integer.valueOf(params[2].toString());
			// The destination file is created from the given name before the reuse check below.
			destFile = chatFileManager.createSpecificateFile(params[3].toString());
			nickName = params[4].toString();
			msgId = params[5].toString();
			extraInfo = params[6].toString();
			roomUsername = params[7].toString();
			// Files already under the chat path return "0" before the size limit is checked.
			if (path.startsWith(chatFileManager.getChatPath())) {
				destFile = new File(path);
				return "0";
			}
			if (destFile.exists()) {
				destFile.delete();
			}
			String result = "0";
			InputStream is = null;
			OutputStream os = null;
			
			try {
				if (path.startsWith("/")) {
					is = new FileInputStream(path);
				} else {
					is = getAssets().open(path);
				}
				PrivilegeManager pm = PrivilegeManager.getIntance(getApplicationContext());
				// The limit applies only when enabled and positive; for example a limit of 10 MB
				// and a 12 MB file return "2" before anything is written.
				if(pm.isEnableFileSizeLimit()){
					long limitSize = pm.getLimitSize();
					int fileSize = is.available();
					if(limitSize > 0 && fileSize> limitSize){
						result = "2";
						Log.i(TAG, "PrivilegeManager LimitSize " + limitSize + " fileSize " + fileSize);
						return result;
					}
				}
				os = new FileOutputStream(destFile);
				byte[] buf = new byte[5 * 1024];
				int len = 0;
				while (true) {
					len = is.read(buf);
					if (len == -1) {
						break;
					}
					os.write(buf, 0, len);
				}
				os.flush();	
			} catch (IOException e) {
				e.printStackTrace();
				result = "1";
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}

		protected void onPostExecute(String result) {
			// Errors are reported, with toasts for some, only while a send callback is set.
			if(!"0".equals(result)){
				if (mSendCallback != null) {
					if("2".equals(result)){
						mSendCallback.onError(msgId, EUExIM.ERROR_CODE_FILE_TOO_LARGE);
						Toast.makeText(getApplicationContext(), "文件过大", Toast.LENGTH_LONG).show();
					}else if("3".equals(result)){
						mSendCallback.onError(msgId, EUExIM.ERROR_CODE_FILE_EMPTY);
						Toast.makeText(getApplicationContext(), "文件为空文件", Toast.LENGTH_LONG).show();
					}else{
						mSendCallback.onError(msgId, EUExIM.ERROR_CODE_FAIL);
					}
				}
			}else if (type == ChatService.TAG_CHAT_MSG) {
				ChatMsg chatMsg = messageFactory.createSendFileMsg(id,
						destFile.getName());
				chatMsg.setChatName(nickName);
				chatMsg.setMsgId(msgId);
				chatMsg.setExtraInfo(extraInfo);
				sendChatMsg(chatMsg);
			} else {
				GroupMsg groupMsg = messageFactory.createSendGroupFileMsg(id,
						getLoginImId(), destFile.getName());
				groupMsg.setRoomName(nickName);
				groupMsg.setChatName(roomUsername);
				groupMsg.setMsgId(msgId);
				groupMsg.setExtraInfo(extraInfo);
				sendGroupMsg(groupMsg);
			}
		}
	}

	/**
	 * Re-encodes a picture or location snapshot into the chat folder with a thumbnail, then sends
	 * it. Results: "0" ok, "1" decode or write error, "2" over the size limit.
	 */
	private class CompressPictureAsyncTask extends
			AsyncTask<Object, Integer, String> {
		File destFile = null;
		String path = "";
		String id = "";
		int msgType = -1,chatMsgType =-1;
		int size = 0;
		double latitude = 361f, longitude = 361f;
		String roomName = "";
		String userName = "";
		String msgId = "";
		String compressRatio = "";

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Reads arguments by index; slot 3 is cast to Integer, so it must be passed as a boxed
		 * int, as the send methods do with 2 and 4.
		 */
		protected String doInBackground(Object... params) {
			path = params[0].toString();
			id = params[1].toString();
			msgType = Integer.valueOf(params[2].toString());
			chatMsgType =(Integer) params[3];
			if (params.length > 4) {
				size = Integer.valueOf(params[4].toString());
			}
			// Coordinates are read only for location messages; pictures keep the 361 defaults.
			if (chatMsgType == 4 && params.length > 5) {
				latitude = Double.valueOf(params[5].toString());
				longitude = Double.valueOf(params[6].toString());
			}
			roomName = params[7].toString();
			msgId = params[8].toString();
			compressRatio = params[9].toString();
			userName = params[10].toString();
			// A picture gets a random photo file and a location a file named from its coordinates.
			if (chatMsgType == 2) {
				destFile = chatFileManager.createRandomPhotoFile();
			}else if (chatMsgType == 4) {
				destFile = chatFileManager.createRandomLocationFile(longitude,latitude);
			}
			if (path.startsWith(chatFileManager.getChatPath())) {
				destFile = new File(path);
				return "0";
			}
			if (destFile.exists()) {
				destFile.delete();
			}

			/*************************************** 获取到了图片 ***************************************/
			Bitmap bitmap = null;
			{	
				InputStream is = null;
				try {
					if (path.startsWith("/")) {
						is = new FileInputStream(new File(path));
					} else {
						is = getAssets().open(path);
					}
					PrivilegeManager pm = PrivilegeManager.getIntance(getApplicationContext());
					if(pm.isEnableFileSizeLimit()){
						long limitSize = pm.getLimitSize();
						int fileSize = is.available();
						if(limitSize > 0 && fileSize > limitSize){
							Log.i(TAG, "PrivilegeManager LimitSize " + limitSize + " fileSize " + fileSize);
							return "2";
						}
					}
					// the size check consumed the stream, so reopen it for decoding
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
						}
					}
					if (path.startsWith("/")) {
						is = new FileInputStream(new File(path));
					} else {
						is = getAssets().open(path);
					}
					bitmap = BitmapFactory.decodeStream(is);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			if (bitmap == null) {
				return "1";
			}


			/*************************************** 对图片进行压缩 ***************************************/
			boolean result = false;
			if (bitmap != null) {
				FileOutputStream fos = null;
				
				try {
					fos = new FileOutputStream(destFile);
					// Pictures with alpha are written as PNG to keep transparency, others as JPEG,
					// both at quality 100.
					if (bitmap.compress(
						bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 
						100,
						fos)) {
						result = true;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// A 100-pixel thumbnail is saved next to the picture under the same name.
				File thumbnialFile = chatFileManager.createThumbnailPicFile(destFile.getName());
				String thumbTargetPath= thumbnialFile.getAbsolutePath();
				IMUtility.savePictureThumbnail(100, destFile.getAbsolutePath(), thumbTargetPath);
			}

			if (result) {
				return "0";
			} else {
				return "1";
			}
		}

		protected void onPostExecute(String result) {
			// On success a photo (2) or location (4) message is built, for a one-to-one chat or a
			// group as msgType says.
			if(!"0".equals(result)){
				if (mSendCallback != null) {
					if("2".equals(result)){
						mSendCallback.onError(msgId, EUExIM.ERROR_CODE_FILE_TOO_LARGE);
						Toast.makeText(getApplicationContext(), "文件过大", Toast.LENGTH_LONG).show();
					}else{
						mSendCallback.onError(msgId, EUExIM.ERROR_CODE_FAIL);
					}
				}
			}else if (msgType == ChatService.TAG_CHAT_MSG) {
				ChatMsg chatMsg = null;
				if(chatMsgType == 2){
					chatMsg = messageFactory.createSendPhotoMsg(id, destFile.getName());
				}else if (chatMsgType == 4) {
					chatMsg = messageFactory.createSendLocationMsg(id, destFile.getName(), longitude, latitude);
				}
				chatMsg.setMsgId(msgId);
				chatMsg.setChatName(roomName);
				chatMsg.setCompressRatio(compressRatio);
				sendChatMsg(chatMsg);
			} else {
				GroupMsg groupMsg = null;
				if(chatMsgType == 2){
					groupMsg = messageFactory.createSendGroupPhotoMsg(id,
							getLoginImId(), destFile.getName());
				}else if (chatMsgType == 4) {
					groupMsg = messageFactory.createSendGroupLocationMsg(id, getLoginImId(), 
							destFile.getName(), longitude, latitude);
				}
				groupMsg.setMsgId(msgId);
				groupMsg.setRoomName(roomName);
				groupMsg.setChatName(userName);
				groupMsg.setCompressRatio(compressRatio);
				sendGroupMsg(groupMsg);
			}
		}
	}
	
	
	public interface CbUserCallback{
		public void result(boolean result);
	}
	
	public interface CbGetUserCallback{
		public void result(Collection results);
	}
	
	/**
	 * Logs out whenever the screen turns off; the next login comes from binding, a start command,
	 * a network change or a send request.
	 */
	private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
				logout();
			}
		}
	};

	/**
	 * Callbacks from UploaderMgr; onConvertFinish receives the uploaded file's server URL, which
	 * becomes the message's fileUrl.
	 */
	public interface ConvertListener{
	
		public void onConvertFinish(String fileStream);
		public void onConverting(int process);
	
		public void onCancel();

		public void onError();
	}
	
}
