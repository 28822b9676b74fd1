/*
 * Runs one widget patch download on a background thread and handles the result on the UI thread.
 * doInBackground resumes a partial file with an HTTP Range request when the server answers 206
 * with a Content-Range header, and otherwise writes a new temp file. onPostExecute saves the
 * counters through EMMUpgradeUtils, wakes the waiting EMMThread, and installs the patch through a
 * reflective engine call. It then sends a JSON callback to the plugin, or on failure shows an
 * error state and releases the gray-release version. mTotalSize and mDownloaded are written on the
 * background thread and read afterwards in onPostExecute.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.upgrade.widgetpatch;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

import org.json.JSONStringer;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.AppUpgradeDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.upgrade.EMMUpgradeUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class WidgetPatchDownloadTask extends AsyncTask<Object, Integer, Object> {

	/**
	 * Used only when needConfirm is true, both for progress updates and for dismissing or updating
	 * the dialog.
	 */
	private AppUpgradeDialog mAppUpgradeDialog;
	private EMMStartReportResVO emmStatus;
	private EMMThread mEMMThread;
	private int mTotalSize = 0;
	/**
	 * Byte offset of the partial file, seeded from params or from the previous run and advanced as
	 * bytes are written.
	 */
	private int mDownloaded = 0;
	private String url = null;
	private static final int SUCCESS = 0;
	private static final int NETWORK_ERROR = 1;
	private static final int UNKNOWN_ERROR = -1;
	private boolean forceUpdate = true;
	private boolean needConfirm = true;
	private Context mContext;

	/**
	 * The EMMWWidgetData argument is not stored.
	 */
	public WidgetPatchDownloadTask(Context context, EMMStartReportResVO emmStatus, final EMMThread emmThread, final AppUpgradeDialog appUpgradeDialog, final EMMWWidgetData wData) {
		mContext = context;
		mEMMThread = emmThread;
		forceUpdate = Boolean.valueOf(emmStatus.forceUpdate);
		needConfirm = Boolean.valueOf(emmStatus.needConfirm);
		mAppUpgradeDialog = appUpgradeDialog;
		this.emmStatus = emmStatus;
	}

	/**
	 * Reflect the method of installing Patch widget
	 *
	 * @param context
	 *            Context for call
	 * @param appId
	 *            app id of the root widget
	 * @param patchType
	 *            patch type; for 3, falls back to WidgetPatchUpgradeMgr if the engine does not support it
	 * @return the version returned by the engine, or "" on failure
	 */
	@SuppressWarnings("unchecked")
	private String installWidgetPatch(Context context, String appId, int patchType) {
		String versionStr = "";
		boolean reflectionSuccessful = false;

		try {
			// The engine class and method are found at run time, so an engine without them ends up
			// in the outer catch blocks instead of failing when this class loads.
			Class<?> myClass = Class.forName("org.sytavik.wbpalmstar.base.BUtility");
			Method method = myClass.getMethod("installWidgetPatch", new Class[] { Context.class, String.class, int.class });

			try {
				// InvocationTargetException wraps any exception thrown inside the engine method,
				// and every failure leaves versionStr as "".
				versionStr = (String) method.invoke(this, context, appId, patchType);
				reflectionSuccessful = true;
			} catch (IllegalArgumentException e) {
				versionStr = "";
				e.printStackTrace();
				reflectionSuccessful = false;
			} catch (IllegalAccessException e) {
				versionStr = "";
				e.printStackTrace();
				reflectionSuccessful = false;
			} catch (InvocationTargetException e) {
				versionStr = "";
				e.printStackTrace();
				reflectionSuccessful = false;
			}
			/*
			 * installWidgetPatch方法安装成功返回版本号
			 */
		} catch (NoSuchMethodException e) {
			versionStr = "";
			e.printStackTrace();
			reflectionSuccessful = false;
		} catch (ClassNotFoundException e) {
			versionStr = "";
			e.printStackTrace();
			reflectionSuccessful = false;
		} finally {
			// 如果不支持热更新所有资源，则改用 WidgetPatchUpgradeMgr 安装
			if (3 == patchType && !reflectionSuccessful) {
				LogUtils.logErrorO("App can not support dynamic loading plugins！");
				WidgetPatchUpgradeMgr widgetPatchUpgradeMgr = new WidgetPatchUpgradeMgr(context);
				widgetPatchUpgradeMgr.installWidgetPatch(context);
			}

		}
		return versionStr;
	}

	/**
	 * resCode starts as UNKNOWN_ERROR and is overwritten in doInBackground's finally block.
	 * tempFilePath is the file that was written or resumed.
	 */
	class DownloadRes {
		int resCode = UNKNOWN_ERROR;
		String tempFilePath = "";
	}

	@Override
	protected Object doInBackground(Object... params) {
		// params[0] is the URL. When exactly three params are given, params[1] and params[2] are
		// the saved downloaded count and total size.
		String targetPath = "";
		final int BUFFER_SIZE = 4096;
		// During download the reported progress is capped at 99, so the bar only reaches 100 after
		// installation in onPostExecute.
		final int DOWNLOADING = 99;// 下载未安装前进度不显示为100
		int status = UNKNOWN_ERROR;
		DownloadRes mResult = null;
		RandomAccessFile outputFile = null;

		mResult = new DownloadRes();

		url = (String) params[0];
		if (params.length == 3) {
			Integer downloaded = (Integer) params[1];
			Integer totalSize = (Integer) params[2];
			mDownloaded = downloaded;
			mTotalSize = totalSize;
		}

		// A previous run that fully finished (for example 5000 of 5000 bytes) skips the network
		// and reuses the saved file path.
		if (mDownloaded == mTotalSize && 0 != mDownloaded) { // 下载成功
			mResult.resCode = SUCCESS;
			mResult.tempFilePath = EMMUpgradeUtils.getUpdateVO(mContext, emmStatus.pkgType, url).filePath;
			return mResult;
		}

		HttpURLConnection conn = null;
		InputStream in = null;

		try {
			LogUtils.logDebugO("updatePatch url: " + url + " mDownloaded: " + mDownloaded + " mTotalSize:" + mTotalSize);
			conn = EMMHttpURLConnection.getHttpURLConnection(mContext, url, 40000, false);
			HttpURLConnection.setFollowRedirects(true);
			conn.setRequestMethod("GET");
			// Asks for bytes from the current offset onward. A fresh download sends "bytes=0-".
			conn.addRequestProperty("RANGE", "bytes=" + mDownloaded + "-");
			conn.connect();

			int code = conn.getResponseCode();
			LogUtils.logDebugO("updatePatch responseCode: " + code);

			if (code >= 200 && code < 300) {

				String cacheServer = "";
				// Only a 206 response with a Content-Range header counts as a resumed transfer. A
				// 200 response, or a missing header, resets the offset to 0 so the whole body is
				// written from the start.
				if (206 == code) {
					cacheServer = conn.getHeaderField("Content-Range");
				}
				if (TextUtils.isEmpty(cacheServer)) {
					mDownloaded = 0;
					LogUtils.logDebugO("Server doesn't support Resuming Broken Transfer!");
				} else {
					LogUtils.logDebugO("Content-Range = " + cacheServer);
				}

				FileUtils.getFileExtension(url, "zip");
				// A fresh download gets a new timestamp-named .zip temp file, while a resumed one
				// reopens the saved path so the new bytes are appended to the old ones.
				targetPath = 0 == mDownloaded ? EMMUpgradeUtils.getUpgradeTempFileName(mContext) + ".zip"
						: EMMUpgradeUtils.getUpdateVO(mContext, emmStatus.pkgType, url).filePath;
				mResult.tempFilePath = targetPath;
				outputFile = new RandomAccessFile(targetPath, "rw");

				long fileSize = conn.getContentLength();
				boolean contentLengthExists = fileSize > 0;
				// The content length covers only the remaining bytes, so the offset is added.
				// Resuming at 1000 with a length of 3000 gives 4000.
				mTotalSize = (int) fileSize + mDownloaded;

				LogUtils.logDebugO("updatePatch mTotalSize: " + mTotalSize);

				in = conn.getInputStream();
				long downloaded = mDownloaded;
				byte[] buffer = new byte[BUFFER_SIZE];
				int readLen;
				int progress;
				// Writing starts at the resume offset, or at 0 for a new file.
				outputFile.seek(mDownloaded);
				while (!isCancelled()) {
					// Stops at end of stream or as soon as cancel is requested, with the read
					// result checked before the bytes are written.
					if ((readLen = in.read(buffer)) == -1 || isCancelled()) {
						break; 
					}
					outputFile.write(buffer, 0, readLen);
					// Without a positive content length no progress is published and the counters
					// are not advanced.
					if (contentLengthExists) {
						downloaded += readLen;
						mDownloaded = (int) downloaded;
						// Example: 2048 of 4096 bytes gives 50. Exactly 100 is reported as 99.
						progress = (int) ((float) mDownloaded / mTotalSize * 100);
						publishProgress(progress == 100 ? DOWNLOADING : progress);

					}
				}

				LogUtils.logDebugO("updatePatch downloaded: " + downloaded);

				// On cancellation the offset and total are saved so a later run can resume. status
				// stays UNKNOWN_ERROR.
				if (isCancelled()) {
					EMMUpgradeUtils.updateUpdateVO(mContext, targetPath, emmStatus.pkgType, url, mTotalSize, mDownloaded);
				} else {
					status = SUCCESS;
				}
			} else {
				// Any status outside 2xx is reported as NETWORK_ERROR.
				status = NETWORK_ERROR;
			}
		} catch (Exception e) {
			// Exceptions leave status as UNKNOWN_ERROR. OutOfMemoryError is caught separately
			// because it is not an Exception.
			e.printStackTrace();
			LogUtils.oe("updatePatchPkg", e);
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (outputFile != null) {
				try {
					outputFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
			// Runs on every path after the early return, so resCode always reflects the final
			// status.
			mResult.resCode = status;
		}

		return mResult;
	}

	@Override
	protected void onCancelled(Object result) {
		if (null == result) {
			return;
		}

		if (isCancelled()) {
			LogUtils.logDebugO("on user cancelled download patch");
		}
	}

	@Override
	protected void onPostExecute(Object resultObj) {

		if (null == resultObj) {
			return;
		}

		DownloadRes result = (DownloadRes) resultObj;

		// The state is saved before the cancel check, so both success and failure record the file
		// path and counters.
		EMMUpgradeUtils.updateUpdateVO(mContext, result.tempFilePath, emmStatus.pkgType, url, mTotalSize, mDownloaded);

		if (isCancelled()) {

			LogUtils.logDebugO("user cancelled download patch");
			return;

		}

		try {
			if (result.resCode == SUCCESS) {

				if (null != mEMMThread) {
					// notify must be called while holding the EMMThread's monitor. It wakes a
					// thread waiting on that object.
					synchronized (mEMMThread) {
						mEMMThread.notify();
					}
				}

				LogUtils.logDebugO("download patch completed");

				// Type 2 is used when real-time patch update is off. Type 3 is used when it is on,
				// and only that path can update the root widget's version, and only with a
				// non-empty result.
				if (!EMMAgent.getEMMConfig().isRealTimePatchUpdate) { //调用安装WidgetPatch插件接口
					LogUtils.logDebugO("start installWidgetPatch plugin");
					installWidgetPatch(mContext, EMMAgent.s_rootWgt.m_appId, 2);
				} else { //调用安装WidgetPatch接口
					LogUtils.logDebugO("start installWidgetPatch all");
					String newVersion = installWidgetPatch(mContext, EMMAgent.s_rootWgt.m_appId, 3);
					if(!TextUtils.isEmpty(newVersion)) {
						EMMAgent.s_rootWgt.m_ver = newVersion;
					}
					LogUtils.logDebugO("installWidgetPatch all completed");
				}

				if(needConfirm) {
					// Called directly on the UI thread to show 100 after installation, since the
					// download stopped at 99.
					onProgressUpdate(100);//安装完成后，确保进度条完整。
				}

				LogUtils.logDebugO("WidgetPatchUpdate completed");

				// Builds {"status":"ok","msg":"","forceUpdate":...,"needConfirm":...} and sends it
				// with callback code 20.
				String resultStr = (new JSONStringer().object().key("status").value("ok").key("msg").value("").key("forceUpdate").value(forceUpdate).key("needConfirm").value(needConfirm).endObject()).toString();
				EUExEMM euExEMM = EMMAgent.getInstance().getEUExEMMInstance();
				euExEMM.cbHandler.send2Callback(resultStr, 20);
				if (needConfirm) {
					mAppUpgradeDialog.dismiss();
				}

			} else {
				// The dialog switches to state 2 with the problem message. The gray-release
				// version is freed whether or not a dialog is shown.
				if (needConfirm) {
					AppUpgradeDialog.UpdateDialogUIConfig updateDialogUIConfig = new AppUpgradeDialog.UpdateDialogUIConfig();
					updateDialogUIConfig.forceUpdate = forceUpdate;
					updateDialogUIConfig.msg = EUExUtil.getString("plugin_uexemm_problems_msg");
					updateDialogUIConfig.pkgType = "patch";
					mAppUpgradeDialog.updateDialogUI(mContext, 2, updateDialogUIConfig);
				}
				GrayRelease.freeGrayReleaseVersion(mContext, EMMAgent.s_rootWgt, emmStatus);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.oe("UpdateWidgetAsyncTask", e);
		}
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// When no confirmation dialog is used, progress is not shown.
		if(needConfirm) {
			mAppUpgradeDialog.setProgress(values[0]);
		}
	}

}
