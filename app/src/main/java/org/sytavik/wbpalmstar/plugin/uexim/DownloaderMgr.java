/*
 * Each download runs on its own new thread. It opens the URL with a time-stamped appverify header,
 * streams the body to localPath and reports through the callback. A failure deletes the partial
 * file.
 */
package org.sytavik.wbpalmstar.plugin.uexim;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Downloads the file of a received message from the IM HTTP server and reports its progress:
 * status 1 while loading, 2 when the file is stored, 3 when it failed.
 */
public class DownloaderMgr {

	private EBrowserView mBrwView;
	private EUExIM.DownLoadStatusCallback mCallback;

	public DownloaderMgr(Context context, EBrowserView view, EUExIM.DownLoadStatusCallback callback) {
		mBrwView = view;
		mCallback = callback;
	}

	/**
	 * The "appverify" header value: MD5 of appId:appKey:time, then ";" and the time.
	 */
	public static String getAppVerifyValue(WWidgetData widgetData, long time) {
		// The time goes into the hash and again in clear after ";"; time 1000 gives
		// md5("id:key:1000") + ";1000".
		return MD5Encryption.getMD5Code(widgetData.m_appId + ":" + widgetData.m_appkey + ":" + time) + ";" + time;
	}

	public void download(final String msgId, final String url, final String localPath, final String startSize,
			final String senderId, int msgType) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				long total = 0;
				HttpURLConnection conn = null;
				InputStream in = null;
				OutputStream out = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestProperty("appverify",
							getAppVerifyValue(IMUtility.getWidgetData(mBrwView), System.currentTimeMillis()));
					// Any status other than 200 becomes an IOException and takes the failure path.
					if (conn.getResponseCode() != 200) {
						throw new java.io.IOException("HTTP " + conn.getResponseCode());
					}
					// With no length header this is -1, so no status 1 reports are sent, only the
					// final 2 or 3.
					long length = conn.getContentLength();
					File file = new File(localPath);
					file.getParentFile().mkdirs();
					in = conn.getInputStream();
					out = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						total += n;
						if (length > 0) {
							// Percent is total*100/length in long arithmetic, so 4096 of 8192
							// bytes gives 50; it is sent after every chunk and may repeat.
							mCallback.onDownLoadStatus(1, msgId, (int) (total * 100 / length), senderId, String.valueOf(length));
						}
					}
					out.close();
					in.close();
					// The size reported on success is the bytes actually read.
					mCallback.onDownLoadStatus(2, msgId, 100, senderId, String.valueOf(total));
				} catch (Exception e) {
					e.printStackTrace();
					// The partial file is removed before status 3 is sent.
					new File(localPath).delete();
					mCallback.onDownLoadStatus(3, msgId, 0, senderId, String.valueOf(total));
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (java.io.IOException e) {
					}
					try {
						if (in != null) {
							in.close();
						}
					} catch (java.io.IOException e) {
					}
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}
}
