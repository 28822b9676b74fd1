package org.sytavik.wbpalmstar.plugin.uexim;

import android.os.AsyncTask;

import java.io.File;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Uploads the file of an outgoing image, voice, location or file message to the IM HTTP server
 * (execute(receiver, isGroup, type, msgId, url, filePath[, compressRatio])): the file's bytes go as the body, its
 * name as "filename". The server answers with the stored file's name, which the message then carries as its fileUrl.
 */
public class UploaderMgr extends AsyncTask<Object, Integer, String> {

	/**
	 * The messages whose upload is running, by message id.
	 */
	public static class UpLoadList {
		private static final ConcurrentHashMap<String, UploaderMgr> TASKS = new ConcurrentHashMap<String, UploaderMgr>();

		public static boolean containsKey(String msgId) {
			return TASKS.containsKey(msgId);
		}

		public static void remove(String msgId) {
			TASKS.remove(msgId);
		}
	}

	private WWidgetData mWidgetData;
	private ChatService.ConvertListener mListener;
	private String mMsgId;

	public UploaderMgr(ChatService service, WWidgetData widgetData, EUExIM.SendMsgCallback sendCallback) {
		mWidgetData = widgetData;
	}

	public void setConvertListener(ChatService.ConvertListener listener) {
		mListener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		mMsgId = params[3].toString();
		UpLoadList.TASKS.put(mMsgId, this);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			File file = new File(params[5].toString());
			HttpPost post = new HttpPost(params[4] + "?filename=" + URLEncoder.encode(file.getName(), "UTF-8"));
			if (mWidgetData != null) {
				post.setHeader("appverify", DownloaderMgr.getAppVerifyValue(mWidgetData, System.currentTimeMillis()));
			}
			post.setEntity(new FileEntity(file));
			HttpResponse response = client.execute(post);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
			if (response.getStatusLine().getStatusCode() == 200 && body.length() > 0) {
				return body;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String fileUrl) {
		if (mListener == null) {
			UpLoadList.remove(mMsgId);
		} else if (fileUrl == null) {
			mListener.onError();
		} else {
			mListener.onConvertFinish(fileUrl);
		}
	}
}
