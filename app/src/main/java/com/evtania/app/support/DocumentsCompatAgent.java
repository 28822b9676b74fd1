/*
 * Turns simple create, open and edit requests for word, spreadsheet, presentation, PDF, XPS and
 * image documents into Params objects and passes them to DocumentsAgent. In-document commands such
 * as revisions, bookmarks, page counts, picture insertion and protection go through
 * WPSDocumentServiceCmdManager. One instance, made by getInstance, registers itself with
 * DocumentsAgent in initialize or resume and forwards open, close, download and service bind
 * events to a single LifecycleListener. Upload start, success and failure arrive separately as
 * messages in DocumentsCompatAgentPostWatcher, which reaches the listener through the same static
 * instance. The withParameters overloads store per-type settings that later creates or opens of
 * that type copy into their Params; the Word settings are cleared after one use, while the
 * spreadsheet and presentation settings are kept.
 */
package com.evtania.app.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.evtania.app.files.ImagePreviewActivity;
import com.evtania.app.office.support.pdf.params.PDFSettings;
import com.evtania.app.office.support.wps.params.DocumentProtectionType;
import com.evtania.app.office.support.wps.params.WPSExcelParameters;
import com.evtania.app.office.support.wps.params.WPSMenuBarViewDisabledList;
import com.evtania.app.office.support.wps.params.WPSMenuBarViewHiddenList;
import com.evtania.app.office.support.wps.params.WPSPresentationParameters;
import com.evtania.app.office.support.wps.params.WPSWordParameters;
import com.evtania.app.service.AbstractService;
import com.evtania.app.support.appcompat.Product;
import com.evtania.app.support.appcompat.ScheduleToRemove;
import com.evtania.app.support.commands.AcceptAllRevisionsCmd;
import com.evtania.app.support.commands.CommandParameters;
import com.evtania.app.support.commands.CountPagesCmd;
import com.evtania.app.support.commands.DenyAllRevisionsCmd;
import com.evtania.app.support.commands.EnterRevisionModeCmd;
import com.evtania.app.support.commands.ExitRevisionModeCmd;
import com.evtania.app.support.commands.GetPageIndexCmd;
import com.evtania.app.support.commands.InsertPictureCmd;
import com.evtania.app.support.commands.ProtectDocumentCmd;
import com.evtania.app.support.commands.ReplaceBookmarkContentCmd;
import com.evtania.app.support.commands.RetrieveBookmarkContentCmd;
import com.evtania.app.support.commands.RetrieveBookmarksCmd;
import com.evtania.app.support.commands.WPSDocumentServiceCmdManager;
import com.evtania.app.support.commands.callback.OnBookmarkContentRetrieved;
import com.evtania.app.support.commands.callback.OnBookmarkContentSet;
import com.evtania.app.support.commands.callback.OnBookmarksRetrieved;
import com.evtania.app.support.commands.callback.OnGetPageNumber;
import com.evtania.app.support.commands.callback.OnProtectionModeChanged;
import com.evtania.app.utils.MD5Utils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Compatibility wrapper around the {@link DocumentsAgent}.
 * <p>
 *     This class provides the {@link DocumentsCompatAgent.LifecycleListener}
 *     to handle the doc-service bind state, the result of open doc, downloading doc and uploading doc.
 * </p>
 */
