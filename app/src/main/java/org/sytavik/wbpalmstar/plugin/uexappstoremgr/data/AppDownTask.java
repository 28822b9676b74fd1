/*
 * Downloads one app package in the background with resume support, writing into a temporary file
 * and renaming it once the body is complete. doInBackground looks up the saved task row for the
 * URL, asks the server for the remaining bytes with a RANGE header and appends them at the stored
 * offset. Its finally block always stores the byte count in AppDownLoadDb, whatever the outcome.
 * Each chunk's percent is saved through AppLocalDataManager, and publishProgress fires at most
 * every 800 ms. The handler callbacks then broadcast the percent or pass it to EUExAppStoreMgr,
 * depending on isVisibleAppStroe and confirm. Cancelling adds the bean to
 * AppStoreMainView.APP_PAUSE_LIST, and the next run removes it.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.applistView.AppStoreMainView;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.http.AppStoteHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreConstant;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppStoreUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.AppUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo.RemoveDupByTimeVO;

public class AppDownTask extends MyAsyncTask implements AppStoreConstant {
	private boolean isWait = false;

	/** Desn: 是否显示EuexAppStoreMgr应用商店；true 显示；false 不显示*/
	private boolean isVisibleAppStroe = true;

	/** Desin: 是否弹出警告框询问是否下载，true 显示；false 不显示*/
	private boolean confirm = true;

	public AppBean appBean;
	protected Context mContext;
	/**
	 * Holds the constructor value until doInBackground sets it to 0 when params[1] is "0" and to 1
	 * otherwise; the progress callbacks act only when it is 0.
	 */
	protected int type = -1;
	/**
	 * Bytes already in the temporary file; it is both the resume offset sent to the server and the
	 * value stored in the task row at the end of every run.
	 */
	protected long count;
	/**
	 * Expected full file size, worked out as the reported content length plus the bytes already
	 * held, or 0 when the server gives no size.
	 */
	private long length;
	/**
	 * Remembers when progress was last published and which percent it was, so publishProgress is
	 * throttled.
	 */
	protected RemoveDupByTimeVO lastDownloadVO = new RemoveDupByTimeVO();

	/**
	 * Only a null appBean is rejected; a null context fails later, at the first database or
	 * preference call.
	 */
	public AppDownTask(Context context, AppBean appBean, int type, boolean isVisibleAppStroe, boolean confirm) {
		if (appBean == null) {
			throw new NullPointerException(
					"new AppDownTask params can not be null...");
		}
		this.type = type;
		this.appBean = appBean;
		this.mContext = context;
		this.isVisibleAppStroe = isVisibleAppStroe;
		this.confirm = confirm;
	}

	/**
	 * Description: 显示进度条
	 * */
	private void showProgress(AppBean appBean, int progress, boolean immediately) {
		LogUtils.logDebug("appId:"+appBean.getAppId()+ " progress: " + progress);

		// Nothing is reported unless confirm is true. With the store visible, one delayed handler
		// message is queued, and notifyState stays false until the handler runs, so calls made in
		// between are dropped. Otherwise the percent goes straight to cbGetProgress.
		if( confirm ) {
			if( isVisibleAppStroe ) {
				if( notifyState ) {
					notifyState = false;
					Message msg = new Message();
					msg.what = 1;	
					msg.arg1 = progress;
					notifyDownloadStatusHandler.sendMessageDelayed(msg, notifyStateTimeout );
				}
			} else {
				EUExAppStoreMgr.cbGetProgress(progress);
			}	
		}
	}

	/** 立即通知进度显示到画面上 */
	private void showProgressRightnow() {
		// Removes the delay and reopens the gate, so the next showProgress queues its message at
		// once.
		notifyStateTimeout = 0;
		notifyState = true;
	}

	/* @see 获取文件状态之后在做下载处理
	 * @Desc 子线程下载文件*/
	@Override
	protected Object doInBackground(Object... params) {
		HttpURLConnection urlConn = null;
		InputStream is = null;
		RandomAccessFile in = null;
		long sEnd = 0;
		// params[0] is the URL, params[1] the state flag that selects type, params[2] the app name
		// stored with the task row.
		String downloadUrl = (String) params[0];		
		File tmpFile;
		
		boolean readIs = true;
		try {
			// A new run means the app is no longer paused, so it leaves the shared pause list.
			if (AppStoreMainView.APP_PAUSE_LIST.indexOf(appBean) > -1) {
				AppStoreMainView.APP_PAUSE_LIST.remove(appBean);
			}
 
			// 更新App状态
			new AppBeanDao(mContext).updateAppState(appBean.getAppId(), 2, null);

			LogUtils.logDebug("status: " + getStatus() + " url: "
					+ downloadUrl);
			
			// A saved row holds the temp path at [0], the recorded total length at [1] and the
			// bytes written at [2]. A value that is not a valid int throws here, and the outer
			// catch then reports the failure through cbLoadWidget.
			String[] task = AppDownLoadDb.selectTaskFromDB(mContext,
					downloadUrl);
			String state = (String) params[1];
			if ("0".equals(state)) {
				type = 0;
			} else {
				type = 1;
			}
			
			if (task != null) {
				sEnd = Integer.parseInt(task[1]);
				count = Integer.parseInt(task[2]);
				tmpFile = new File(task[0]);
			} else {
				// With no row, any leftover file is deleted and an empty one created, so writing
				// starts at offset 0 with count still 0.
				tmpFile = FileUtils.createExternalCacheFile(mContext,
						appBean);

				LogUtils.logDebug("download tmpFile:"+ tmpFile.getAbsolutePath() );
				if (tmpFile.exists()) {
					tmpFile.delete();
				} 
				tmpFile.createNewFile();
			}

			// 下载完成,文件不存在则重新下载
			if (sEnd > 0 && sEnd == count) {
				if (tmpFile.exists()) {
					LogUtils.logDebug("AppDownTask 文件存在，重命名");
					if(AppUtils.isNativeApp(appBean.getType())){
						tmpFile = FileUtils.renameApk(tmpFile);
					}else{
						tmpFile = FileUtils.rename(tmpFile);
					}
					return tmpFile;
				} else {
					LogUtils.logDebug("AppDownTask 文件不存在");
					AppDownLoadDb.deleteTaskFromDB(mContext, downloadUrl);
					count = 0;
				}
			}
			
			urlConn = AppStoteHttpURLConnection.getHttpURLConnection(mContext,
					downloadUrl, 5000, 60 * 1000);
			urlConn.setInstanceFollowRedirects(true);
			LogUtils.logDebugO("load sub app getHttpURLConnection");
			if (urlConn == null) {
				LogUtils.logDebugO("load sub app getHttpURLConnection is null.");
				readIs = false;
				return null;
			}

			if (count > 0) {
				// Asks only for the missing tail; with count 4096 the header is "bytes=4096-".
				urlConn.setRequestProperty("RANGE", "bytes=" + count + "-");
			}

			// set connection
			urlConn.connect();

			try {
				length = urlConn.getContentLength();
			} catch (Exception e) {
				e.printStackTrace();
			}

			int responseCode = urlConn.getResponseCode();
			if (responseCode >= 200 && responseCode < 300) {
				is = urlConn.getInputStream();
				if (is != null) {
					if (responseCode == HttpURLConnection.HTTP_OK && count > 0) {
						// The whole body came back instead of the remainder, so writing starts over.
						count = 0;
					}
					if (length == -1) {
						// Unknown size: the download is complete when the stream ends.
						length = 0;
					} else {
						// Example: a partial response reports 6000 remaining bytes and count is
						// 4000, so length becomes 10000 and percentages refer to the whole file.
						length += count;
					}

					// add task to data base
					String appName = (String) params[2];
					// The row is written before reading so that an interrupted run still leaves
					// its path and total size for the next attempt.
					AppDownLoadDb.addTaskToDB(mContext, downloadUrl,
							tmpFile.getPath(), length, appName);
	
					// read
					byte[] buffer = new byte[8096];
					in = new RandomAccessFile(tmpFile, "rw");
					if (count > 0) {
						in.seek(count);
					}
					int readLen = 0;
					int progress = 0;
					// Cancellation is checked before every read, so a cancel stops between chunks
					// and the partial data stays for resuming.
					while (!isCancelled()
							&& (readLen = is.read(buffer)) != -1) {
						in.write(buffer, 0, readLen);
						count += readLen;
						if (length > 0) {
							
							// Example: count 2500 of length 10000 gives 25; the product is
							// computed in long arithmetic.
							progress = (int) ((count * 100) / length);
							
							long currentTime = System.currentTimeMillis();
							// Publishes when at least 800 ms have passed, or for a first 0% while
							// actionId is still -1.
							if (currentTime - lastDownloadVO.time >= 800
									|| (-1 == lastDownloadVO.actionId && progress == 0)) {
								lastDownloadVO.actionId = progress;
								lastDownloadVO.time = currentTime;
								publishProgress(progress);
							}
							// Saved on every chunk, not only when publishing, so the stored
							// percent is the latest one.
							AppLocalDataManager.saveProgress(mContext, appBean.getAppId(), progress);
							
						} else {
							LogUtils.logDebugO("load sub app getContentLength <= 0");
						}
					}
					// rename if download completed
					if (progress >= 100 || (length <= 0 && !isCancelled())) {
						if(AppUtils.isNativeApp(appBean.getType())){
							tmpFile = FileUtils.renameApk(tmpFile);
						}else{
							tmpFile = FileUtils.rename(tmpFile);
						}
						AppDownLoadDb.updateTaskFromDB(mContext,
								downloadUrl, tmpFile.getAbsolutePath(),
								count);
					}
				}
			} else {
				LogUtils.logDebug("download error code = " + responseCode);
			}
			
			// 文件不存在或仍是未完成的临时文件时不返回
			String absolutePath = tmpFile.getAbsolutePath();
			if (!tmpFile.exists() || absolutePath.endsWith(".tmp")) {
				return null;
			}
			return tmpFile;
		} catch (Exception e) {
			LogUtils.oe("download sub app catch", e);
			readIs = false;
			e.printStackTrace();
		} finally {
			LogUtils.logDebugO("download sub app finally, appId:"+appBean.getAppId()
					+" downloadPercent = "+AppLocalDataManager.getProgress(mContext, appBean.getAppId() )
					+" isCancelled:"+isCancelled()
					+" readIs:"+readIs);
			// readIs turns false only when there is no connection or an exception occurs; a
			// non-2xx response does not trigger this callback.
			if( !readIs ) {
				EUExAppStoreMgr.cbLoadWidget(0, appBean, "");
			}

			// Runs on every exit path, including cancel and error, so the next run resumes from
			// the last byte written.
			AppDownLoadDb.updateTaskFromDB(mContext, downloadUrl, count);
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (urlConn != null) {
				urlConn.disconnect();
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	@Override
	public boolean equals(Object obj) {
		// Two tasks with the same app id are equal; any other case falls back to the inherited
		// comparison.
		if (obj != null && obj instanceof AppDownTask) {
			if (((AppDownTask) obj).getTaskId().equals(this.getTaskId())) {
				return true;
			}
		}
		return super.equals(obj);
	}

	public AppBean getAppBean() {
		return appBean;
	}
	
	public String getTaskId() {
		return appBean!=null?appBean.getAppId():"";
	}
	
	public boolean getWait() {
		return isWait;
	}

	@Override
	public void handleOnCanceled(MyAsyncTask myAsyncTask) {
		LogUtils.logDebugO("download sub app handleOnCanceled.");
		LogUtils.logDebug( " AppDownTask handleOnCanceled, taskId: "+getTaskId()+", isCancelled: " +isCancelled() );
		// App操作为暂停，加入暂停列表
		if (AppStoreMainView.APP_PAUSE_LIST.indexOf(appBean) == -1) {
			AppStoreMainView.APP_PAUSE_LIST.add(appBean);
		}

		try {
			if( isVisibleAppStroe ) {
				showProgressRightnow();
			}
			showProgress(appBean, AppLocalDataManager.getProgress(mContext, appBean.getAppId()), true);
		} catch (Exception e) {
			LogUtils.oe("app down task handle canceled exception:", e);
		}
	}

	@Override
	public void handleOnCompleted(MyAsyncTask myAsyncTask, Object pram) {
		LogUtils.logDebug("AppDownTask handleOnCompleted");
		showProgress(appBean, 100, false);
	}

	@Override
	public void handleOnPreLoad(MyAsyncTask myAsyncTask) {
		LogUtils.logDebug("AppDownTask handleOnPreLoad type："+type);
		if (type == 0) {
			if( appBean != null ) {
				int oldDownloadPercent = AppLocalDataManager.getProgress(mContext, appBean.getAppId());
				if( isVisibleAppStroe ) {
					showProgressRightnow();
					if( 100== oldDownloadPercent ) {
						AppLocalDataManager.saveProgress(mContext, appBean.getAppId(), oldDownloadPercent);
					}
				} else {
					// 新下载从0开始显示
					if ((0 == count) && (oldDownloadPercent > 0)) {
						oldDownloadPercent = 0;
					}
				}
				showProgress(appBean, oldDownloadPercent, false);
			}
		}
		LogUtils.logDebug("AppDownTask handleOnPreLoad");
	}

	@Override
	public void handleOnUpdateProgress(MyAsyncTask myAsyncTask, int progress) {
		
		if (type == 0) {
			// 使用进度条显示下载进度
			if ( isVisibleAppStroe ) {
				// Forcing the delay to zero at 100% keeps the final state from waiting behind the
				// 2000 ms gap.
				if (100 == progress ){
					showProgressRightnow();
				}
			} else{
				Intent intent = new Intent();
				intent.setAction("downloadPercent");
				intent.putExtra("percent", progress);
				intent.putExtra("appId", appBean.getAppId());
				// setPackage restricts the broadcast to this application's own package.
				intent.setPackage(mContext.getPackageName());
				mContext.sendBroadcast(intent);
			}

			showProgress(appBean, progress, false);
		}
	}

	@Override
	protected void onPreExecute() {
		LogUtils.logDebug("AppDownTask onPreExecute");
		super.onPreExecute();
	}

	public void setWait(boolean isWait) {
		this.isWait = isWait;
	}

	/**
	 * What 1 broadcasts the notify intent for this app and then sets a 2000 ms delay, so later
	 * notifications are spaced at least 2 s apart.
	 */
	private Handler notifyDownloadStatusHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				mContext.sendBroadcast(AppStoreUtils.getNotifyDownloadIntent( mContext.getPackageName(), appBean.getAppId()) );
				notifyStateTimeout = 2000;
				notifyState = true;
				break;
			}
			}
		}
	};

	/**
	 * Being static, the delay is shared by every AppDownTask: showProgressRightnow in one task
	 * also shortens the wait for the others.
	 */
	private static int notifyStateTimeout = 0;
	private boolean notifyState = true;
}
