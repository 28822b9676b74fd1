package org.sytavik.wbpalmstar.plugin.uexim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChatGroupDao;
import org.sytavik.wbpalmstar.plugin.uexim.dao.GroupMsgDao;
import org.sytavik.wbpalmstar.plugin.uexim.util.HttpClientUtility;
import org.sytavik.wbpalmstar.plugin.uexim.util.InputStreamUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

@SuppressLint("SimpleDateFormat")
public class EUExIM extends EUExBase {
	/**
	 * Shared by every instance. It may be null, so only the rename path checks it before use.
	 */
	private static ChatService chatService;

	public static String HTTP_IP = "http://";
	/**
	 * Sent as the "node" parameter on the mask and not-disturb requests. It starts empty, so those
	 * requests carry an empty node until it is set.
	 */
	private static String USER_ID = "";
	private Context mmContext;
	private WWidgetData mWidgetData;

	/**
	 * The code here treats a null argument as a failed request, and anything else as the response
	 * body.
	 */
	public interface HttpCallBack {

		public void httpCallback(String callback);
	}

	/**
	 * Only the first page of up to 500 members is requested. "groupid" is required; "imId" falls
	 * back to an empty string when absent.
	 */
	public void getGroupMemberRose(String[] params) {
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		String jsonData = params[0];
		JSONObject json;
		String groupId = null;
		String page = "1";
		String count = "500";
		String userid = "";
		try {
			json = new JSONObject(jsonData);
			groupId = json.getString("groupid");
			userid = json.optString("imId");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0, 0, "error params!");
			return;
		}
		String parameters = "&groupnid=" + groupId + "&page=" + page
				+ "&count=" + count + "&userid=" + userid;
		String url = getUrl("GetGroupMembers", parameters, false, mmContext);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("groupnid", groupId));
		nvps.add(new BasicNameValuePair("page", page));
		nvps.add(new BasicNameValuePair("count", count));
		nvps.add(new BasicNameValuePair("userid", userid));
		httpRequest(url, nvps, new HttpCallBack() {

			@Override
			public void httpCallback(String callback) {
				// A null response is replaced with a failure object so JS always receives JSON.
				if (callback == null) {
					JSONObject error =new JSONObject();
					try {
						error.put("message", "失败");
						error.put("status", "failure");
						error.put("msg", "");
					} catch (JSONException e) {
					}
					callback = error.toString();
				}
				Log.i("dyj-EUExIM", "uexIM.cbgetGroupMemberRose  "+callback);
				jsCallbackJson("uexIM.cbgetGroupMemberRose", callback);
			}
		});
	}

	/**
	 * Masks group messages (flag=shield), or unmasks them when isSetOrCancel is false. JS receives
	 * "1" only when the response status is "success", and "0" otherwise.
	 */
	private void setGroupMessageMask(String groupId, final boolean isSetOrCancel) {
		if (TextUtils.isEmpty(groupId)) {
			errorCallback(0, 0, "error params!");
			return;
		}
		String parameters = "&groupname=" + groupId + "&flag=shield";
		String url = getUrl("ShieldGroupInfo", parameters, true, mmContext);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("flag", "shield"));
		nvps.add(new BasicNameValuePair("groupname", groupId));
		nvps.add(new BasicNameValuePair("node", USER_ID));
		if (!isSetOrCancel) {
			// The cancel marker goes into the URL when IMConfig.IM_URL is empty, and into the form
			// parameters otherwise.
			if (TextUtils.isEmpty(IMConfig.IM_URL)) {
				url += "&cancel=cancel";
			} else {
				nvps.add(new BasicNameValuePair("cancel", "cancel"));
			}
		}
		httpRequest(url, nvps, new HttpCallBack() {
			@Override
			public void httpCallback(String callback) {
				boolean isSuccess = false;
				try {
					if (callback != null
							&& "success".equals(new JSONObject(callback)
									.optString("status"))) {
						isSuccess = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i("dyj-EUExIM", "messageMaskMgr-->: " + isSuccess);
				jsCallbackString("uexIM.cbMessageMask", isSuccess ? "1" : "0");
			}
		});
	}

	/**
	 * Reports masked groups to JS via cbQueryGroupMaskList.
	 */
	private List<String> queryGroupMessageMaskListMgr() {
		final List<String> list = new ArrayList<String>();
		String parameters = "&flag=shield";
		String url = getUrl("GetShieldGroupList", parameters, true, mmContext);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("flag", "shield"));
		nvps.add(new BasicNameValuePair("node", USER_ID));
		httpRequest(url, nvps, new HttpCallBack() {

			@Override
			public void httpCallback(String callback) {
				if (callback != null) {
					try {
						JSONObject resultJson = new JSONObject(callback);
						if ("success".equals(resultJson.optString("status"))) {
							JSONObject msg = resultJson.getJSONObject("msg");
							if (msg.has("grouplist")) {
								JSONArray grouplist = msg
										.getJSONArray("grouplist");
								int length = grouplist.length();
								for (int i = 0; i < length; i++) {
									JSONObject groupObject = grouplist
											.getJSONObject(i);
									String groupId = groupObject
											.getString("group");
									// Keeps the text before the first '@'. For example, "g1@conf"
									// becomes "g1", and an id with no '@' is kept whole.
									list.add(groupId.split("@")[0]);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				String callbackStr;
				// An empty list sends a fixed text message instead of JSON. This covers both
				// "nothing masked" and any failed or unparsable reply.
				if (list.size() > 0) {
					JSONArray array = JsonUtil.combineMasKListJson(list);
					JSONObject json = new JSONObject();
					try {
						json.put("maskList", array);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callbackStr = json.toString();
				} else {
					callbackStr = "没有屏蔽信息或查询失败";
				}
				Log.i("EUExIM", "queryMessageMaskListMgr-->:" + callbackStr);
				jsCallbackJson("uexIM.cbQueryGroupMaskList", callbackStr);
			}
		});

		return list;
	}

	/**
	 * Same request shape as the mask call, but with flag=notify. The return value is always false;
	 * the real outcome reaches JS through cbgroupTrouble.
	 */
	private boolean setGroupMessageNotDisturb(String groupId,
			final boolean isSetOrCancel) {
		if (TextUtils.isEmpty(groupId)) {
			errorCallback(0, 0, "error params!");
		} else {
			String parameters = "&groupname=" + groupId + "&flag=notify";
			String url = getUrl("ShieldGroupInfo", parameters, true, mmContext);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("flag", "notify"));
			nvps.add(new BasicNameValuePair("node", USER_ID));
			nvps.add(new BasicNameValuePair("groupname", groupId));
			if (!isSetOrCancel) {
				if (TextUtils.isEmpty(IMConfig.IM_URL)) {
					url += "&cancel=cancel";
				} else {
					nvps.add(new BasicNameValuePair("cancel", "cancel"));
				}
			}
			httpRequest(url, nvps, new HttpCallBack() {
				@Override
				public void httpCallback(String callback) {
					boolean isSuccess = false;
					try {
						if (callback != null
								&& "success".equals(new JSONObject(callback)
										.optString("status"))) {
							isSuccess = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.i("dyj-EUExIM", "setGroupMessageNotDistrubMgr-->: "
							+ callback);
					jsCallbackString("uexIM.cbgroupTrouble",
							isSuccess ? "1" : "0");
					if (isSuccess) {
						// Re-reads the list without a JS callback so chatService's not-disturb
						// list follows the change.
						queryGroupMessageNotDisturbList(false);
					}
				}
			});
		}
		return false;
	}

	/**
	 * Always pushes the parsed list into chatService. needCallback only controls whether JS is
	 * told.
	 */
	private void queryGroupMessageNotDisturbList(final boolean needCallback) {
		String parameters = "&flag=notify";
		String url = getUrl("GetShieldGroupList", parameters, true, mmContext);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("flag", "notify"));
		nvps.add(new BasicNameValuePair("node", USER_ID));
		httpRequest(url, nvps, new HttpCallBack() {

			@Override
			public void httpCallback(String callback) {
				List<String> list = new ArrayList<String>();
				if (callback != null) {
					JSONObject resultJson;
					try {
						resultJson = new JSONObject(callback);
						if ("success".equals(resultJson.optString("status"))) {
							JSONObject msg = resultJson.getJSONObject("msg");
							if (msg.has("grouplist")) {
								JSONArray grouplist = msg
										.getJSONArray("grouplist");
								int length = grouplist.length();
								for (int i = 0; i < length; i++) {
									JSONObject groupObject = grouplist
											.getJSONObject(i);
									String groupId = groupObject
											.getString("group");
									list.add(groupId.split("@")[0]);

								}
							}
						}
						// This also runs when the status is not "success", so the stored list is
						// replaced with an empty one. A null chatService throws here and is
						// swallowed by the catch below.
						chatService.setNotDisturbRoomList(list);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				String callbackStr;
				if (list.size() > 0) {
					JSONArray array = JsonUtil.combineMasKListJson(list);
					JSONObject json = new JSONObject();
					try {
						json.put("troubleList", array);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callbackStr = json.toString();
				} else {
					callbackStr = "没有屏蔽信息或查询失败";
				}
				Log.i("dyj-EUExIM", "queryGroupMessageNotDisturbList--> "
						+ needCallback + " :" + callbackStr);
				if (needCallback) {
					jsCallbackJson("uexIM.cbQueryGroupTroubleList", callbackStr);
				}
			}
		});
	}

	/**
	 * Answers "1" when the first grouplist entry has flag "exist", and "0" for any other flag.
	 */
	public void isGroupTrouble(String[] params) {
		Log.i("EUExIM", "isGroupTrouble");
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		String jsonData = params[0];
		JSONObject json;
		String imGroupId = null;
		try {
			json = new JSONObject(jsonData);
			imGroupId = json.getString("groupName");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0, 0, "error params!");
			return;
		}
		String parameters = "&flag=notify&group=" + imGroupId;
		String url = getUrl("GetShieldGroupList", parameters, true, mmContext);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("flag", "notify"));
		nvps.add(new BasicNameValuePair("group", imGroupId));
		nvps.add(new BasicNameValuePair("node", USER_ID));
		httpRequest(url, nvps, new HttpCallBack() {
			@Override
			public void httpCallback(String callback) {
				Log.i("dyj-EUExIM", "cbisGroupTrouble ==> "+callback);
				if (callback != null) {
					JSONObject resultJson;
					try {
						resultJson = new JSONObject(callback);
						if ("success".equals(resultJson.optString("status"))) {
							JSONObject msg = resultJson.getJSONObject("msg");
							if (msg.has("grouplist")) {
								JSONArray grouplist = msg
										.getJSONArray("grouplist");
								// An empty grouplist throws here. Then, as with a non-success
								// status or a missing grouplist, the raw response text (or null)
								// goes to JS unchanged.
								JSONObject firstGroup = grouplist
										.getJSONObject(0);
								String flag = firstGroup.getString("flag");
								if ("exist".equals(flag)) {
									callback = "1";
								} else {
									callback = "0";
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				jsCallbackString("uexIM.cbisGroupTrouble", callback);
			}
		});
	}

	/**
	 * Mirrors isGroupTrouble, with flag=shield and the cbisGroupMessageMask callback.
	 */
	public void isGroupMask(String[] params) {
		Log.i("dyj-EUExIM", "isGroupMask " + callback);
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		String jsonData = params[0];
		JSONObject json;
		String imGroupId = null;
		try {
			json = new JSONObject(jsonData);
			imGroupId = json.getString("groupName");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0, 0, "error params!");
			return;
		}
		String parameters = "&flag=shield&group=" + imGroupId;
		String url = getUrl("GetShieldGroupList", parameters, true, mmContext);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("flag", "shield"));
		nvps.add(new BasicNameValuePair("group", imGroupId));
		nvps.add(new BasicNameValuePair("node", USER_ID));
		httpRequest(url, nvps, new HttpCallBack() {

			@Override
			public void httpCallback(String callback) {
				Log.i("dyj-EUExIM", "cbisGroupMessageMask " + callback);
				if (callback != null) {
					JSONObject resultJson;
					try {
						resultJson = new JSONObject(callback);
						if ("success".equals(resultJson.optString("status"))) {
							JSONObject msg = resultJson.getJSONObject("msg");
							if (msg.has("grouplist")) {
								JSONArray grouplist = msg
										.getJSONArray("grouplist");
								JSONObject firstGroup = grouplist
										.getJSONObject(0);

								String flag = firstGroup.getString("flag");
								if ("exist".equals(flag)) {
									callback = "1";
								} else {
									callback = "0";
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				jsCallbackString("uexIM.cbisGroupMessageMask", callback);
			}
		});
	}

	public void changeGroupNameByall(String[] params) {
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "error params!");
			return;
		}
		String jsonData = params[0];
		JSONObject json;
		String groupId1 = null;
		String newGroupName = null;
		String roomId = null;
		try {
			json = new JSONObject(jsonData);
			groupId1 = json.getString("groupid");
			// "roomName" wins over "groupName". Both are optional and give an empty string when
			// absent; only "groupid" is required.
			if (json.has("roomName")) {
				newGroupName = json.optString("roomName");
			} else {
				newGroupName = json.optString("groupName");
			}
			roomId = json.optString("roomIdentifier");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0, 0, "error params!");
			return;
		}
		String parameters = "&groupid=" + groupId1 + "&groupname="
				+ newGroupName;
		String url = getUrl("ModifyGroupName", parameters, false, mmContext);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("groupid", groupId1));
		nvps.add(new BasicNameValuePair("groupname", newGroupName));
		final String roomIdF = roomId;
		final String roomNameFinal = newGroupName;
		httpRequest(url, nvps, new HttpCallBack() {

			@Override
			public void httpCallback(String callback) {
				try {
					if (callback != null
							&& "success".equals(new JSONObject(callback)
									.optString("status"))) {
						callback = "1";
                        try{
                            // A failure in either local update is swallowed so the online
                            // notification below is still attempted.
                            final GroupMsgDao groupMsgDao = new GroupMsgDao(mmContext.getApplicationContext(), roomIdF);
                            ChatGroupDao chatGroupDao = new ChatGroupDao(mmContext.getApplicationContext());
                            chatGroupDao.updateMessageRoomName(roomIdF, roomNameFinal);
                            // The room-name rewrite in the message store runs on its own thread.
                            // The chat-group row is updated synchronously just before it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    groupMsgDao.updateRoomName(roomNameFinal);
                                }
                            }).start();
                        }catch (Exception ex){}
                        // Other members are notified only when a room id was given and the service
                        // exists and is online.
                        if(!TextUtils.isEmpty(roomIdF) && chatService != null && ChatService.isOnLine()){
				           chatService.changeGroupRoomNameByAllNotifySend(roomIdF, roomNameFinal);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i("dyj-EUExIM", "changeGroupNameallMsg->"+"1".equals(callback));
				jsCallbackString("uexIM.cbchangeGroupName", (("1".equals(callback)) ? 0 : 1) + "");
			}
		});

	}

	/**
	 * Requires subject, body, roomIdentifier, user and status. Any missing key reports an error
	 * and sends nothing.
	 */
	public void publishNotice(String[] params) {
		Log.i("EUExIM", "publishNotice");
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "publishNotice error params!");
			return;
		}
		String jsonData = params[0];
		String subject = null;
		String body = null;
		String roomIdentifier = null;
		String user = null;
		String status = null;
		try {
			JSONObject json = new JSONObject(jsonData);
			subject = json.getString("subject");
			body = json.getString("body");
			roomIdentifier = json.getString("roomIdentifier");
			user = json.getString("user");
			status = json.getString("status");
		} catch (JSONException e) {
			e.printStackTrace();
			errorCallback(0, 0, "error params!");
			return;
		}
		String parameters =  "&subject=" + subject + "&body=" + body
				+ "&chatGroupId=" + roomIdentifier + "&user=" + user
				+ "&status=" + status;
		String url = getUrl("baas/4.0/notice", parameters, false, mmContext);
		url =  IMConfig.HTTP_IP + "/baas/4.0/notice";
		final String urlRequest = url;
		final JSONObject jsonParams= new JSONObject();
		try {
			jsonParams.put("subject", subject);	
			jsonParams.put("body", body);	
			jsonParams.put("chatGroupId", roomIdentifier);	
			jsonParams.put("user", user);	
			jsonParams.put("status", status);	
		} catch (Exception e) {
		}
		// Runs off the calling thread because Android disallows network I/O on the main thread.
		// The JS callback therefore fires from this worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code =0;
				String callback = null;
				try {
					initHttpCertificateStatus(mmContext, mWidgetData.m_appId);
					HttpClient getClient = HttpClientUtility.getNewHttpClient(mmContext, urlRequest);
					HttpPost post = new HttpPost(urlRequest);
					// The verification header is computed from the current time for each request.
					post.setHeader("appverify",DownloaderMgr.getAppVerifyValue(mWidgetData, System.currentTimeMillis()));
					post.setHeader("x-mas-app-id", mWidgetData.m_appId);
					// The notice is posted as a UTF-8 JSON body, not as form parameters.
					StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
					post.setEntity(entity);
					HttpResponse response = getClient.execute(post);
					int responseCode = response.getStatusLine().getStatusCode();
					// On 200 the result is only logged and the method returns without a JS
					// callback.
					if (responseCode == 200) {
						Log.i("EUExIM", "请求服务器端成功 " + responseCode);
						InputStream inStream = response.getEntity()
								.getContent();
						String httpResult = InputStreamUtils
								.InputStreamTOString(inStream, "UTF-8");
						inStream.close();
						Log.i("uexIM", "url: " + urlRequest + "\nHttp result: "
								+ httpResult);
						return;
					}
					Log.i("EUExIM", "请求服务器端失败 " + responseCode);
					String errorContent = EntityUtils.toString(response.getEntity());
					Log.i("EUExIM", "url: " + urlRequest + "\nRequest fail: "
							+ errorContent);
				} catch (Exception e) {
				}
				// Reached only after a non-200 status or an exception. code is never changed, so
				// JS always gets the error object here.
				if (code == 0) {
					JSONObject json = new JSONObject();
					try {
						json.put("status", "error");
						json.put("msg", "请求失败");
						callback = json.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Log.i("dyj-EUExIM", "publishNotice->"+callback);
				jsCallbackJsonObject("uexIM.cbPublishNoticeJson", callback);
			}
		}).start();

	}

	/**
	 * Requires rows, page and roomIdentifier. Only rows and page are sent as form parameters.
	 */
	public void getNotice(String[] params) {
		Log.i("EUExIM", "getNotice");
		if (params == null || params.length < 1) {
			errorCallback(0, 0, "getNotice error params!");
			return;
		}
		String jsonData = params[0];
		String rows = null;
		String page = null;
		String roomIdentifier = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			rows = jsonObject.getString("rows");
			page = jsonObject.getString("page");
			roomIdentifier = jsonObject.getString("roomIdentifier");
		} catch (Exception e) {
			e.printStackTrace();
			errorCallback(0, 0, "getNotice error params!");
			return;
		}
		String parameters = "&rows=" + rows + "&page=" + page ;
		String url = getUrl("baas/4.0/notice/" + roomIdentifier, parameters,
				false, mmContext);
		url = url.replace("http://192.168.1.142:8001/wowImAgent/im", "https://192.168.4.59:18443");
		url = "http://192.168.1.198:8080/baas/4.0/notice";
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("rows", rows));
		nvps.add(new BasicNameValuePair("page", page));

		httpRequest(url, nvps, new HttpCallBack() {

			@Override
			public void httpCallback(String callback) {
				// A null response becomes an error object so cbGetNoticeJson always receives JSON.
				if (callback == null) {
					JSONObject json = new JSONObject();
					try {
						json.put("status", "error");
						json.put("msg", "请求失败");
						callback = json.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Log.i("dyj-EUExIM", "getNotice->"+callback);
				jsCallbackJsonObject("uexIM.cbGetNoticeJson", callback);
			}
		});

	}

	// 获取用户角色
	public void getUserPrivilege(String[] params) {
		Log.i("EUExIM", "getUserPrivilege");
		// The JS arguments are ignored. The call passes true as its only argument.
		getUserPrivilegeMsg(true);
	}
}