public class DocumentsCompatAgent implements
        DocumentsEvents.OnDocumentClosed,
        DocumentsEvents.OnDownloadDocumentEvents,
        DocumentsEvents.OnDocumentOpened,
        DocumentServiceBindEvents,
        DocumentsEvents.OnOpenDocumentFailed,
        DocumentsEvents.OnStartOpenDocument{
    /**
     * Log tag written when DocumentsCompatAgentPostWatcher receives a message that carries no data
     * Bundle.
     */
    public static final String TAG = "示例 移动编辑";

    /**
     * The single agent. Only getInstance assigns it, and nothing in this class resets it, so it
     * outlives stop(). The upload watcher and the executors returned by withParameters reach the
     * agent through this static field rather than through a captured reference.
     */
    private static DocumentsCompatAgent INSTANCE = null;

    /**
     * Held weakly so the long-lived singleton does not pin an Activity in memory. Every use calls
     * get() and passes the result on without a null check, so the Context given on the first
     * getInstance call must still be reachable when these run: initialize, initializeProperties,
     * getCode, openLocalImageDocument and stop.
     */
    private WeakReference<Context> context;
    /**
     * Shared command dispatcher, taken once in the constructor. Each document command looks up its
     * command object by class through filter and then runs it with positional parameters and an
     * optional callback.
     */
    private WPSDocumentServiceCmdManager serviceCmdManager;
    /**
     * Set by withParameters(WPSWordParametersCallback). The next Word create or open copies these
     * settings into its Params and then sets this field back to null, so the settings apply to one
     * document only.
     */
    private WPSWordParameters preparedWordParameters;
    /**
     * Set by withParameters(WPSExcelParametersCallback). Unlike the Word field, nothing here
     * clears it, so its identifier is applied to every later spreadsheet create or open until
     * another callback replaces it.
     */
    private WPSExcelParameters preparedExcelParameters;
    /**
     * Set by withParameters(WPSPresentationParametersCallback). It is never cleared, so its
     * identifier is applied to every later presentation create or open until another callback
     * replaces it.
     */
    private WPSPresentationParameters preparedPresentationParameters;
    /**
     * The only receiver of forwarded events. While it is null, every forwarder and the upload
     * watcher drop their event rather than queue it. Setting a new listener replaces the previous
     * one.
     */
    private LifecycleListener lifecycleListener;

    /**
     * Private, so only getInstance creates an agent. A null Context is rejected here because a
     * WeakReference to null would otherwise fail later, at the first get().
     */
    private DocumentsCompatAgent(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("无效的参数: Context = null");
        }
        this.context = new WeakReference<>(context);
        serviceCmdManager = WPSDocumentServiceCmdManager.getInstance();
    }

    /**
     * Passes 1 to all three upload broadcast setters (begin, failure, completion). Every open path
     * calls this after filling Params. The create paths do not call it, so new documents are
     * created without these flags being set by this class.
     */
    private void enableUploadBroadcast(Params params) {
        params.sendBroadcastOnUploadBegins(1);
        params.sendBroadcastOnUploadFailed(1);
        params.sendBroadcastOnUploadComplete(1);
    }

    /**
     * Reads the key "value" from the private PRODUCT_SERIAL preferences file. If the key has never
     * been written, it returns the literal "unsettled".
     */
    private String getCode() {
        SharedPreferences preferences = context.get().getSharedPreferences("PRODUCT_SERIAL",
                Context.MODE_PRIVATE);
        return preferences.getString("value", "unsettled");
    }

    /**
     * Lazy singleton: the Context is used only on the first call. Later calls return the existing
     * agent and ignore their argument. If the first call passes null, the constructor throws,
     * INSTANCE stays null, and the next call tries again.
     */
    public static DocumentsCompatAgent getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DocumentsCompatAgent(context);
        }
        return INSTANCE;
    }

    /**
     * Maps an edition to the Android package name that isWPSAppEnabled and isWPSAppInstalled look
     * up. Each of the three current constants has a case. A constant added without a case would
     * leave null, and both callers turn that into false.
     */
    private String getWPSPackageName(WPSAppEdition edition) {
        String packageName = null;
        switch (edition) {
            case PROFESSIONAL:
                packageName = "com.kingsoft.moffice_pro";
                break;
            case PERSONAL:
                packageName = "com.kingsoft.moffice_ent";
                break;
            case HUA_WEI_CUSTOM:
                packageName = "com.kingsoft.moffice_pro_hw";
                break;
        }
        return packageName;
    }

    /**
     * Normalises two keys in PRODUCT_SERIAL. A stored "code" of 9 or 10 leaves both keys as they
     * are. Any other value, including a missing key (read as 12), is rewritten to 12, and "long"
     * is set to a millisecond time five days before now. For example, a stored code of 3 becomes
     * 12 with the five-days-back mark, while a stored 10 changes nothing. initialize calls this
     * last, after registering its listeners.
     */
    private void initializeProperties() {
        SharedPreferences preferences = context.get().getSharedPreferences("PRODUCT_SERIAL",
                Context.MODE_PRIVATE);
        int prevDayCode = preferences.getInt("code", 12);
        if ((prevDayCode == 9)|| (prevDayCode == 10)) {
            // codes 9 and 10 are left unchanged
        } else {
            // Always overwritten below; the zero is only an initial value.
            long timeMark = 0;
            Date curDate = new Date();
            Calendar ca = Calendar.getInstance();
            ca.setTime(curDate);
            // Calendar.add on DATE carries across month and year boundaries. The mark is therefore
            // five calendar days earlier at the same local time, not simply 5 × 86,400,000 ms
            // earlier.
            ca.add(Calendar.DATE, -5);
            Date newDate = ca.getTime();
            timeMark = newDate.getTime();
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background. Readers of the same preferences file therefore see 12 and the new mark
            // immediately.
            preferences.edit().putInt("code", 12).putLong("long", timeMark).apply();
        }
    }

    /**
     * Copies only the unique identifier from the prepared spreadsheet settings. Callers run this
     * after setting their own id, so prepared settings replace that id even when their identifier
     * is null. With no prepared settings, params is left unchanged.
     */
    private void setupPreparedExcelParameters(Params params) {
        if (preparedExcelParameters != null) {
            params.setUniqueIdentifier(preparedExcelParameters.getUniqueIdentifier());
        }
    }

    /**
     * Copies only the unique identifier from the prepared presentation settings. Because callers
     * run this after setting their own id, prepared settings always replace it, even with a null
     * identifier. With no prepared settings, params is left unchanged.
     */
    private void setupPreparedPresentationParameters(Params params) {
        if (preparedPresentationParameters != null) {
            params.setUniqueIdentifier(preparedPresentationParameters.getUniqueIdentifier());
        }
    }

    /**
     * Copies the prepared Word settings into params, then clears them so they apply to one
     * document only. Callers set the title before calling this, because the identifier falls back
     * to the MD5 of params' title. That result replaces any id the caller set earlier: with
     * prepared settings that lack an identifier and a title "Plan", the id becomes md5("Plan")
     * whatever id was passed. Does nothing when no settings were prepared.
     */
    private void setupPreparedWPSWordProps(Params params) {
        if (preparedWordParameters != null) {
            // A null view from the prepared settings becomes "Normal", so the document mode is
            // never set to null on this path.
            params.setDocMode(preparedWordParameters.getOpenInView() != null ?
                    preparedWordParameters.getOpenInView() :
                    "Normal");
            params.setReviseUser(preparedWordParameters.getUsername());
            params.setEnterReviseMode(preparedWordParameters.isRevisionMode());
            params.setShowReviewPanel(preparedWordParameters.isShowReviewPanel());

            // Read once so the null check below can choose between the prepared identifier and a
            // hash of the title.
            String uniqueIdentifier = preparedWordParameters.getUniqueIdentifier();
            params.setAlertOnUploadFailed(preparedWordParameters.shouldAlertOnUploadFailed());
            params.setUniqueIdentifier(uniqueIdentifier == null ?
                    MD5Utils.md5(params.getDocumentTitle()): uniqueIdentifier);
            params.setInkColor(preparedWordParameters.getInkColor());
            params.setInkWidth(preparedWordParameters.getInkWidth());
            params.setUsePenMode(preparedWordParameters.isUsePenMode());
            params.setDeleteFileAfterUploadComplete(preparedWordParameters.isDeleteLocalFile());

            // The hidden and disabled menu lists are sent to the option service under the key
            // "Bundle" as soon as this method runs, with 4400 for the hidden list and 4401 for the
            // disabled one. This happens before the caller creates or opens the document. Each
            // list is sent only when it is non-null, and neither is stored in params.
            WPSMenuBarViewHiddenList hiddenList = preparedWordParameters.getMenuBarViewHiddenList();
            if (hiddenList != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("Bundle", hiddenList);
                DocumentsAgent.getBridge().sendToWPSOptionService(
                        4400,
                        bundle);
            }
            // Sent separately from the hidden list, so either list can be present without the
            // other.
            WPSMenuBarViewDisabledList disabledList = preparedWordParameters.getMenuBarViewDisabledList();
            if (disabledList != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("Bundle", disabledList);
                DocumentsAgent.getBridge().sendToWPSOptionService(
                        4401,
                        bundle);
            }
            // Reset this object by nil.
            preparedWordParameters = null;
        }
    }

    /**
     * Runs AcceptAllRevisionsCmd with no parameters and no callback. The caller gets no result and
     * cannot tell when it finished.
     */
    public void acceptAllRevisions() {
        serviceCmdManager.filter(AcceptAllRevisionsCmd.class).execute(null, null);
    }

    /**
     * Delegates straight to DocumentsAgent; this agent keeps no download state of its own to
     * clear.
     */
    public void cancelAllPendingDownload() {
        DocumentsAgent.cancelAllPendingDownload();
    }

    /**
     * 对当前文档做页数统计
     * 返回的结果在参数 {@link OnGetPageNumber}上
     *
     * @param callback 页数的返回参数
     */
    public void countPages(OnGetPageNumber callback) {
        // No parameters are needed. The count comes back through the callback, not as a return
        // value.
        serviceCmdManager.filter(CountPagesCmd.class).execute(null, callback);
    }

    /**
     * Creates a spreadsheet that uploads through the FTP configuration. The HTTP upload address is
     * forced to null and the office version is fixed to LATEST. Form fields go to DocumentsAgent
     * through a static call rather than into Params. Only prepared spreadsheet settings can supply
     * a unique identifier on this path.
     */
    public void createNewExcelDocument(String documentTitle,
                                       FTPUploadingConfig ftpUploadingConfig,
                                       CustomFields customFields) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.NEW);
        // Every Word, spreadsheet and presentation path in this class sets doc type 2, and every
        // PDF path sets 1. The DocumentsAgent method called at the end is what differs between
        // these document kinds.
        params.setDocType(2);
        params.setOfficeVersion(Params.OfficeVersion.LATEST);
        params.setDocumentUploadAddress(null);
        params.setFtpUploadingConfig(ftpUploadingConfig);
        params.setDocumentTitle(documentTitle);

        setupPreparedExcelParameters(params);

        // Called only after setup, so the prepared identifier is already in params. No upload
        // broadcasts are enabled, as on every create path.
        DocumentsAgent.createExcel(params);
    }

    /**
     * HTTP counterpart of the FTP create: the upload address is taken from the caller and no FTP
     * configuration is set. ExcelServiceExecutor.createNewExcelDocument lands here.
     */
    public void createNewExcelDocument(String documentTitle,
                                       String documentUploadAddress,
                                       CustomFields customFields) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.NEW);
        params.setDocType(2);
        params.setOfficeVersion(Params.OfficeVersion.LATEST);
        params.setDocumentUploadAddress(documentUploadAddress);
        params.setDocumentTitle(documentTitle);

        setupPreparedExcelParameters(params);

        DocumentsAgent.createExcel(params);
    }

    /**
     * Creates a presentation that uploads through the FTP configuration, with a null HTTP address
     * and version LATEST. The unique identifier can only come from prepared presentation settings.
     */
    public void createNewPowerPointDocument(String documentTitle,
                                            FTPUploadingConfig ftpUploadingConfig,
                                            CustomFields customFields) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.NEW);
        params.setDocType(2);
        params.setOfficeVersion(Params.OfficeVersion.LATEST);
        params.setDocumentUploadAddress(null);
        params.setFtpUploadingConfig(ftpUploadingConfig);
        params.setDocumentTitle(documentTitle);

        setupPreparedPresentationParameters(params);

        DocumentsAgent.createPresentation(params);

    }

    /**
     * HTTP counterpart for presentations;
     * PresentationServiceExecutor.createNewPresentationDocument lands here.
     */
    public void createNewPowerPointDocument(String documentTitle,
                                            String documentUploadAddress,
                                            CustomFields customFields) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.NEW);
        params.setDocType(2);
        params.setOfficeVersion(Params.OfficeVersion.LATEST);
        params.setDocumentUploadAddress(documentUploadAddress);
        params.setDocumentTitle(documentTitle);

        setupPreparedPresentationParameters(params);

        DocumentsAgent.createPresentation(params);
    }

    /**
     * Creates a Word document that uploads through the FTP configuration. Prepared Word settings
     * are consumed here, and their identifier or the title hash becomes the unique identifier.
     */
    public void createNewWordDocument(String documentTitle,
                                      FTPUploadingConfig ftpUploadingConfig,
                                      CustomFields customFields) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.NEW);
        params.setDocType(2);
        params.setOfficeVersion(Params.OfficeVersion.LATEST);
        params.setDocumentUploadAddress(null);
        params.setFtpUploadingConfig(ftpUploadingConfig);
        params.setDocumentTitle(documentTitle);

        // Must come after setDocumentTitle, because the identifier fallback hashes the title that
        // is already in params.
        setupPreparedWPSWordProps(params);

        DocumentsAgent.createWord(params);
    }

    /**
     * HTTP counterpart for Word documents. WordServiceExecutor.createNewWordDocument lands here,
     * and the prepared settings are consumed by this call.
     */
    public void createNewWordDocument(String documentTitle,
                                      String documentUploadAddress,
                                      CustomFields customFields) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.NEW);
        params.setDocType(2);
        params.setOfficeVersion(Params.OfficeVersion.LATEST);
        params.setDocumentUploadAddress(documentUploadAddress);
        params.setDocumentTitle(documentTitle);

        setupPreparedWPSWordProps(params);

        DocumentsAgent.createWord(params);
    }

    /**
     * Runs DenyAllRevisionsCmd with no parameters or callback, so nothing reports completion.
     */
    public void denyAllRevision() {
        serviceCmdManager.filter(DenyAllRevisionsCmd.class).execute(null, null);
    }

    /**
     * Kept for older callers; it behaves exactly like stop().
     */
    @Deprecated
    public void destroy() {
        stop();
    }

    /**
     * Fire-and-forget: no parameters and no callback.
     */
    public void enterRevisionMode() {
        serviceCmdManager.filter(EnterRevisionModeCmd.class).execute(null, null);
    }

    /**
     * Fire-and-forget counterpart of enterRevisionMode.
     */
    public void exitRevisionMode() {
        serviceCmdManager.filter(ExitRevisionModeCmd.class).execute(null, null);
    }

    /**
     * 拿到某个书签内容，该语句发出后，{@link OnBookmarkContentRetrieved}执行结果回调
     *
     * @param bookmarkName 书签名称
     * @param callback     书签内容返回回调对象
     */
    public void getBookmarkContent(String bookmarkName, OnBookmarkContentRetrieved callback) {
        // The bookmark name is the only positional parameter, and the content arrives later
        // through the callback.
        serviceCmdManager.filter(RetrieveBookmarkContentCmd.class)
                .execute(new CommandParameters(new Object[]{bookmarkName}), callback);
    }

    /**
     * 拿到书签列表，该语句发出后，{@link OnBookmarksRetrieved}执行结果回调
     *
     * @param callback 书签列表返回回调对象
     */
    public void getBookmarks(OnBookmarksRetrieved callback) {
        // No parameters; the list is delivered to the callback asynchronously, not returned.
        serviceCmdManager.filter(RetrieveBookmarksCmd.class).execute(null, callback);
    }

    /**
     * 获取当前页的序号。
     * 返回的结果在参数 {@link OnGetPageNumber}上
     *
     * @param callback 当前页的回调参数。
     */
    public void getCurrentPageIndex(OnGetPageNumber callback) {
        // The index comes back through the same callback type that countPages uses, so one
        // OnGetPageNumber implementation can serve both calls.
        serviceCmdManager.filter(GetPageIndexCmd.class).execute(null, callback);
    }

    /**
     * Passes an empty string as the application id to the three-argument overload.
     */
    public DocumentsCompatAgent initialize(Product name, String code) {
        return initialize(name, "", code);
    }

    /**
     * Connects DocumentsAgent with product, code and application id, then registers this agent for
     * all six event groups it implements, so events can reach lifecycleListener. A null code or
     * product throws before any connection is attempted; applicationId is passed on unchecked.
     * Returns this so that setLifecycleListener, withHttpHeaders or withParameters can be chained.
     */
    public DocumentsCompatAgent initialize(Product product, String applicationId, String code) {
        if ((code == null) || (product == null)) {
            throw new IllegalArgumentException("提供了无效的产品名或者产品的序列号!");
        }
        // context.get() must still return the Context given at construction, because its result is
        // passed on unchecked.
        DocumentsAgent.connect(context.get(), product, code, applicationId);
        DocumentsAgent.addOnDocumentClosedListener(this);
        DocumentsAgent.addOnDocumentOpenedListener(this);
        DocumentsAgent.addDocumentServiceBindEventsListener(this);
        DocumentsAgent.addOnDocumentOpenFailedListener(this);
        DocumentsAgent.addOnOpenDocumentListener(this);
        DocumentsAgent.addOnDownloadDocumentListener(this);

        // Runs after registration, so a preferences failure here happens once the agent is already
        // connected.
        initializeProperties();

        return this;
    }

    /**
     * Shortest form: it uses Product.OFFICE_ENT and, through the two-argument overload, an empty
     * application id.
     */
    public DocumentsCompatAgent initialize(String code) {
        return initialize(Product.OFFICE_ENT, code);
    }

    /**
     * 向一个word文档插入图片。
     *
     * @param imageName 被插入的图片文件名
     * @param imagePath 被插入的图片路径
     */
    public void insertPicture(String imageName, String imagePath) {
        // Two positional values, the file name first and the path second. No callback is passed,
        // so insertion gives no result back.
        serviceCmdManager.filter(InsertPictureCmd.class).execute(
                new CommandParameters(new Object[]{imageName, imagePath}), null);
    }

    /**
     * Scans every installed application (with metadata) and returns the enabled flag of the first
     * entry whose package name matches. It returns false when the edition maps to no package or
     * the package is absent. Unlike isWPSAppInstalled, this reports false for an app that is
     * installed but disabled.
     */
    public boolean isWPSAppEnabled(PackageManager packageManager, WPSAppEdition edition) {
        String packageName = getWPSPackageName(edition);
        if (packageName != null) {
            List<ApplicationInfo> list = packageManager.getInstalledApplications(
                    PackageManager.GET_META_DATA);
            for (ApplicationInfo info : list) {
                if (info.packageName.equals(packageName)) {
                    return info.enabled;
                }
            }
        }
        return false;
    }

    /**
     * Asks PackageManager for the package directly. NameNotFoundException means the package is
     * absent; it is caught so the method returns false instead of throwing. Enabled state is not
     * checked.
     */
    public boolean isWPSAppInstalled(PackageManager packageManager, WPSAppEdition edition) {
        String packageName = getWPSPackageName(edition);
        if (packageName != null) {
            try {
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return false;
    }


    /**
     * Forwards the bind event only when a listener is set; with none set, the event is dropped.
     */
    @Override
    public void onAttached(String mode) {
        if (lifecycleListener != null) {
            lifecycleListener.onDocServiceAttached(mode);
        }
    }

    /**
     * Public, but not part of any interface here, and nothing in this class calls it.
     */
    public void onConfigurationChanged() {

    }

    /**
     * Forwards the detach event under the listener's onDocServiceDetached name; dropped when no
     * listener is set.
     */
    @Override
    public void onDetached(String modeType) {
        if (lifecycleListener != null) {
            lifecycleListener.onDocServiceDetached(modeType);
        }
    }

    /**
     * Forwards to the two-argument overload only; the deprecated one-argument onDocumentClosed is
     * never called from here.
     */
    @Override
    public void onDocumentClosed(String documentTitle, boolean byUserInteraction) {
        if (lifecycleListener != null) {
            lifecycleListener.onDocumentClosed(documentTitle, byUserInteraction);
        }
    }

    @Override
    public void onDocumentOpened(int errorCode, Params.OfficeFileType fileType) {
        if (lifecycleListener != null) {
            lifecycleListener.onDocumentOpened(errorCode, fileType);
        }
    }

    /**
     * LifecycleListener extends the same download events interface, so the four download callbacks
     * keep their signatures end to end.
     */
    @Override
    public void onDownloadComplete(String documentLocalPath) {
        if (lifecycleListener != null) {
            lifecycleListener.onDownloadComplete(documentLocalPath);
        }
    }

    @Override
    public void onDownloadFailed(int errorCode, String message) {
        if (lifecycleListener != null) {
            lifecycleListener.onDownloadFailed(errorCode, message);
        }
    }

    @Override
    public void onDownloadProgress(long downloadedSize, long totalBytes, int percent, String savePath) {
        if (lifecycleListener != null) {
            lifecycleListener.onDownloadProgress(downloadedSize, totalBytes, percent, savePath);
        }
    }

    @Override
    public void onDownloadStart(String documentRemotePath) {
        if (lifecycleListener != null) {
            lifecycleListener.onDownloadStart(documentRemotePath);
        }
    }

    /**
     * The DocumentsEvents name differs from the listener's; the failure is delivered as
     * onDocumentOpenFailed with the same Exception.
     */
    @Override
    public void onOpenDocumentFailed(Exception reason) {
        if (lifecycleListener != null) {
            lifecycleListener.onDocumentOpenFailed(reason);
        }
    }

    /**
     * The isReadOnly flag is passed unchanged as the listener's second argument, which
     * LifecycleListener names isLocalFilePicked.
     */
    @Override
    public void onStartOpenDocument(String documentTitle, boolean isReadOnly) {
        if (lifecycleListener != null) {
            lifecycleListener.onStartOpenDocument(documentTitle, isReadOnly);
        }
    }

    /**
     * Opens a local spreadsheet that uploads through FTP, forcing the HTTP address to null. The
     * caller's id is set first but is replaced by the prepared identifier whenever spreadsheet
     * settings were prepared. Upload broadcasts are switched on before the edit call.
     */
    public void openLocalExcelDocument(String documentTitle,
                                       String documentLocalAddress,
                                       FTPUploadingConfig ftpUploadingConfig,
                                       CustomFields customFields,
                                       Params.OfficeVersion officeVersion,
                                       String id) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.LOCAL);
        params.setDocType(2);
        params.setDocumentLocalAddress(documentLocalAddress);
        params.setDocumentUploadAddress(null);
        params.setFtpUploadingConfig(ftpUploadingConfig);
        params.setOfficeVersion(officeVersion);
        params.setDocumentTitle(documentTitle);
        params.setUniqueIdentifier(id);

        // Setup must follow setUniqueIdentifier(id) for prepared settings to take priority over
        // the caller's id.
        setupPreparedExcelParameters(params);
        enableUploadBroadcast(params);

        DocumentsAgent.editExcel(params);
    }

    /**
     * Uses md5(documentTitle) as the id, so the same title gives the same id on every call.
     * ExcelServiceExecutor's five-argument local open lands here.
     */
    public void openLocalExcelDocument(String documentTitle,
                                       String documentLocalAddress,
                                       String documentUploadAddress,
                                       CustomFields customFields,
                                       Params.OfficeVersion officeVersion) {
        openLocalExcelDocument(
                documentTitle,
                documentLocalAddress,
                documentUploadAddress,
                customFields,
                officeVersion,
                MD5Utils.md5(documentTitle));
    }

    /**
     * HTTP variant of the local spreadsheet open: the upload address comes from the caller and no
     * FTP configuration is set. Same identifier rule and upload broadcasts as the FTP variant.
     */
    public void openLocalExcelDocument(String documentTitle,
                                       String documentLocalAddress,
                                       String documentUploadAddress,
                                       CustomFields customFields,
                                       Params.OfficeVersion officeVersion,
                                       String id) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.LOCAL);
        params.setDocType(2);
        params.setDocumentLocalAddress(documentLocalAddress);
        params.setDocumentUploadAddress(documentUploadAddress);
        params.setOfficeVersion(officeVersion);
        params.setDocumentTitle(documentTitle);
        params.setUniqueIdentifier(id);

        setupPreparedExcelParameters(params);
        enableUploadBroadcast(params);

        DocumentsAgent.editExcel(params);
    }

    /**
     * Passes caller-built Params straight through. Unlike the other open paths, it sets no form
     * fields and no upload broadcasts.
     */
    public void openLocalImageDocument(Params params, Params.ImageFileType fileType) {
        DocumentsAgent.openImageFile(params, fileType);
    }

    /**
     * Shows the image in this app's own ImagePreviewActivity, passing only the local path under
     * the extra "OpenFile". The title and image type are not used. context.get() is called twice,
     * to build the Intent and to start it.
     */
    public void openLocalImageDocument(String documentTitle, String documentLocalAddress,
                                       Params.ImageFileType imageType) {
        Intent launchIntent = new Intent(context.get(), ImagePreviewActivity.class);
        launchIntent.putExtra("OpenFile", documentLocalAddress);
        context.get().startActivity(launchIntent);
    }

    public void openLocalPDFDocument(String documentTitle, String documentLocalAddress,
                                     PDFSettings settings) {
        // The (String) null cast picks the overload that takes an upload address. Without it, both
        // five-argument overloads would match null and the call would not compile. The result: no
        // custom fields and no upload address.
        openLocalPDFDocument(documentTitle, documentLocalAddress, settings, null, (String) null);
    }

    /**
     * PDF open with FTP upload, using doc type 1. Unlike the office paths, no office version and
     * no unique identifier are set, and the PDF settings travel as a separate argument to
     * editPDFDocument.
     */
    public void openLocalPDFDocument(String documentTitle,
                                     String documentLocalAddress,
                                     PDFSettings pdfSettings,
                                     CustomFields customFields,
                                     FTPUploadingConfig ftpUploadingConfig) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.LOCAL);
        params.setDocType(1);
        params.setDocumentLocalAddress(documentLocalAddress);
        params.setDocumentUploadAddress(null);
        params.setDocumentTitle(documentTitle);
        params.setFtpUploadingConfig(ftpUploadingConfig);

        enableUploadBroadcast(params);

        DocumentsAgent.editPDFDocument(params, pdfSettings);
    }

    /**
     * HTTP variant of the local PDF open: the upload address comes from the caller and no FTP
     * configuration is set.
     */
    public void openLocalPDFDocument(String documentTitle,
                                     String documentLocalAddress,
                                     PDFSettings pdfSettings,
                                     CustomFields customFields,
                                     String documentUploadAddress) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.LOCAL);
        params.setDocType(1);
        params.setDocumentLocalAddress(documentLocalAddress);
        params.setDocumentUploadAddress(documentUploadAddress);
        params.setDocumentTitle(documentTitle);

        enableUploadBroadcast(params);

        DocumentsAgent.editPDFDocument(params, pdfSettings);
    }

    /**
     * Supplies a fixed PDFSettings (21, 61, 81, 7.5f). The four-argument openServerPDFDocument
     * repeats the same values, so changing the defaults means editing both places.
     */
    public void openLocalPDFDocument(String documentTitle,
                                     String documentLocalAddress,
                                     CustomFields customFields,
                                     String documentUploadAddress) {
        openLocalPDFDocument(documentTitle, documentLocalAddress,
                new PDFSettings(
                        21,
                        61,
                        81,
                        7.5f
                ), customFields, documentUploadAddress);
    }

    /**
     * Opens a local presentation that uploads through FTP. The caller's id is replaced whenever
     * presentation settings were prepared.
     */
    public void openLocalPowerPointDocument(String documentTitle,
                                            String documentLocalAddress,
                                            FTPUploadingConfig ftpUploadingConfig,
                                            CustomFields customFields,
                                            Params.OfficeVersion officeVersion,
                                            String id) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.LOCAL);
        params.setDocType(2);
        params.setDocumentLocalAddress(documentLocalAddress);
        params.setDocumentUploadAddress(null);
        params.setFtpUploadingConfig(ftpUploadingConfig);
        params.setOfficeVersion(officeVersion);
        params.setDocumentTitle(documentTitle);
        params.setUniqueIdentifier(id);

        setupPreparedPresentationParameters(params);
        enableUploadBroadcast(params);

        DocumentsAgent.editPresentation(params);
    }

    /**
     * Uses md5(documentTitle) as the id. PresentationServiceExecutor's local opens land here, with
     * null address and fields in the short form.
     */
    public void openLocalPowerPointDocument(String documentTitle,
                                            String documentLocalAddress,
                                            String documentUploadAddress,
                                            CustomFields customFields,
                                            Params.OfficeVersion officeVersion) {
        openLocalPowerPointDocument(
                documentTitle,
                documentLocalAddress,
                documentUploadAddress,
                customFields,
                officeVersion,
                MD5Utils.md5(documentTitle));
    }

    /**
     * HTTP variant of the local presentation open, with the same identifier rule and upload
     * broadcasts.
     */
    public void openLocalPowerPointDocument(String documentTitle,
                                            String documentLocalAddress,
                                            String documentUploadAddress,
                                            CustomFields customFields,
                                            Params.OfficeVersion officeVersion,
                                            String id) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.LOCAL);
        params.setDocType(2);
        params.setDocumentLocalAddress(documentLocalAddress);
        params.setDocumentUploadAddress(documentUploadAddress);
        params.setOfficeVersion(officeVersion);
        params.setDocumentTitle(documentTitle);
        params.setUniqueIdentifier(id);

        setupPreparedPresentationParameters(params);
        enableUploadBroadcast(params);

        DocumentsAgent.editPresentation(params);
    }

    /**
     * Derives the id from md5(documentTitle) and uses the FTP variant below.
     */
    public void openLocalWordDocument(String documentTitle,
                                      String documentLocalAddress,
                                      FTPUploadingConfig ftpUploadingConfig,
                                      Params.OfficeVersion officeVersion) {
        openLocalWordDocument(
                documentTitle,
                documentLocalAddress,
                ftpUploadingConfig,
                officeVersion,
                MD5Utils.md5(documentTitle));
    }

    /**
     * Unlike the HTTP variants, this takes no form fields and clears them by passing null.
     * Prepared Word settings are consumed, and their identifier or the title hash replaces id.
     */
    public void openLocalWordDocument(String documentTitle,
                                      String documentLocalAddress,
                                      FTPUploadingConfig ftpUploadingConfig,
                                      Params.OfficeVersion officeVersion,
                                      String id) {
        DocumentsAgent.setFormFields(null);

        Params params = new Params(Params.SourceType.LOCAL);
        params.setDocType(2);
        params.setDocumentLocalAddress(documentLocalAddress);
        params.setDocumentUploadAddress(null);
        params.setFtpUploadingConfig(ftpUploadingConfig);
        params.setOfficeVersion(officeVersion);
        params.setDocumentTitle(documentTitle);
        params.setUniqueIdentifier(id);

        setupPreparedWPSWordProps(params);
        enableUploadBroadcast(params);

        DocumentsAgent.editWord(params);
    }

    /**
     * Resolves to the six-argument HTTP overload with a null upload address, null custom fields
     * and md5(documentTitle) as the id.
     */
    public void openLocalWordDocument(String documentTitle,
                                      String documentLocalAddress,
                                      Params.OfficeVersion officeVersion) {
        openLocalWordDocument(documentTitle, documentLocalAddress, null, null, officeVersion,
                MD5Utils.md5(documentTitle));
    }

    /**
     * Adds md5(documentTitle) as the id and delegates to the six-argument HTTP variant.
     */
    public void openLocalWordDocument(String documentTitle,
                                      String documentLocalAddress,
                                      String documentUploadAddress,
                                      CustomFields customFields,
                                      Params.OfficeVersion officeVersion) {
        openLocalWordDocument(
                documentTitle,
                documentLocalAddress,
                documentUploadAddress,
                customFields,
                officeVersion,
                MD5Utils.md5(documentTitle));
    }

    /**
     * Full local Word open over HTTP. The caller's id survives only when no Word settings were
     * prepared. Otherwise the prepared identifier or the title hash wins, and the prepared
     * settings are cleared by this call.
     */
    public void openLocalWordDocument(String documentTitle,
                                      String documentLocalAddress,
                                      String documentUploadAddress,
                                      CustomFields customFields,
                                      Params.OfficeVersion officeVersion,
                                      String id) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.LOCAL);
        params.setDocType(2);
        params.setDocumentLocalAddress(documentLocalAddress);
        params.setDocumentUploadAddress(documentUploadAddress);
        params.setOfficeVersion(officeVersion);
        params.setDocumentTitle(documentTitle);
        params.setUniqueIdentifier(id);

        setupPreparedWPSWordProps(params);
        enableUploadBroadcast(params);

        DocumentsAgent.editWord(params);
    }

    /**
     * 打开一个XPS Doc
     *
     * @param settings        XPS  Doc设置
     */
    public void openLocalXPSDocument(Params settings) {
        // The title comes from the same Params, so the caller must set it before calling.
        DocumentsAgent.openXPSFile(settings, settings.getDocumentTitle());
    }

    /**
     * 打开本地的XPS文件
     *
     * @param documentTitle         文档标题
     * @param documentRemoteAddress 文件本地存储路径
     */
    @Deprecated
    public void openLocalXPSDocument(String documentTitle, String documentRemoteAddress) {
        // Marks the file type as "xps" and stores the given path with setDocumentRemoteAddress,
        // even though the source type is LOCAL. No doc type or upload settings are set.
        Params params = new Params(Params.SourceType.LOCAL);
        params.setFileType("xps");
        params.setDocumentRemoteAddress(documentRemoteAddress);
        params.setDocumentTitle(documentTitle);

        DocumentsAgent.openXPSFile(params, documentTitle);
    }

    /**
     * Opens a server spreadsheet with FTP upload. The remote address is set instead of a local
     * one, and the identifier rules match the local open.
     */
    public void openServerExcelDocument(String documentTitle,
                                        String documentRemoteAddress,
                                        FTPUploadingConfig ftpUploadingConfig,
                                        CustomFields customFields,
                                        Params.OfficeVersion officeVersion,
                                        String id) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.REMOTE);
        params.setDocType(2);
        params.setDocumentRemoteAddress(documentRemoteAddress);
        params.setDocumentUploadAddress(null);
        params.setFtpUploadingConfig(ftpUploadingConfig);
        params.setOfficeVersion(officeVersion);
        params.setDocumentTitle(documentTitle);
        params.setUniqueIdentifier(id);

        setupPreparedExcelParameters(params);
        enableUploadBroadcast(params);

        DocumentsAgent.editExcel(params);
    }

    /**
     * Adds md5(documentTitle) as the id. ExcelServiceExecutor.openServerExcelDocument lands here.
     */
    public void openServerExcelDocument(String documentTitle,
                                        String documentRemoteAddress,
                                        String documentUploadAddress,
                                        CustomFields customFields,
                                        Params.OfficeVersion officeVersion) {
        openServerExcelDocument(
                documentTitle,
                documentRemoteAddress,
                documentUploadAddress,
                customFields,
                officeVersion,
                MD5Utils.md5(documentTitle));
    }

    /**
     * HTTP variant of the server spreadsheet open, with the same identifier rule and upload
     * broadcasts.
     */
    public void openServerExcelDocument(String documentTitle,
                                        String documentRemoteAddress,
                                        String documentUploadAddress,
                                        CustomFields customFields,
                                        Params.OfficeVersion officeVersion,
                                        String id) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.REMOTE);
        params.setDocType(2);
        params.setDocumentRemoteAddress(documentRemoteAddress);
        params.setDocumentUploadAddress(documentUploadAddress);
        params.setOfficeVersion(officeVersion);
        params.setDocumentTitle(documentTitle);
        params.setUniqueIdentifier(id);

        setupPreparedExcelParameters(params);
        enableUploadBroadcast(params);

        DocumentsAgent.editExcel(params);
    }

    /**
     * Hands title, URL and type straight to DocumentsAgent; no Params are built here.
     */
    public void openServerImageDocument(String imageTitle, String imageUrl,
                                        Params.ImageFileType imageType) {
        DocumentsAgent.openImageFile(imageTitle, imageUrl, imageType);
    }

    /**
     * The caller builds params. This method only adds form fields and turns on the upload
     * broadcasts, which changes the caller's Params object in place.
     */
    public void openServerPDFDocument(Params params,
                                      PDFSettings settings,
                                      CustomFields customFields) {
        DocumentsAgent.setFormFields(customFields);

        enableUploadBroadcast(params);

        DocumentsAgent.editPDFDocument(params, settings);
    }

    /**
     * Server PDF open with FTP upload and doc type 1. Like the local PDF paths, it sets no office
     * version and no unique identifier.
     */
    public void openServerPDFDocument(String documentTitle,
                                      String documentRemoteAddress,
                                      FTPUploadingConfig ftpUploadingConfig,
                                      PDFSettings settings,
                                      CustomFields customFields) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.REMOTE);
        params.setDocType(1);
        params.setDocumentRemoteAddress(documentRemoteAddress);
        params.setDocumentUploadAddress(null);
        params.setFtpUploadingConfig(ftpUploadingConfig);
        params.setDocumentTitle(documentTitle);

        enableUploadBroadcast(params);

        DocumentsAgent.editPDFDocument(params, settings);
    }

    /**
     * HTTP variant of the server PDF open.
     */
    public void openServerPDFDocument(String documentTitle,
                                      String documentRemoteAddress,
                                      String documentUploadAddress,
                                      PDFSettings settings,
                                      CustomFields customFields) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.REMOTE);
        params.setDocType(1);
        params.setDocumentRemoteAddress(documentRemoteAddress);
        params.setDocumentUploadAddress(documentUploadAddress);
        params.setDocumentTitle(documentTitle);

        enableUploadBroadcast(params);

        DocumentsAgent.editPDFDocument(params, settings);
    }

    /**
     * Fills in the same fixed PDFSettings as the four-argument local PDF open.
     */
    public void openServerPDFDocument(String documentTitle,
                                      String documentRemoteAddress,
                                      String documentUploadAddress,
                                      CustomFields customFields) {
        openServerPDFDocument(
                documentTitle, documentRemoteAddress,
                documentUploadAddress,
                new PDFSettings(
                        21,
                        61,
                        81,
                        7.5f),
                customFields
        );
    }

    /**
     * Server presentation open with FTP upload. A prepared presentation identifier replaces the
     * caller's id.
     */
    public void openServerPowerPointDocument(String documentTitle,
                                             String documentRemoteAddress,
                                             FTPUploadingConfig ftpUploadingConfig,
                                             CustomFields customFields,
                                             Params.OfficeVersion officeVersion,
                                             String id) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.REMOTE);
        params.setDocType(2);
        params.setDocumentRemoteAddress(documentRemoteAddress);
        params.setDocumentUploadAddress(null);
        params.setFtpUploadingConfig(ftpUploadingConfig);
        params.setOfficeVersion(officeVersion);
        params.setDocumentTitle(documentTitle);
        params.setUniqueIdentifier(id);

        setupPreparedPresentationParameters(params);
        enableUploadBroadcast(params);

        DocumentsAgent.editPresentation(params);
    }

    /**
     * Adds md5(documentTitle) as the id.
     * PresentationServiceExecutor.openServerPresentationDocument lands here.
     */
    public void openServerPowerPointDocument(String documentTitle,
                                             String documentRemoteAddress,
                                             String documentUploadAddress,
                                             CustomFields customFields,
                                             Params.OfficeVersion officeVersion) {
        openServerPowerPointDocument(
                documentTitle,
                documentRemoteAddress,
                documentUploadAddress,
                customFields,
                officeVersion,
                MD5Utils.md5(documentTitle));
    }

    /**
     * HTTP variant of the server presentation open.
     */
    public void openServerPowerPointDocument(String documentTitle,
                                             String documentRemoteAddress,
                                             String documentUploadAddress,
                                             CustomFields customFields,
                                             Params.OfficeVersion officeVersion,
                                             String id) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.REMOTE);
        params.setDocType(2);
        params.setDocumentRemoteAddress(documentRemoteAddress);
        params.setDocumentUploadAddress(documentUploadAddress);
        params.setOfficeVersion(officeVersion);
        params.setDocumentTitle(documentTitle);
        params.setUniqueIdentifier(id);

        setupPreparedPresentationParameters(params);
        enableUploadBroadcast(params);

        DocumentsAgent.editPresentation(params);
    }

    /**
     * Derives the id from md5(documentTitle) and uses the FTP server variant.
     */
    public void openServerWordDocument(String documentTitle,
                                       String documentRemoteAddress,
                                       FTPUploadingConfig ftpUploadingConfig,
                                       Params.OfficeVersion officeVersion) {
        openServerWordDocument(
                documentTitle,
                documentRemoteAddress,
                ftpUploadingConfig,
                officeVersion,
                MD5Utils.md5(documentTitle));
    }

    /**
     * Like the local FTP Word open, it clears form fields with null and consumes prepared Word
     * settings.
     */
    public void openServerWordDocument(String documentTitle,
                                       String documentRemoteAddress,
                                       FTPUploadingConfig ftpUploadingConfig,
                                       Params.OfficeVersion officeVersion,
                                       String id) {
        DocumentsAgent.setFormFields(null);

        Params params = new Params(Params.SourceType.REMOTE);
        params.setDocType(2);
        params.setDocumentRemoteAddress(documentRemoteAddress);
        params.setDocumentUploadAddress(null);
        params.setFtpUploadingConfig(ftpUploadingConfig);
        params.setOfficeVersion(officeVersion);
        params.setDocumentTitle(documentTitle);
        params.setUniqueIdentifier(id);

        setupPreparedWPSWordProps(params);
        enableUploadBroadcast(params);

        DocumentsAgent.editWord(params);
    }

    /**
     * Adds md5(documentTitle) as the id and delegates to the six-argument server variant.
     */
    public void openServerWordDocument(String documentTitle,
                                       String documentRemoteAddress,
                                       String documentUploadAddress,
                                       CustomFields customFields,
                                       Params.OfficeVersion officeVersion) {
        openServerWordDocument(
                documentTitle,
                documentRemoteAddress,
                documentUploadAddress,
                customFields,
                officeVersion,
                MD5Utils.md5(documentTitle));
    }

    /**
     * Full server Word open over HTTP. Prepared Word settings, if any, override the id and are
     * cleared.
     */
    public void openServerWordDocument(String documentTitle,
                                       String documentRemoteAddress,
                                       String documentUploadAddress,
                                       CustomFields customFields,
                                       Params.OfficeVersion officeVersion,
                                       String id) {
        DocumentsAgent.setFormFields(customFields);

        Params params = new Params(Params.SourceType.REMOTE);
        params.setDocType(2);
        params.setDocumentRemoteAddress(documentRemoteAddress);
        params.setDocumentUploadAddress(documentUploadAddress);
        params.setOfficeVersion(officeVersion);
        params.setDocumentTitle(documentTitle);
        params.setUniqueIdentifier(id);

        setupPreparedWPSWordProps(params);
        enableUploadBroadcast(params);

        DocumentsAgent.editWord(params);
    }

    /**
     * Passes the remote address and title straight to DocumentsAgent; no Params, form fields or
     * upload settings are set.
     */
    public void openServerXPSDocument(String documentTitle,
                                      String documentRemoteAddress) {
        DocumentsAgent.openXPSFile(documentRemoteAddress, documentTitle);
    }

    /**
     * Sends three positional values: the flag "WPS_PROTECTION_ON", the int value of type, and the
     * given value. type must be non-null because its field is read directly. The outcome comes
     * back through the callback.
     */
    public void protectDocument(String value, DocumentProtectionType type,
                                OnProtectionModeChanged callback) {
        CommandParameters parameters = new CommandParameters(new Object[]{"WPS_PROTECTION_ON",
                type.value,
                value});
        serviceCmdManager.filter(ProtectDocumentCmd.class).execute(parameters, callback);
    }

    /**
     * Reconnects through DocumentsAgent.doConnect, which takes no product or code, and then
     * repeats the six listener registrations from initialize. It does not rerun
     * initializeProperties.
     */
    public void resume() {
        DocumentsAgent.doConnect();
        DocumentsAgent.addOnDocumentClosedListener(this);
        DocumentsAgent.addOnDocumentOpenedListener(this);
        DocumentsAgent.addDocumentServiceBindEventsListener(this);
        DocumentsAgent.addOnDocumentOpenFailedListener(this);
        DocumentsAgent.addOnOpenDocumentListener(this);
        DocumentsAgent.addOnDownloadDocumentListener(this);
    }

    /**
     * 设置书签的内容到一个book mark 上。该语句发出后，{@link OnBookmarkContentSet}执行结果回调
     *
     * @param bookmarkName 书签名称
     * @param newContent   内容字符串
     * @param callback     结果回调对象
     */
    public void setBookmarkContent(String bookmarkName, String newContent,
                                   OnBookmarkContentSet callback) {
        // Two positional values, the bookmark name and then its new content. The result is
        // reported through the callback.
        serviceCmdManager.filter(ReplaceBookmarkContentCmd.class).execute(
                new CommandParameters(new Object[]{bookmarkName, newContent}),
                callback);
    }

    /**
     * Replaces any earlier listener; passing null stops all forwarding. Returns this for chaining.
     */
    public DocumentsCompatAgent setLifecycleListener(LifecycleListener listener) {
        this.lifecycleListener = listener;
        return this;
    }

    /**
     * Hands the current Context to DocumentsAgent.destroy. INSTANCE and lifecycleListener stay
     * set, so the same agent is reused by a later getInstance.
     */
    public void stop() {
        DocumentsAgent.destroy(context.get());
    }

    /**
     * Turns protection off using the same ProtectDocumentCmd as protectDocument, so both report
     * through OnProtectionModeChanged.
     */
    public void unprotectDocument(String value, OnProtectionModeChanged callback) {
        // Uses the same three-element layout as protectDocument, with the OFF flag. The second
        // element is the int value of DocumentProtectionType.NONE, as ProtectDocumentCmd reads it.
        CommandParameters parameters = new CommandParameters(new Object[]{"WPS_PROTECTION_OFF",
                DocumentProtectionType.NONE.value,
                value});
        serviceCmdManager.filter(ProtectDocumentCmd.class).execute(parameters,
                callback);
    }

    /**
     * Headers are handed to DocumentsAgent through a static call, not stored per document. Returns
     * this for chaining.
     */
    public DocumentsCompatAgent withHttpHeaders(CustomFields headers) {
        DocumentsAgent.setHTTPHeaders(headers);
        return this;
    }

    /**
     * Calls prepare() immediately and stores the result; it is not deferred until a document
     * opens. The executor forwards to INSTANCE, which is this agent because the private
     * constructor is only reached from getInstance. The stored identifier also affects spreadsheet
     * calls made directly on the agent.
     */
    public DocumentsCompatAgent.ExcelServiceExecutor withParameters(WPSExcelParametersCallback callback) {
        preparedExcelParameters = callback.prepare();
        return new ExcelServiceExecutor() {
            @Override
            public void createNewExcelDocument(String documentTitle,
                                               String documentUploadAddress,
                                               CustomFields customFields) {
                INSTANCE.createNewExcelDocument(documentTitle, documentUploadAddress, customFields);
            }

            @Override
            public void openLocalExcelDocument(String title, String localPath,
                                               Params.OfficeVersion version) {
                // Resolves to the five-argument HTTP overload with null upload address and custom
                // fields, so the id becomes md5(title) unless settings were prepared.
                INSTANCE.openLocalExcelDocument(title, localPath, null, null, version);
            }

            @Override
            public void openLocalExcelDocument(String documentTitle,
                                               String documentLocalAddress,
                                               String documentUploadAddress,
                                               CustomFields customFields,
                                               Params.OfficeVersion officeVersion) {
                INSTANCE.openLocalExcelDocument(
                        documentTitle,
                        documentLocalAddress, documentUploadAddress,
                        customFields, officeVersion
                );
            }

            @Override
            public void openServerExcelDocument(String documentTitle,
                                                String documentRemoteAddress,
                                                String documentUploadAddress,
                                                CustomFields customFields,
                                                Params.OfficeVersion officeVersion) {
                INSTANCE.openServerExcelDocument(documentTitle, documentRemoteAddress,
                        documentUploadAddress,
                        customFields, officeVersion);
            }
        };
    }

    /**
     * Same pattern for presentations: prepare() runs now, and the stored identifier stays in use
     * for every later presentation call.
     */
    public DocumentsCompatAgent.PresentationServiceExecutor withParameters(WPSPresentationParametersCallback callback) {
        preparedPresentationParameters = callback.prepare();
        return new PresentationServiceExecutor() {
            @Override
            public void createNewPresentationDocument(String documentTitle,
                                                      String documentUploadAddress,
                                                      CustomFields customFields) {
                // The executor's presentation names map onto the agent's PowerPoint methods.
                INSTANCE.createNewPowerPointDocument(documentTitle, documentUploadAddress, customFields);
            }

            @Override
            public void openLocalPresentationDocument(String title, String localPath, Params.OfficeVersion version) {
                INSTANCE.openLocalPowerPointDocument(title, localPath, null, null, version);
            }

            @Override
            public void openLocalPresentationDocument(String title, String localPath, String uploadAddress,
                                                      CustomFields customFields, Params.OfficeVersion officeVersion) {
                INSTANCE.openLocalPowerPointDocument(title, localPath, uploadAddress, customFields, officeVersion);
            }

            @Override
            public void openServerPresentationDocument(String title, String server, String uploadAddress,
                                                       CustomFields customFields, Params.OfficeVersion officeVersion) {
                INSTANCE.openServerPowerPointDocument(title, server, uploadAddress, customFields, officeVersion);
            }
        };
    }

    /**
     * prepare() runs now, but the settings are consumed by the first Word create or open that
     * follows, by any path. When two executor methods are called, only the first receives the
     * settings.
     */
    public DocumentsCompatAgent.WordServiceExecutor withParameters(WPSWordParametersCallback callback) {
        preparedWordParameters = callback.prepare();
        return new WordServiceExecutor() {
            @Override
            public void createNewWordDocument(String documentTitle,
                                              String documentUploadAddress,
                                              CustomFields customFields) {
                INSTANCE.createNewWordDocument(documentTitle, documentUploadAddress, customFields);
            }

            @Override
            public void openLocalWordDocument(String title, String localPath,
                                              FTPUploadingConfig ftpUploadingConfig,
                                              Params.OfficeVersion officeVersion,
                                              String uuid) {
                INSTANCE.openLocalWordDocument(title, localPath, ftpUploadingConfig, officeVersion,
                        uuid);
            }

            @Override
            public void openLocalWordDocument(String title, String localPath,
                                              Params.OfficeVersion version) {
                // Reaches the three-argument overload, which passes null upload address and fields
                // to the six-argument variant.
                INSTANCE.openLocalWordDocument(title, localPath, version);
            }

            @Override
            public void openLocalWordDocument(String documentTitle,
                                              String documentLocalAddress,
                                              String documentUploadAddress,
                                              CustomFields customFields,
                                              Params.OfficeVersion officeVersion) {
                INSTANCE.openLocalWordDocument(documentTitle, documentLocalAddress, documentUploadAddress,
                        customFields, officeVersion);
            }

            @Override
            public void openLocalWordDocument(String title, String localPath,
                                              String uploadAddress, CustomFields customFields,
                                              Params.OfficeVersion officeVersion, String uuid) {
                INSTANCE.openLocalWordDocument(title, localPath, uploadAddress, customFields,
                        officeVersion,
                        uuid);
            }

            @Override
            public void openServerWordDocument(String title, String server,
                                               FTPUploadingConfig ftpUploadingConfig,
                                               Params.OfficeVersion officeVersion, String uuid) {
                // Goes to the FTP server variant, which clears form fields with null.
                INSTANCE.openServerWordDocument(title, server, ftpUploadingConfig, officeVersion,
                        uuid);
            }

            @Override
            public void openServerWordDocument(String documentTitle,
                                               String documentRemoteAddress,
                                               String documentUploadAddress,
                                               CustomFields customFields,
                                               Params.OfficeVersion officeVersion) {
                INSTANCE.openServerWordDocument(documentTitle, documentRemoteAddress, documentUploadAddress,
                        customFields, officeVersion);
            }

            @Override
            public void openServerWordDocument(String title, String server,
                                               String uploadAddress,
                                               CustomFields customFields,
                                               Params.OfficeVersion officeVersion, String uuid) {
                INSTANCE.openServerWordDocument(title, server, uploadAddress, customFields,
                        officeVersion, uuid);
            }
        };
    }

    /**
     * Spreadsheet operations offered after withParameters; each one forwards to the matching agent
     * method.
     */
    public interface ExcelServiceExecutor {
        void createNewExcelDocument(String documentTitle,
                                    String documentUploadAddress,
                                    CustomFields customFields);

        void openLocalExcelDocument(String title, String localPath, Params.OfficeVersion officeVersion);

        void openLocalExcelDocument(String documentTitle,
                                    String documentLocalAddress,
                                    String documentUploadAddress,
                                    CustomFields customFields,
                                    Params.OfficeVersion officeVersion);

        void openServerExcelDocument(String documentTitle,
                                     String documentRemoteAddress,
                                     String documentUploadAddress,
                                     CustomFields customFields,
                                     Params.OfficeVersion officeVersion);
    }


    /**
     * Receives everything this agent forwards. Extending the download events interface lets the
     * four download callbacks pass through unchanged. Upload callbacks come only from
     * DocumentsCompatAgentPostWatcher.
     */
    public interface LifecycleListener extends DocumentsEvents.OnDownloadDocumentEvents {

        /**
         * Called when a document service is attached.
         *
         * @param serviceName the service name
         */
        void onDocServiceAttached(String serviceName);

        /**
         * Called when a document service is detached.
         *
         * @param serviceName the service name
         */
        void onDocServiceDetached(String serviceName);

        /**
         * Called when the WPS office document is closed.
         * {@link #onDocumentClosed(String, boolean)}
         * @param documentTitle
         *      the document title, not the file name.
         */
        @Deprecated
        void onDocumentClosed(String documentTitle);

        /**
         * Called when the WPS office document is closed.
         * @param documentTitle the document title
         * @param byUserInteraction whether the document was closed by the user
         */
        void onDocumentClosed(String documentTitle, boolean byUserInteraction);

        /**
         * Called when the given document open failed.
         *
         * @param reason
         */
        void onDocumentOpenFailed(Exception reason);

        /**
         * Called when the given doc opened.
         * @param errorCode
         *      the open err value
         * @param fileType
         */
        public void onDocumentOpened(int errorCode, Params.OfficeFileType fileType);

        /**
         * Nothing in this class calls it; it is still declared, so implementers must provide it.
         */
        @Deprecated
        void onPDFServiceAttached();

        /**
         * Called when requested to open a new document by its title.
         *
         * @param documentTitle     the document title
         * @param isLocalFilePicked
         */
        void onStartOpenDocument(String documentTitle, boolean isLocalFilePicked);

        /**
         * 上传开始的时候。
         *
         * @param batchId 上传的ID
         * @param path    文档的文件路径
         * @param title   文档的标题
         * @param url     文档的上传地址
         */
        void onStartUpload(String batchId, String path, String title, String url);

        /**
         * The watcher calls only the four-argument onStartUpload, never this overload.
         */
        @Deprecated
        void onStartUpload(String batchId, String path,
                           String title, String url,
                           Params.SourceType type,
                           CustomFields headers);

        /**
         * The watcher forwards failures only through onUploadFailed(batchId, reason), never this
         * overload.
         */
        @Deprecated
        void onUploadFailed(int index,
                            String batchId,
                            String path,
                            String title,
                            String url,
                            Params.SourceType type,
                            CustomFields headers,
                            int failedCount,
                            int tryCount);

        /**
         * Called when upload error happens. The failed reason.
         * @param batchId the uuid of the upload action
         * @param reason the reason to tell user
         */
        void onUploadFailed(String batchId, String reason);

        /**
         * The watcher forwards success only through onUploadSucceed(batchId, result), never this
         * overload.
         */
        @Deprecated
        void onUploadSucceed(int index, String batchId, String path, String title, String url, Params.SourceType type, CustomFields headers, String responseBody);

        /**
         * Called when upload succeed.
         * @param batchId the uuid of the upload action
         * @param result the response of the upload
         */
        void onUploadSucceed(String batchId, String result);
    }

    /**
     * No-op adapter for every listener method, including the deprecated ones, so a subclass
     * overrides only the events it needs.
     */
    public static class LifecycleListenerImpl implements LifecycleListener {
        @Override
        public void onDocServiceAttached(String serviceName) {

        }

        @Override
        public void onDocServiceDetached(String serviceName) {

        }

        /**
         * Empty; nothing in this class calls it.
         */
        @ScheduleToRemove
        @Deprecated
        @Override
        public void onDocumentClosed(String documentTitle) {

        }

        @Override
        public void onDocumentClosed(String documentTitle, boolean byUserInteraction) {

        }

        /**
         * Called when the given document open failed.
         *
         * @param reason
         */
        @Override
        public void onDocumentOpenFailed(Exception reason) {

        }

        @Override
        public void onDocumentOpened(int errorCode, Params.OfficeFileType fileType) {

        }

        /**
         * Empty; nothing in this class calls it.
         */
        @ScheduleToRemove
        @Deprecated
        @Override
        public void onPDFServiceAttached() {

        }

        /**
         * Called when requested to open a new document by its title.
         *
         * @param documentTitle     the document title
         * @param isLocalFilePicked
         */
        @Override
        public void onStartOpenDocument(String documentTitle, boolean isLocalFilePicked) {

        }

        @Override
        public void onDownloadStart(String url) {

        }

        @Override
        public void onDownloadProgress(long downloaded, long total, int percentage, String url) {

        }

        @Override
        public void onDownloadComplete(String filePath) {

        }

        @Override
        public void onDownloadFailed(int reason, String url) {

        }

        @Override
        public void onStartUpload(String batchId, String path, String title, String url) {

        }

        @Deprecated
        @ScheduleToRemove
        @Override
        public void onStartUpload(String batchId, String path, String title, String url, Params.SourceType type, CustomFields headers) {

        }

        @Deprecated
        @ScheduleToRemove
        @Override
        public void onUploadFailed(int index,
                                   String batchId,
                                   String path,
                                   String title,
                                   String url,
                                   Params.SourceType type,
                                   CustomFields headers,
                                   int failedCount,
                                   int tryCount) {
        }

        @Override
        public void onUploadFailed(String batchId, String reason) {

        }

        @Deprecated
        @ScheduleToRemove
        @Override
        public void onUploadSucceed(int index,
                                    String batchId,
                                    String path,
                                    String title,
                                    String url,
                                    Params.SourceType type,
                                    CustomFields headers,
                                    String responseBody) {
        }

        @Override
        public void onUploadSucceed(String batchId, String result) {

        }
    }

    /**
     * Service that receives upload status messages and hands them to the singleton's listener. If
     * getInstance has not run yet or no listener is set, each message is dropped without logging.
     * A message with no data Bundle is logged as invalid.
     */
    public static class DocumentsCompatAgentPostWatcher extends AbstractService {

        /**
         * 处理消息结果
         *
         * @param msg
         */
        @Override
        protected void onReceiveMessage(Message msg) throws RemoteException {
            if (INSTANCE != null) {
                if (INSTANCE.lifecycleListener != null) {
                    // A null Bundle is reported with Log.e under TAG, and no listener method is
                    // called.
                    Bundle clientBundle = msg.getData();
                    if (clientBundle == null) {
                        Log.e(TAG, "invalid message");
                    } else {
                        // Only the three codes below are handled; any other what value falls
                        // through and is ignored.
                        switch (msg.what) {
                            case 10982: {
                                // 上传失败了。
                                int failedCount = clientBundle.getInt("FAILED_COUNT");
                                // Both counts are read (0 when absent, since getInt has that
                                // default) but are not forwarded. Only the batch id and reason
                                // reach the listener.
                                int tryCount = clientBundle.getInt("TRY_COUNT");
                                String batchId = clientBundle.getString("BATCH_ID");
                                String failReason = clientBundle.getString("FAILED_REASON");

                                // Uses the two-argument onUploadFailed; missing string keys arrive
                                // as null.
                                INSTANCE.lifecycleListener.onUploadFailed(batchId, failReason);
                            }
                            break;
                            case 10980: {
                                // 上传开始的时候。
                                String batchId = clientBundle.getString("BATCH_ID");
                                String path   = clientBundle.getString("PATH");
                                String title  = clientBundle.getString("TITLE");
                                String url    = clientBundle.getString("URL");
                                // Each missing key arrives as null.
                                INSTANCE.lifecycleListener.onStartUpload(batchId, path, title, url);
                            }
                            break;
                            case 10981: {

                                // 上传成功了。
                                String uploadBatchID = clientBundle.getString("BATCH_ID");
                                // The two-argument getString returns the fixed default text when
                                // "RESPONSE" is absent or null, so the listener never gets a null
                                // result.
                                String responseBody  = clientBundle.getString(
                                        "RESPONSE",
                                        "提交文件完成");

                                INSTANCE.lifecycleListener.onUploadSucceed(uploadBatchID, responseBody);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Presentation operations offered after withParameters, forwarded to the agent's PowerPoint
     * methods.
     */
    public interface PresentationServiceExecutor {
        void createNewPresentationDocument(String documentTitle,
                                           String documentUploadAddress,
                                           CustomFields customFields);

        void openLocalPresentationDocument(String title, String localPath, Params.OfficeVersion officeVersion);

        void openLocalPresentationDocument(String documentTitle,
                                           String documentLocalAddress,
                                           String documentUploadAddress,
                                           CustomFields customFields,
                                           Params.OfficeVersion officeVersion);

        void openServerPresentationDocument(String documentTitle,
                                            String documentRemoteAddress,
                                            String documentUploadAddress,
                                            CustomFields customFields,
                                            Params.OfficeVersion officeVersion);
    }

    /**
     * W  P S A P P 版本
     */
    public enum WPSAppEdition {
        /**
         * WPS 专业版
         */
        PROFESSIONAL,

        /**
         * WPS 个人版
         */
        PERSONAL,

        /**
         * WPS 华为专属版
         */
        HUA_WEI_CUSTOM,
    }

    /**
     * Word operations offered after withParameters. Only the first call made through any of them
     * receives the prepared settings.
     */
    public interface WordServiceExecutor {
        void createNewWordDocument(String documentTitle,
                                   String documentUploadAddress,
                                   CustomFields customFields);

        void openLocalWordDocument(String title, String localPath,
                                   FTPUploadingConfig ftpUploadingConfig,
                                   Params.OfficeVersion officeVersion, String uuid);

        void openLocalWordDocument(String title, String localPath,
                                   Params.OfficeVersion version);

        void openLocalWordDocument(String documentTitle,
                                   String documentLocalAddress,
                                   String documentUploadAddress,
                                   CustomFields customFields,
                                   Params.OfficeVersion officeVersion);

        void openLocalWordDocument(String title, String localPath,
                                   String uploadAddress, CustomFields customFields,
                                   Params.OfficeVersion officeVersion, String uuid);

        void openServerWordDocument(String title, String server,
                                    FTPUploadingConfig ftpUploadingConfig,
                                    Params.OfficeVersion officeVersion, String uuid);

        void openServerWordDocument(String documentTitle,
                                    String documentRemoteAddress,
                                    String documentUploadAddress,
                                    CustomFields customFields,
                                    Params.OfficeVersion officeVersion);

        void openServerWordDocument(String title, String server,
                                    String uploadAddress,
                                    CustomFields customFields,
                                    Params.OfficeVersion officeVersion, String uuid);
    }

    /**
     * Called once, synchronously, inside withParameters; its result is stored and reused for every
     * later spreadsheet call.
     */
    public interface WPSExcelParametersCallback {
        WPSExcelParameters prepare();
    }

    /**
     * Called once inside withParameters; its result is stored and reused for every later
     * presentation call.
     */
    public interface WPSPresentationParametersCallback {
        WPSPresentationParameters prepare();
    }

    /**
     * Called once inside withParameters; the result applies to the next Word create or open only.
     */
    public interface WPSWordParametersCallback {
        WPSWordParameters prepare();
    }
}
