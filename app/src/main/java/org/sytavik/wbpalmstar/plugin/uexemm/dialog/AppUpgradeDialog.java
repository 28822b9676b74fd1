/*
 * Downloads an application upgrade package in the background and drives a custom upgrade dialog
 * through its progress, completion and failure states. For full packages, a raw thread resumes
 * from saved progress with an HTTP Range request and writes into a RandomAccessFile at that
 * offset. It reports through mProgressHandler, and the handler changes the UI on its own thread.
 * When the download finishes, the handler opens the file with an ACTION_VIEW intent. Patch
 * packages go to a WidgetPatchDownloadTask held in a static field. The failure and completion
 * buttons either retry, or wake the waiting mEMMThread and, on a forced update, end the process.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.ProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.AppUpgradeDialogViewVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.upgrade.EMMUpgradeUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.upgrade.EMMUpgradeUtils.UpdateVO;
import org.sytavik.wbpalmstar.plugin.uexemm.upgrade.widgetpatch.WidgetPatchDownloadTask;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * Extends AlertDialog, but the window actually shown and dismissed is the inner alertDialog, whose
 * content view is set to the inflated layout in show().
 */
public class AppUpgradeDialog extends AlertDialog {

	private Context mContext;
	private AppUpgradeDialogViewVO mAppUpgradeDialogViewVO;
	private EMMThread mEMMThread;
	private ProgressBarHandler mProgressBarHandler;
	/**
	 * Non-cancelable inner dialog that hosts the layout, so back presses don't close it.
	 */
	private AlertDialog alertDialog;

	/**
	 * Inflates the dialog layout and looks up each view by resource name through EUExUtil. It
	 * bundles them into mAppUpgradeDialogViewVO, which every UI method below reads.
	 */
	public AppUpgradeDialog(Context context,
			ProgressBarHandler progressBarUtil) {
		super(context);
		mContext = context;
		mProgressBarHandler = progressBarUtil;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		alertDialog = builder.create();

		View dailogV = LayoutInflater.from(context).inflate(
				EUExUtil.getResLayoutID("plugin_emm_new_app_dialog_layout"),
				null);

		RelativeLayout mainRly = (RelativeLayout) dailogV
				.findViewById(EUExUtil
						.getResIdID("plugin_uexemm_new_app_rly"));
		ImageView tileImgV = (ImageView) dailogV
				.findViewById(EUExUtil
						.getResIdID("plugin_uexemm_new_app_dailog_tile_icon"));
		TextView tileTv = (TextView) dailogV
				.findViewById(EUExUtil
						.getResIdID("plugin_uexemm_new_app_dailog_tile_tv"));
		TextView msgTv = (TextView) dailogV
				.findViewById(EUExUtil
						.getResIdID("plugin_uexemm_new_app_dialog_msg"));
		Button rightBtn = (Button) dailogV
				.findViewById(EUExUtil
						.getResIdID("plugin_uexemm_new_app_dailog_right_btn"));
		Button leftBtn = (Button) dailogV
				.findViewById(EUExUtil
						.getResIdID("plugin_uexemm_new_app_dailog_left_btn"));

		// The progress bar view is supplied by the handler from the inflated layout, so its type
		// and maximum come from ProgressBarHandler.
		View progressBarV = progressBarUtil.getProgressBar(context, dailogV); 
		Button centerBtn = (Button) dailogV
				.findViewById(EUExUtil
						.getResIdID("plugin_uexemm_new_app_dailog_center_btn"));
		mAppUpgradeDialogViewVO = new AppUpgradeDialogViewVO(dailogV, mainRly,
				tileImgV, tileTv, progressBarV, msgTv, leftBtn, rightBtn,
				centerBtn);
		// Captured once here; setProgress clamps every value to it.
		mMaxProgress = progressBarUtil.getMaxProgress(progressBarV);
	}

	@SuppressLint("NewApi")
	public void setIcon(Drawable drawable) {
		mAppUpgradeDialogViewVO.getIvIcon().setBackground(drawable);
	}

	public void setTitle(String text) {
		mAppUpgradeDialogViewVO.getTvTitle().setText(text);
	}

	/**
	 * Line breaks are converted by replaceReturn before the text is rendered as HTML.
	 */
	public void setMsg(String msgString) {
		msgString  = EMMUtils.replaceReturn(msgString);
		mAppUpgradeDialogViewVO.getTvMsg().setText(
				Html.fromHtml(msgString));
	}

