package org.sytavik.wbpalmstar.plugin.uexim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatUser;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatGroupDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupJoinDao;
import org.sytavik.wbpalmstar.plugin.uexim.im.IMTool;
import org.sytavik.wbpalmstar.plugin.uexim.im.Jabber;

@SuppressLint("SimpleDateFormat")
public class EUExIM extends EUExBase{

	private static ChatService chatService;
	
	public static String HTTP_IP="http://";
	
	private static String USER_ID = "";
	
	private ChatFileManager chatFileManager;
	
	private Context mmContext;
	
	public interface HttpCallBack{
		
		public void httpCallback(String resultCallback);
	}


	public void groupTrouble(String[] parm) {
		if (parm==null||parm.length<1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Log.i("dyj-EUExIM", "groupTrouble-param = "+parm[0]);
        // Validation happens before queuing. The work runs later through mHandler under code 34,
        // with the params under "data".
        Message msg = new Message();
        msg.obj = this;
        msg.what = 34;
        Bundle bd = new Bundle();
        bd.putStringArray("data", parm);
        msg.setData(bd);
        mHandler.sendMessage(msg);
	}
	
	public void cannelGroupTrouble(String[] parm) {
		 if (parm==null||parm.length<1) {
	            errorCallback(0, 0, "error params!");
	            return;
	        }
	        Log.i("dyj-EUExIM", "cannelGroupTrouble-param = "+parm[0]);
	        Message msg = new Message();
	        msg.obj = this;
	        msg.what = 35;
	        Bundle bd = new Bundle();
	        bd.putStringArray("data", parm);
	        msg.setData(bd);
	        mHandler.sendMessage(msg);
	}
	

	private void setGroupMessageNotDistrubMgr(String[] parm,boolean isSetOrCancel) {
		if (parm==null||parm.length<1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        String groupName=null;
        try {
			JSONObject obj = new JSONObject(parm[0]);
			groupName = obj.getString("groupName");
		} catch (JSONException e) {
			e.printStackTrace();
			 errorCallback(0, 0, "error params!");
			 return;
		}
        // groupName is required in the JSON. isSetOrCancel is passed through as given.
        setGroupMessageNotDisturb(groupName,isSetOrCancel);
	}

	
	/**
	 * 查询免打扰列表
	 */
	public void queryGroupTroubleList(String[] parm) {
		Log.i("EUExIM", "queryGroupTroubleList");
		Message msg = new Message();
		msg.obj = this;
		msg.what = 36;
		Bundle bd = new Bundle();
        bd.putStringArray("data", parm);
        msg.setData(bd);
        mHandler.sendMessage(msg);
	}
	
	/**
	 * Only false triggers a query. true does nothing.
	 */
	private void queryGroupMessageNotDisturbListMgr(boolean isUserOrGroup) {
		if (!isUserOrGroup) {
			queryGroupMessageNotDisturbList(true);//查询群组消息免打扰列表
		}
	}
	

	/**
	 * 获取IM的XMPP和HTTP服务地址
	 * @param parm
	 */
	public void getIMHostUrl(String[] parm) {
		Log.i("EUExIM", "getIMHostUrl");
		// The XMPP address is built as ip:port, for example "h:5222". The HTTP address falls back
		// to HTTP_IP when IM_URL is empty.
		String im_tcp_host = IMConfig.SERVER_IP +":"+ IMConfig.SERVER_PORT;
		String im_http_host = IMConfig.IM_URL;
		if (TextUtils.isEmpty(im_http_host)) {
			im_http_host = IMConfig.HTTP_IP;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("XMPPServer", im_tcp_host);
			json.put("HTTPServer", im_http_host);
		} catch (Exception e) {
			e.printStackTrace();
		}
		jsCallbackJsonObject("uexIM.cbGetIMHostUrl", json.toString());
	}
	
	public void getConnectionStatus(String[] parm) {
		Log.i("dyj-EUExIM", "getConnectionState");
		Message msg = new Message();
		msg.obj = this;
		msg.what = 41;
		Bundle bd = new Bundle();
        bd.putStringArray("data", parm);
        msg.setData(bd);
        mHandler.sendMessage(msg);
	}
	
	/**
	 * status is 1 only when connected and authenticated, otherwise 0. If an IM call throws, the
	 * reply is an empty object.
	 */
	public void getConnectionStatusMsg(String[] parm) {
		JSONObject json = new JSONObject();
		try {
			boolean isContected = IMTool.isContected();
			boolean authenticated = false;
			if (isContected) {
				authenticated = IMTool.getConnection().isAuthenticated();
			}
			json.put("status", authenticated ? 1 : 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("EUExIM", "getConnectionState callback :" + json.toString());
		jsCallbackJsonObject("uexIM.cbGetConnectionStatus", json.toString());
	}
	
	

	public void deleteAllIMCache(String[] parm) {
		Log.i("dyj-EUExIM", "deleteAllIMCatch");
		Message msg = new Message();
		msg.obj = this;
		msg.what = 42;
		Bundle bd = new Bundle();
        bd.putStringArray("data", parm);
        msg.setData(bd);
        mHandler.sendMessage(msg);
	}
	

	private void deleteAllIMCacheMsg(String[] parm) {
		ChatService.deleteAllIMCatch(mmContext, chatFileManager.getChatPath(), new ChatService.OnDeleteAllIMCatchCallback() {
			@Override
			public void onDeleteAllIMCatch(boolean status) {
				JSONObject json = new JSONObject();
				try {
					// The callback reports "success" or "fail" from the service result.
					json.put("status", status ? "success" : "fail");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i("EUExIM", "deleteAllIMCatchMsg callback :" + json.toString());
				jsCallbackJsonObject("uexIM.cbDeleteAllIMCacheJson", json.toString());
			}
		});
	}
	
	public void addRoster(String[] parm) {
		Message msg = new Message();
		msg.obj = this;
		msg.what = 43;
		Bundle bd = new Bundle();
        bd.putStringArray("data", parm);
        msg.setData(bd);
        mHandler.sendMessage(msg);
	}
	
	private void addRosterMsg(String[] parm) {
		if (parm==null||parm.length<1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        String userName=null,nickname="",show="";
        try {
			JSONObject obj = new JSONObject(parm[0]);
			userName = obj.getString("imId");
			nickname = obj.optString("nickName");
			show = obj.optString("show");
		} catch (JSONException e) {
			 errorCallback(0, 0, "error params!");
			 e.printStackTrace();
			 return;
		}
        // An empty nickname falls back to the imId.
        if (TextUtils.isEmpty(nickname)) {
        	nickname = userName;
        }
        final String imId = userName;
        if (chatService!=null) {
        	chatService.addUser(userName, nickname, show, new ChatService.CbUserCallback() {
				
				@Override
				public void result(boolean status) {
					JSONObject json = new JSONObject();
					try {
						// The boolean is inverted for JS: "0" means success and "1" means failure.
						json.put("status",status ? "0" : "1");
						json.put("imId", imId);
					} catch (Exception e) {
						e.printStackTrace();
					}
					jsCallbackJsonObject("uexIM.cbAddRosterJson", json.toString());
				}
			});
		}else {
			JSONObject json = new JSONObject();
			try {
				json.put("status", "1");
			} catch (Exception e) {
				e.printStackTrace();
			}
			jsCallbackJsonObject("uexIM.cbAddRosterJson", json.toString());
		}
	}
	

	
	public void removeRoster(String[] parm) {
		Message msg = new Message();
		msg.obj = this;
		msg.what = 44;
		Bundle bd = new Bundle();
        bd.putStringArray("data", parm);
        msg.setData(bd);
        mHandler.sendMessage(msg);
	}
	

	private void removeRosterMsg(String[] parm) {
		if (parm==null||parm.length<1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        String userName=null;
        try {
			JSONObject obj = new JSONObject(parm[0]);
			userName = obj.getString("imId");
		} catch (JSONException e) {
			 errorCallback(0, 0, "error params!");
			 e.printStackTrace();
			 return;
		}
        final String imId = userName;
        if (chatService!=null) {
        	chatService.removeUser(userName, new ChatService.CbUserCallback() {
				@Override
				public void result(boolean status) {
					JSONObject json = new JSONObject();
					try {
						json.put("status", status ? "0" : "1");
						json.put("imId", imId);
						// subscription is always "remove" in this reply, whatever the outcome.
						json.put("subscription", "remove");
					} catch (Exception e) {
						e.printStackTrace();
					}
					jsCallbackJsonObject("uexIM.cbDeleteRosterJson", json.toString());
				}
			});
		}else {
			JSONObject json = new JSONObject();
			try {
				json.put("status", "1");
			} catch (Exception e) {
				e.printStackTrace();
			}
			jsCallbackJsonObject("uexIM.cbDeleteRosterJson", json.toString());
		}
	}
	
	public void getRosters(String[] parm) {
		Message msg = new Message();
		msg.obj = this;
		msg.what = 45;
		Bundle bd = new Bundle();
        bd.putStringArray("data", parm);
        msg.setData(bd);
        mHandler.sendMessage(msg);
	}
	

	private void getRostersMsg(String[] parm) {
		if (chatService!=null) {
			chatService.getUser(new ChatService.CbGetUserCallback() {
				
				@Override
				public void result(Collection object) {
					JSONArray array = new JSONArray();
					if (object!=null) {
						try {
							Iterator<RosterEntry> ite = object.iterator();
							while (ite.hasNext()) {
								JSONObject json = new JSONObject();
								RosterEntry rosterEntry = ite.next();
								// Only the name part of the roster JID is sent as imId.
								json.put("imId", StringUtils.parseName(rosterEntry.getUser()));
								json.put("nickName", rosterEntry.getName());
								// A null show is sent as an empty string.
								String str = rosterEntry.getShow();
								if (str==null) {
									str = "";
								}
								json.put("show", str);
								json.put("subscription", rosterEntry.getType());
								array.put(json);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					jsCallbackJsonObject("uexIM.cbGetRostersJson", array.toString());
				}
			});
		}else {
			// Without a chat service an empty array is returned.
			jsCallbackJsonObject("uexIM.cbGetRostersJson", (new JSONArray()).toString());
		}
	}
	


	public void isExistsBothRoster(String[] parm) {
		Message msg = new Message();
		msg.obj = this;
		msg.what = 47;
		Bundle bd = new Bundle();
        bd.putStringArray("data", parm);
        msg.setData(bd);
        mHandler.sendMessage(msg);
	}
	

	private void isExistsBothRosterMsg(String[] parm) {
		if (parm==null||parm.length<1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        String userName=null;
        try {
			JSONObject obj = new JSONObject(parm[0]);
			userName = obj.getString("imId");
		} catch (JSONException e) {
			 errorCallback(0, 0, "error params!");
			 e.printStackTrace();
			 return;
		}
        // status defaults to "0" and becomes "1" only if the roster contains the user. The same
        // object is sent from either branch.
        final JSONObject callback = new JSONObject();
        try {
			callback.put("imId", userName); 
			callback.put("status", "0");
		} catch (Exception e) {
		}
        if (chatService!=null) {
        	chatService.containsRoster(userName, new ChatService.CbUserCallback() {
				@Override
				public void result(boolean status) {
					if (status) {
						try {
							callback.put("status", "1");
						} catch (Exception e) {
						}
					}
					jsCallbackJsonObject("uexIM.cbIsExistsBothRosterJson", callback.toString());
				}
			});
		}else {
			jsCallbackJsonObject("uexIM.cbIsExistsBothRosterJson", callback.toString());
		}
	}

	/**
	 * This is the same entry point under another spelling.
	 */
	public void initImParam(String[] parm) {
		initimParam(parm);
	}
	
	public void initimParam(String[] parm) {
		if (parm==null||parm.length<1) {
			errorCallback(0, 0, "error params!");
            return;
        }
		String jsonStr = parm[0];
        String imIP ="";
        String imPort ="";
        String imURL ="";
        String tenantID = "";
        try {
			JSONObject json = new JSONObject(jsonStr);
			//优先保存imURL地址
			if (json.has("imURL")) {
				imURL = json.getString("imURL");
			}else {
				imIP = json.getString("imIP");
				imPort = json.getString("imPort");
			    IMConfig.IM_URL = "";
			}
			if (json.has("tenantID")) {
				tenantID = json.getString("tenantID");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0, 0, "error params!");
			return;
		}
        if (HTTP_IP.endsWith("http://")) {//避免多次初始化
        	HTTP_IP+=(imIP + ":" + imPort);
        	IMConfig.HTTP_IP = HTTP_IP;
		}
        if (!TextUtils.isEmpty(imURL)) {
        	IMConfig.IM_URL = imURL;
		}
        if (!TextUtils.isEmpty(tenantID)) {
        	IMConfig.IM_TENANT_ID = tenantID;
		}
        
        Log.i("dyj-EUExIM", "initimParam-> ip:"+HTTP_IP + "  \n imURL :"+IMConfig.IM_URL +" tenantId:"+tenantID);
	}
	

	public void getGroupList(String[] parm) {
		if (parm==null||parm.length<1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        String jsonStr = parm[0];
        String _page="";
        String _count="";
        try {
			JSONObject obj = new JSONObject(jsonStr);
			_page = obj.getString("page");
			_count = obj.getString("count");
		} catch (JSONException e) {
			e.printStackTrace();
			 errorCallback(0, 0, "error params!");
			return;
		}
        
        String pb = "&page="+_page+"&count="+_count;
		String url = getUrl("GetGroupList",pb,true,mmContext);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("page", _page));
		nvps.add(new BasicNameValuePair("count", _count));
		nvps.add(new BasicNameValuePair("node", USER_ID));
		
		httpRequest(url, nvps, new HttpCallBack() {
			
			@Override
			public void httpCallback(String resultCallback) {
				if (resultCallback!=null) {
					
					try {
						JSONObject obj = new JSONObject(resultCallback);
						if ("success".equals(obj.getString("status"))) {
							JSONObject msg = obj.getJSONObject("msg");
							if (msg.has("grouplist")) {
								JSONArray gl1 = msg.getJSONArray("grouplist");
								//拼装群组信息，加入最近消息记录
								//1.获取最近消息记录
								ChatGroupDao d = new ChatGroupDao(mmContext);
								List<ChatUser> dbGroupData = d.getChatGroupList();
								JSONArray gl2 = JsonUtil.combineChatListWithLastMsgJson(dbGroupData, mmContext);
								//2.组装后的Json
								JSONArray jsonArray = new JSONArray();
								// A new formatter is made for each response, so no
								// SimpleDateFormat instance is shared between callbacks.
								SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
								
								int l1 = gl1.length();
								int l2 = gl2.length();
								final GroupJoinDao joinDao = new GroupJoinDao(mmContext);
								// This walks the local list. gl2 and dbGroupData are indexed
								// together by i, so gl2 must keep the order and length of
								// dbGroupData.
								for (int i = 0; i < l2; i++) {
									JSONObject tempJson = gl2.getJSONObject(i);
									ChatUser chatUser = dbGroupData.get(i);
									tempJson.put("groupname", chatUser.getImID());
									tempJson.put("groupid", "");//本地群组id为""
									tempJson.put("name", chatUser.getRoomName());
									//组组最后一条消息的时间
									Date date = new Date(chatUser.getLastMsgTime());
									tempJson.put("timestamp", format.format(date));
									tempJson.put("message", tempJson.optString("content"));
									
									//本地数据和服务端数据合并
									for (int j = 0; j < l1; j++) {
										if (gl1.isNull(j)) {
											continue;
										}
										JSONObject remoteJson = gl1.optJSONObject(j);
										String msg1 = remoteJson.optString("groupname");
										String msg2 = tempJson.optString("imId");
										if (msg1.equals(msg2)) {
											tempJson.put("groupname", remoteJson.optString("groupname"));
											tempJson.put("groupid", remoteJson.optString("groupid"));
											tempJson.put("name", remoteJson.optString("name"));
											// The matched remote entry is set to null rather than
											// removed, so indices and length stay the same. The
											// isNull checks skip it here and in the second pass,
											// and only unmatched remote groups are appended
											// afterwards.
											gl1.put(j, null);
									        l1 = gl1.length();
											jsonArray.put(tempJson);
											try {
												// A join is attempted only while online with a
												// service present. A failed or throwing join is
												// swallowed so the merge of other groups goes on,
												// and only successful joins are recorded in
												// GroupJoinDao.
												if (ChatService.isOnLine()&&chatService!=null) {
													final String imGroupId = remoteJson.getString("groupname");
													if (!TextUtils.isEmpty(imGroupId)) {
														//申请加入群组
														chatService.joinChatGroup(imGroupId, false, new Jabber.DefaultJabberCallback() {
															
															@Override
															public void jabberJoinRoomCallback(String room, boolean success) {
																if (success) {
																	joinDao.addJoinInfo(room);
																}
															}
														});
													}
												}
											} catch (Exception e) {
											}
											break;
										}
									}
									//更新后的Json
									gl2.put(i, tempJson);
								}
								
								l1 = gl1.length();
								// Remote-only groups get the same fields as local entries, with
								// zero unread and top defaults. content and message both end up
								// holding the server's message.
								for (int i = 0; i < l1; i++) {
									if (!gl1.isNull(i)) {
										JSONObject remoteJson = gl1.getJSONObject(i);
										remoteJson.put("unreadCount", 0);
										remoteJson.put("msgStatus", 2);
										remoteJson.put("msgTop", 0);
										remoteJson.put("content", remoteJson.optString("message"));
										remoteJson.put("msgType", 0);
										remoteJson.put("message", remoteJson.optString("content"));
										jsonArray.put(remoteJson);
										try {
											if (ChatService.isOnLine()&&chatService!=null) {
												final String imGroupId = remoteJson.getString("groupname");
												if (!TextUtils.isEmpty(imGroupId)) {
													//申请加入群组
													chatService.joinChatGroup(imGroupId, false, new Jabber.DefaultJabberCallback() {
														
														@Override
														public void jabberJoinRoomCallback(String room, boolean success) {
															if (success) {
																joinDao.addJoinInfo(room);
															}
														}
													});
												}
											}
										} catch (Exception e) {
										}
									}
								}
								
								msg.put("grouplist", jsonArray);
							}
							obj.put("msg", msg);
							// If status is not "success" or parsing fails, the server text goes
							// back to JS unchanged.
							resultCallback = obj.toString();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else {
					JSONObject json = new JSONObject();
					try {
						json.put("message", "失败");
						json.put("status", "fail");
						json.put("msg", "");
					} catch (JSONException e) {
					}
					resultCallback = json.toString();
				}
				Log.i("EUExIM", "uexIM.cbgetGroupList  "+resultCallback);
				jsCallbackJson("uexIM.cbgetGroupList", resultCallback);
			}
		});		
	}
	
	public void getGroupidByName(String[] parm) {
		if (parm==null||parm.length<1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        String jsonStr = parm[0];
        // A single fixed page of up to 500 groups is searched, so a group beyond the first 500 is
        // reported as not found.
        final String _page="1";
        final String _count="500";
        String _group="";
        try {
			JSONObject obj = new JSONObject(jsonStr);
			_group = obj.getString("groupName");
		} catch (JSONException e) {
			e.printStackTrace();
			 errorCallback(0, 0, "error params!");
			return;
		}
        String pb = "&page="+_page+"&count="+_count+"&group="+_group;
		String url = getUrl("GetGroupList",pb,false,mmContext);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("group", _group));
		nvps.add(new BasicNameValuePair("page", _page));
		nvps.add(new BasicNameValuePair("count", _count));
		
		final String imGroupId = _group;
		httpRequest(url, nvps, new HttpCallBack() {
			
			@Override
			public void httpCallback(String resultCallback) {
				if (resultCallback!=null) {
					
					try {
						JSONObject obj = new JSONObject(resultCallback);
						// Non-success responses, and responses without grouplist, are passed
						// through as the raw server text rather than "-1".
						if ("success".equals(obj.getString("status"))) {
							JSONObject msg = obj.getJSONObject("msg");
							if (msg.has("grouplist")) {
								JSONArray jsonArray = msg.getJSONArray("grouplist");
								
								int length = jsonArray.length();
								// A single result is returned without checking its name. No
								// result, or no name match among several, gives "-1".
								if (length==1) {
									//只有一条数据
									resultCallback = jsonArray.getJSONObject(0).getString("groupid");
								}else if(length==0){
									//无数据
									resultCallback="-1";
								}else {//多条数据时遍历组，按群名匹配
									for (int i = 0; i < length; i++) {
										JSONObject object = jsonArray.getJSONObject(i);
										String imId = object.getString("groupname");
										if (imGroupId.equals(imId)) {
											resultCallback = object.getString("groupid");
											break;
										}
										if (i==length-1) {
											resultCallback="-1";
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else {
					resultCallback="-1";
				}
				Log.i("EUExIM", "uexIM.cbgetGroupIdByName "+resultCallback);
				jsCallbackString("uexIM.cbgetGroupIdByName", resultCallback);
			}
		});		
	}
	
	public void getGroupMembers(String[] parm) {
		if (parm==null||parm.length<1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        String jsonStr = parm[0];
        String groupid="";
        String _page="";
        String _count="";
        String roster="";
        try {
			JSONObject obj = new JSONObject(jsonStr);
			groupid = obj.getString("groupid");
			_page = obj.getString("page");
			_count = obj.getString("count");
			roster = obj.optString("roster");
		} catch (JSONException e) {
			e.printStackTrace();
			 errorCallback(0, 0, "error params!");
			return;
		}
        // The key is spelled "groupnid" both in the query and in the form pair.
        String pb = "&groupnid="+groupid+"&page="+_page+"&count="+_count;
		String url = getUrl("GetGroupMembers",pb,false,mmContext);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("groupnid", groupid));
		nvps.add(new BasicNameValuePair("page", _page));
		nvps.add(new BasicNameValuePair("count", _count));
		// Without IM_URL, roster goes in the query string. With IM_URL it is sent as a form pair.
		if (!"".equals(roster)) {
			if (TextUtils.isEmpty(IMConfig.IM_URL)) {
				url+=("&roster="+roster);
			}else {
				nvps.add(new BasicNameValuePair("roster", roster));
			}
		}
		httpRequest(url, nvps, new HttpCallBack() {
			
			@Override
			public void httpCallback(String resultCallback) {
				if (resultCallback==null) {
					JSONObject json = new JSONObject();
					try {
						json.put("message", "失败");
						json.put("status", "failure");
						json.put("msg", "");
					} catch (JSONException e) {
					}
					resultCallback = json.toString();
				}
				Log.i("dyj-EUExIM", "uexIM.cbgetGroupMembers  "+resultCallback);
				jsCallbackJson("uexIM.cbgetGroupMembers", resultCallback);
			}
		});		
	}
	
}