	/**
	 * Setting a button's text also makes that button visible.
	 */
	public void setRightButtonText(String text) {
		mAppUpgradeDialogViewVO.getRightBtn().setVisibility(View.VISIBLE);
		mAppUpgradeDialogViewVO.getRightBtn().setText(text);
	}

	public void setLeftButtonText(String text) {
		mAppUpgradeDialogViewVO.getLeftBtn().setVisibility(View.VISIBLE);
		mAppUpgradeDialogViewVO.getLeftBtn().setText(text);
	}

	public void setCenterButtonText(String text) {
		mAppUpgradeDialogViewVO.getCenterBtn().setVisibility(View.VISIBLE);
		mAppUpgradeDialogViewVO.getCenterBtn().setText(text);

	}

	public void setRightButtonOnClickListener(View.OnClickListener listener) {
		mAppUpgradeDialogViewVO.getRightBtn().setOnClickListener(listener);
	}

	public void setLeftButtonOnClickListener(View.OnClickListener listener) {
		mAppUpgradeDialogViewVO.getLeftBtn().setOnClickListener(listener);
	}

	public void setCenterButtonOnClickListener(View.OnClickListener listener) {
		mAppUpgradeDialogViewVO.getCenterBtn().setOnClickListener(listener);
	}

	/**
	 * Expected full package size in bytes. It is first loaded from saved progress, then recomputed
	 * in saveToFile as this response's length plus the resume offset.
	 */
	private int mTotalSize;
	
	private int mMaxProgress;
	
	/**
	 * Browser-style user agent built at class load from the device's OS release and model.
	 */
	private static final String FROYO_USERAGENT = "Mozilla/5.0 (Linux; U; Android "
			+ android.os.Build.VERSION.RELEASE
			+ "; en-us; "
			+ android.os.Build.MODEL
			+ " Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

	private HttpURLConnection mHttpConnection;
	private InputStream mInStream;
	private File mTmpFile = null;
	/**
	 * Bytes already on disk for this package: the Range start and the file seek offset. It is
	 * persisted and reset to 0 after every attempt.
	 */
	private int downLoaderSize = 0;
	private EMMStartReportResVO emmStatus;
	private EMMWWidgetData mWidgetData;

	/**
	 * Static, so only one patch download task exists across all instances; any earlier one is
	 * cancelled before a new one starts.
	 */
	private static WidgetPatchDownloadTask netAsyncTask = null;

	private static AppUpgradeDialog mAppUpgradeDialog = null;

	/**
	 * Stores the status, widget data and waiting thread that the handler and button listeners read
	 * later, then starts the full-package download.
	 */
	public void initDownloadUpgradePkg(Context context,
			EMMStartReportResVO emmStatus, EMMWWidgetData widgetData,
			EMMThread thread) {
		mContext = context;
		this.emmStatus = emmStatus;
		this.mWidgetData = widgetData;
		mEMMThread = thread;

		downloadUpgradePkg(mContext);
	}

	private void downloadUpgradePkg(final Context context) {
		updateDialogUI(context, UPGRADE_PKG_DOWNLOADING, null);
		final String url = emmStatus.newAppUrl;
		// Saved progress for this package type and URL; its downloaded count becomes the resume
		// offset.
		final UpdateVO updateVO = EMMUpgradeUtils.getUpdateVO(mContext,
				emmStatus.pkgType, emmStatus.newAppUrl);
		mTotalSize = updateVO.totalSize;
		downLoaderSize = updateVO.downloaded;

		new Thread() {
			@Override
			public void run() {
				try {
					// Without mounted external storage, posts a toast message and returns; the
					// finally block still persists progress and closes the connection.
					if (!Environment.getExternalStorageState().equals(
							android.os.Environment.MEDIA_MOUNTED)) {
						mProgressHandler.sendMessage(mProgressHandler
								.obtainMessage(OPENT_DIALOG,
										EUExUtil.getString("plugin_uexemm_no_sd_card")));
						return;
					}

					mHttpConnection = EMMHttpURLConnection.getHttpURLConnection(
							context, url, 40000, false);
					mHttpConnection.setRequestMethod("GET");
					mHttpConnection.addRequestProperty("Connection",
							"Keep-Alive");
					mHttpConnection.addRequestProperty("Charset", "utf-8");
					mHttpConnection.addRequestProperty("User-Agent",
							FROYO_USERAGENT);
					// setFollowRedirects is static, so it affects every HttpURLConnection in the
					// process.
					HttpURLConnection
							.setFollowRedirects(java.lang.Boolean.TRUE);
					// resume a partially downloaded package
					if (downLoaderSize != 0) {
						// For example, 5000 bytes on disk produce "RANGE: bytes=5000-".
						mHttpConnection.addRequestProperty("RANGE", "bytes="
								+ downLoaderSize + "-");
					}
					String cookie = getCookie(url);
					if (cookie != null) {
						mHttpConnection.setRequestProperty("Cookie", cookie);
					}
					LogUtils.logDebug("requestUrl: " + url);
					mHttpConnection.connect();
					int responseCode = mHttpConnection.getResponseCode();
					LogUtils.logDebug("responseCode: " + responseCode);
					// Resuming is kept only for a 206 with a Content-Range header. A plain 200
					// leaves contentRange empty and resets the offset to 0, so the whole body is
					// written from the file's start.
					if (responseCode >= 200 && responseCode < 300) {
						String contentRange = "";
						if (206 == responseCode) {
							contentRange = mHttpConnection
									.getHeaderField("Content-Range");
						}
						if (TextUtils.isEmpty(contentRange)) {
							downLoaderSize = 0;
							LogUtils.logDebugO("Server doesn't support Resuming Broken Transfer!");
						} else {
							LogUtils.logDebugO("Content-Range = "
									+ contentRange);
						}
						saveToFile(context, mHttpConnection, url, updateVO);
					} else {
						mProgressHandler.sendMessage(mProgressHandler
								.obtainMessage(UPDATE_NEW_APP_FAILED_OPEN_DIALOG,
										EUExUtil.getString("plugin_uexemm_connect_error")));
					}
				} catch (Exception e) {
					e.printStackTrace();
					mProgressHandler.sendMessage(mProgressHandler
							.obtainMessage(UPDATE_NEW_APP_FAILED_OPEN_DIALOG,
									EUExUtil.getString("plugin_uexemm_download_error")));
				} finally {
					// Runs on success, failure and the no-storage return alike. It saves file
					// path, total and downloaded bytes so the next attempt can resume, then clears
					// the offset and releases the connection.
					String filePath = "";
					if (mTmpFile != null) {
						filePath = mTmpFile.getAbsolutePath();
					}
					EMMUpgradeUtils
							.updateUpdateVO(mContext, filePath,
									emmStatus.pkgType, url, mTotalSize,
									downLoaderSize);
					downLoaderSize = 0;
					stopDownload();
				}
			}
		}.start();
	}

	/**
	 * Returns the WebView cookie stored for the URL, or null when there is none.
	 */
	private String getCookie(String url) {
		CookieManager cookieManager = CookieManager.getInstance();
		String cookie = cookieManager.getCookie(url);
		if (cookie != null) {
			return cookie;
		}
		return null;
	}

	/**
	 * Streams the response body into the temp file at the resume offset, posting progress, failure
	 * or completion messages to mProgressHandler.
	 */
	private void saveToFile(final Context context,
			HttpURLConnection httpConnection, final String url,
			UpdateVO updateVO) {
		LogUtils.logDebug("saveToFile");
		try {
			// On failure a failure message is posted; because stopDownload clears mInStream after
			// every attempt, it stays null and the write block is skipped.
			mInStream = httpConnection.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			mProgressHandler.sendMessage(mProgressHandler.obtainMessage(
					UPDATE_NEW_APP_FAILED_OPEN_DIALOG,
					EUExUtil.getString("plugin_uexemm_download_error")));
		}
		if (mInStream != null) {
			long contentLength = httpConnection.getContentLength();
			LogUtils.logDebug("contentLength:" + contentLength
					+ " downLoaderSize:" + downLoaderSize);
			// For example, a 15000-byte partial body after a 5000-byte offset gives 20000. An
			// unknown length (-1) with offset 0 gives -1.
			mTotalSize = (int) contentLength + downLoaderSize;
			RandomAccessFile rFile = null;
			final String extension = FileUtils.getFileExtension(url, "apk");
			try {
				String upgradeTempFileName = EMMUpgradeUtils
						.getUpgradeTempFileName(context);
				// Reuses the saved file path when resuming; otherwise it builds a new temp name
				// with the URL's extension, defaulting to "apk".
				if (TextUtils.isEmpty(updateVO.filePath)) {
					mTmpFile = new File(upgradeTempFileName + "."
							+ extension);
				} else {
					mTmpFile = new File(updateVO.filePath);
				}

				rFile = new RandomAccessFile(mTmpFile, "rw");
				// Positions writes after the bytes already on disk; with offset 0 writing starts
				// at the beginning.
				rFile.seek(downLoaderSize);
				byte[] b = new byte[3 * 1024];
				// Reads in 3 KB chunks until the stream reports -1.
				while (true) {
					int subNum = mInStream.read(b);
					if (subNum == -1) {
						// Stream ended before the expected total arrived, so failure is reported;
						// the loop ends either way.
						if(downLoaderSize < mTotalSize){
							LogUtils.logError("downLoader apk error, numread == -1!");
							mProgressHandler
									.sendMessage(mProgressHandler
											.obtainMessage(
													UPDATE_NEW_APP_FAILED_OPEN_DIALOG,
													EUExUtil.getString("plugin_uexemm_download_error")));
						}
						break;
					}
					rFile.write(b, 0, subNum);
					// Progress is counted only when the server sent a length. For example, 10000
					// of 20000 bytes gives 50. Truncation means 19999 of 20000 still gives 99, so
					// only an exact 100 sends the finish message.
					if (contentLength > 0) {
						downLoaderSize += subNum;
						int nowPro = (int) ((float) downLoaderSize
								/ (float) mTotalSize * 100);
						if (nowPro != 100) {
							mProgressHandler.sendEmptyMessage(nowPro);
						} else {
							sendFullProgross(extension);
						}
					}
				}
				LogUtils.logDebug("saveToFile done!");
			} catch (IOException e) {
				e.printStackTrace();
				mProgressHandler.sendMessage(mProgressHandler.obtainMessage(
						UPDATE_NEW_APP_FAILED_OPEN_DIALOG,
						EUExUtil.getString("plugin_uexemm_download_error")));
			} finally {
				if (rFile != null) {
					try {
						rFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// With no usable total, progress was never counted, so the finish message is sent once
			// the stream ends.
			if(mTotalSize<=0){
				LogUtils.logDebug("download finish --- downLoaderSise: "+downLoaderSize);
				sendFullProgross(extension);
			}
		}
	}
	
	/**
	 * DOWNLOAD_FINISHED is 100, so this message also fills the bar when setProgress sees it.
	 */
	private void sendFullProgross(String extension){
		mProgressHandler.sendMessage(mProgressHandler.obtainMessage(DOWNLOAD_FINISHED, extension));
	}

	/**
	 * Disconnects and closes the stream, nulling both so repeated calls do nothing; close errors
	 * are only printed.
	 */
	private void stopDownload() {
		LogUtils.logDebug("stopDownload");
		try {
			if (mHttpConnection != null) {
				mHttpConnection.disconnect();
				mHttpConnection = null;
			}
			if (mInStream != null) {
				mInStream.close();
				mInStream = null;
			}
		}  catch (Exception e) { 
			e.printStackTrace();
		}
	}

	/**
	 * Created without an explicit Looper, so it runs on the thread that built the dialog. Every
	 * message first goes to setProgress: values 0 to 100 move the bar, and the negative control
	 * codes are ignored there.
	 */
	private Handler mProgressHandler = new Handler() {
		public void handleMessage(final Message msg) {
			setProgress(msg.what);
			switch (msg.what) {
			case OPENT_DIALOG: {
				dismiss();
				Toast.makeText(getContext(), (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			}
			case SHOW_INSTALL_APP_UI: {
				downloadDone(mContext, (String) msg.obj);
				break;
			}
			// The install step runs one second later as SHOW_INSTALL_APP_UI, carrying the file
			// extension along.
			case DOWNLOAD_FINISHED:
				final String extension = (String) msg.obj;
				sendMessageDelayed(
						mProgressHandler.obtainMessage(SHOW_INSTALL_APP_UI,
								extension), 1000);
				break;
			case DOWNLOAD_FAILED: {
				stopDownload();
				break;
			}
			// Shows the retry dialog as an "upgrade" package failure with the posted message. It
			// also frees the gray-release version for the root widget and closes the connection.
			case UPDATE_NEW_APP_FAILED_OPEN_DIALOG: {
				UpdateDialogUIConfig config = new UpdateDialogUIConfig();
				config.msg = (String) msg.obj;
				config.forceUpdate = Boolean.valueOf(emmStatus.forceUpdate);
				config.pkgType = "upgrade";
				updateDialogUI(mContext, UPGRADE_PKG_DOWNLOAD_FAILD, config);
				GrayRelease.freeGrayReleaseVersion(mContext, EMMAgent.s_rootWgt,
						emmStatus);
				stopDownload();
				break;
			}
			}
		}
	};

	/**
	 * Acts only when pkgType equals "upgrade", ignoring case. It switches the dialog to its
	 * finished state, then asks the system to open the downloaded file.
	 */
	private void downloadDone(Context context, String extension) {
		LogUtils.logDebug("downloadDone");
		UpdateDialogUIConfig config = new UpdateDialogUIConfig();
		config.forceUpdate = Boolean.valueOf(emmStatus.forceUpdate);
		if ("upgrade".equalsIgnoreCase(emmStatus.pkgType)) {
			String mimeTypeFromExtension = getMimeType(extension);
			// When the extension maps to no MIME type, config.mimetype stays null and the intent
			// carries no type.
			if (!TextUtils.isEmpty(mimeTypeFromExtension)) {
				config.mimetype = mimeTypeFromExtension;
			}
			updateDialogUI(context, UPGRADE_PKG_DOWNLOAD_DOWN, config);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			String tmpFilePath = mTmpFile.getAbsolutePath();
			Uri data = Uri.parse(tmpFilePath);
			Uri fileUri;
			if (data.getScheme() == null) {
				fileUri = Uri.fromFile(new File(tmpFilePath));
			} else {
				fileUri = data;
			}
			intent.setDataAndType(fileUri, config.mimetype);

			// Required for starting an activity from a context that may not be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// If no activity can open the file, the failure dialog appears with the not-found
			// message.
			try {
				getContext().startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				mProgressHandler
						.sendMessage(mProgressHandler
								.obtainMessage(
										UPDATE_NEW_APP_FAILED_OPEN_DIALOG,
										EUExUtil.getString("plugin_uexemm_not_found_app")));
			}
		}
	}

	private String getMimeType(String extension) {
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		return mimeTypeMap.getMimeTypeFromExtension(extension);
	}

	/**
	 * Parameters shadow the fields of the same names. They are copied into this instance, and the
	 * dialog argument goes into the static field passed on to the patch task.
	 */
	public void downloadPatchPkg(Context mContext,
			EMMStartReportResVO emmStatus, EMMWWidgetData mWidgetData,
			EMMThread mEMMThread, AppUpgradeDialog mAppUpgradeDialog) {
		this.mContext = mContext;
		this.emmStatus = emmStatus;
		this.mWidgetData = mWidgetData;
		this.mEMMThread = mEMMThread;
		AppUpgradeDialog.mAppUpgradeDialog = mAppUpgradeDialog;

		downloadPatchPkg();
	}

	/**
	 * Cancels any running patch task, then starts a new one. It passes the saved downloaded and
	 * total sizes only when the saved progress marks the download as continuable.
	 */
	private void downloadPatchPkg() {
		if (netAsyncTask != null) {
			netAsyncTask.cancel(true);
			netAsyncTask = null;
		}

		UpdateVO updateVO = EMMUpgradeUtils.getUpdateVO(mContext,
				emmStatus.pkgType, emmStatus.newAppUrl);

		updateDialogUI(mContext, UPGRADE_PKG_DOWNLOADING, null);
		netAsyncTask = new WidgetPatchDownloadTask(mContext, emmStatus,
				mEMMThread, mAppUpgradeDialog, mWidgetData);
		if (!updateVO.isContinue) {
			netAsyncTask.execute(emmStatus.newAppUrl);
		} else {
			netAsyncTask.execute(emmStatus.newAppUrl, updateVO.downloaded,
					updateVO.totalSize);
		}
	}

	/**
	 * Dialog states accepted by updateDialogUI.
	 */
	private static final int UPGRADE_PKG_DOWNLOAD_DOWN = 1;
	private static final int UPGRADE_PKG_DOWNLOAD_FAILD = 2;
	private static final int UPGRADE_PKG_DOWNLOADING = 0;

	/**
	 * Handler message codes. The negative values keep setProgress from treating them as progress,
	 * and DOWNLOAD_FINISHED doubles as full progress.
	 */
	private static final int UPDATE_NEW_APP_FAILED_OPEN_DIALOG = -4;
	private static final int DOWNLOAD_FAILED = -3;
	private static final int OPENT_DIALOG = -2;
	private static final int SHOW_INSTALL_APP_UI = -1;
	private static final int DOWNLOAD_FINISHED = 100;

	/**
	 * Settings passed to updateDialogUI: whether the update is forced, the failure text, the
	 * package type that decides what a retry downloads, and the MIME type.
	 */
	public static class UpdateDialogUIConfig {
		public boolean forceUpdate;
		public String msg;
		public String pkgType;
		public String mimetype;
	}

	/**
	 * Switches the dialog between downloading, finished and failed layouts through
	 * mProgressBarHandler. For the finished and failed states, it wires two button listeners.
	 */
	public void updateDialogUI(final Context context, int state,
			final UpdateDialogUIConfig config) {
		switch (state) {
		case UPGRADE_PKG_DOWNLOADING:
			mProgressBarHandler.downloadNewAppBegin(mAppUpgradeDialogViewVO);
			break;
		// The finished state's button labels are "exit app" when the update is forced, or "upgrade
		// later", plus "install". One listener closes the dialog and wakes mEMMThread, killing the
		// process when forced; the other reopens the file using the temp file's extension.
		case UPGRADE_PKG_DOWNLOAD_DOWN:
			String btRightString;
			if (config.forceUpdate) {
				btRightString = EUExUtil.getString("plugin_uexemm_exit_app");
			} else {
				btRightString = EUExUtil.getString("plugin_uexemm_upgrade_later");
			}
			mProgressBarHandler.downloadNewAppFinish(
					context,
					mAppUpgradeDialogViewVO,
					EUExUtil.getString("plugin_uexemm_download_completed"),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (config != null) {
								dismiss();
								// notify requires holding mEMMThread's monitor; it wakes one
								// thread waiting on that object.
								synchronized (mEMMThread) {
									mEMMThread.notify();
								}
								if (config.forceUpdate) {
									mEMMThread.killMyPid();
								}
							}
						}
					},
					btRightString,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (config != null) {
								downloadDone(
										context,
										FileUtils.getFileExtension(
												mTmpFile.getAbsolutePath(),
												"apk"));
							}
						}
					}, EUExUtil.getString("plugin_uexemm_install_upgrade"));
			break;
		// Uses the configured failure text, or a default one without a config. The retry listener
		// restarts a full download for "upgrade" or the patch task for "patch"; any other type
		// does nothing.
		case UPGRADE_PKG_DOWNLOAD_FAILD:
			String msg;
			if (config != null) {
				msg = config.msg;
			} else {
				msg = EUExUtil.getString("plugin_uexemm_download_fail");
			}
			String btLeftString;
			if (config.forceUpdate) {
				btLeftString = EUExUtil.getString("plugin_uexemm_exit_app");
			} else {
				btLeftString = EUExUtil.getString("plugin_uexemm_upgrade_later");
			}

			mProgressBarHandler.downloadNewAppFinish(context,
					mAppUpgradeDialogViewVO, msg, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (config != null) {
								dismiss();
								synchronized (mEMMThread) {
									mEMMThread.notify();
								}
								if (config.forceUpdate) {
									mEMMThread.killMyPid();
								}
							}
						}
					}, btLeftString, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (config != null) {
								if ("upgrade"
										.equals(config.pkgType)) {
									downloadUpgradePkg(context);
								} else if ("patch"
										.equals(config.pkgType)) {
									downloadPatchPkg();
								}
							}
						}
					}, EUExUtil.getString("plugin_uexemm_download_again"));
			break;
		}
	}

	/**
	 * Closes the inner dialog that show() displayed.
	 */
	public void dismiss() {
		alertDialog.dismiss();
	}

	/**
	 * Negative values are ignored and larger ones are capped at the bar's maximum, so with a
	 * maximum of 50 an input of 100 shows 50.
	 */
	public void setProgress(int progress) {
		if (progress >= 0) {
			if (progress > mMaxProgress){
				progress = mMaxProgress;
			}
			mProgressBarHandler.setProgress(mAppUpgradeDialogViewVO.getProgressBar(), progress);
		}
	}

	/**
	 * The content view is replaced only after show(), once the inner dialog's window exists, so
	 * the custom layout is what appears.
	 */
	public void show() {
		alertDialog.show();
		alertDialog.getWindow().setContentView(mAppUpgradeDialogViewVO.getDialogView());
	}

}
