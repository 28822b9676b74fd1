/*
 * Routes document requests from the host app to external document and download services, and
 * relays their events back to registered listeners. Callers first call connect, which stores the
 * context weakly, saves the product code, builds or restarts the DocumentsBridge, installs the
 * support components and registers the bookmark, revision, page and picture commands. The create,
 * edit and open methods then fill a Params object, pack it into a Bundle together with the shared
 * form fields and HTTP headers, and hand it to the bridge route matching the document type and
 * selected Product. DocumentEvtWatcher receives the service replies and fans each message out to
 * the static listener lists, which destroy empties again.
 */
package com.evtania.app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.evtania.app.office.support.pdf.params.PDFSettings;
import com.evtania.app.service.AbstractService;
import com.evtania.app.support.appcompat.Product;
import com.evtania.app.support.commands.AcceptAllRevisionsCmd;
import com.evtania.app.support.commands.CountPagesCmd;
import com.evtania.app.support.commands.DenyAllRevisionsCmd;
import com.evtania.app.support.commands.EnterRevisionModeCmd;
import com.evtania.app.support.commands.ExitRevisionModeCmd;
import com.evtania.app.support.commands.ExportPageToImageCmd;
import com.evtania.app.support.commands.GetPageIndexCmd;
import com.evtania.app.support.commands.InsertPictureCmd;
import com.evtania.app.support.commands.ProtectDocumentCmd;
import com.evtania.app.support.commands.ReplaceBookmarkContentCmd;
import com.evtania.app.support.commands.RetrieveBookmarkContentCmd;
import com.evtania.app.support.commands.RetrieveBookmarksCmd;
import com.evtania.app.support.commands.WPSDocumentServiceCmdManager;
import com.evtania.app.support.commands.WPSDocumentServiceCommand;
import com.evtania.app.support.components.ContextCallback;
import com.evtania.app.support.components.CustomFieldsSetter;
import com.evtania.app.support.components.DocumentServiceBindEventsSetter;
import com.evtania.app.support.components.FieldsSetEventsReceiverComponent;
import com.evtania.app.support.components.RHALCLComponent;
import com.evtania.app.support.components.RWPermissionCheckComponent;
import com.evtania.app.support.components.SupportComponent;
import com.evtania.app.support.components.WPSServiceBoundEventsReceiverComponent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.LinkedList;

/**
 * 描述：NTKO Service 服务代理
 */

public final class DocumentsAgent {

    /**
     * Service that turns incoming Messages into listener callbacks; it reads the outer class's
     * static listener lists directly, so only listeners registered through the add methods below
     * are notified.
     */
    public static class DocumentEvtWatcher extends AbstractService {

        /**
         * Dispatches by msg.what: each case reads its own Bundle keys and calls every listener of
         * one list in registration order, and codes not listed here are ignored without error.
         */
        @Override
        protected void onReceiveMessage(Message msg) throws RemoteException {
            Bundle parcel = msg.getData();
            // A message with no data Bundle is dropped before the switch, so no listener sees a
            // callback without its arguments.
            if(parcel == null) return;
            switch (msg.what) {
                case 10971:
                    for (DocumentsEvents.OnStartOpenDocument openDoc : onOpenDocumentListeners) {
                        openDoc.onStartOpenDocument(parcel.getString("EDIT_FILE_PATH"), parcel.getBoolean("DocEncryption"));
                    }
                    break;
                case 10973:
                    for (DocumentsEvents.OnOpenDocumentFailed openDoc: onDocumentOpenFailedListeners) {
                        openDoc.onOpenDocumentFailed(new Exception(parcel.getString("EDIT_FILE_OPEN_FAILED_EXCEPTION")));
                    }
                    break;
                case 10972:
                    for (DocumentsEvents.OnDocumentOpened openDoc : onDocumentOpenedListeners) {
                        // Enum.valueOf needs the exact constant name in "DocType"; a name that
                        // does not match, or a missing value, throws instead of notifying the
                        // remaining listeners.
                        openDoc.onDocumentOpened(parcel.getInt("ApplicationType"), Params.OfficeFileType.valueOf(parcel.getString("DocType")));
                    }
                    break;
                case 10970:
                    for (DocumentsEvents.OnDocumentClosed closeDoc : onDocumentClosedListeners) {
                        closeDoc.onDocumentClosed(parcel.getString("EDIT_FILE_PATH"), parcel.getBoolean("EDIT_FILE_MODIFIED"));
                    }
                    break;
                case 10980:
                    for (DocumentsEvents.OnDownloadDocumentEvents v : onDocumentDownloadEvents) {
                        v.onDownloadStart(parcel.getString("address"));
                    }
                    break;
                case 10981:
                    for (DocumentsEvents.OnDownloadDocumentEvents v : onDocumentDownloadEvents) {
                        // The four download codes 10980 to 10983 all notify the same listener list
                        // but call a different method for start, progress, completion and failure.
                        v.onDownloadProgress(parcel.getLong("downloadedBytes"), parcel.getLong("totalBytes"),
                                parcel.getInt("progress"), parcel.getString("message"));
                    }
                    break;
                case 10982:
                    for (DocumentsEvents.OnDownloadDocumentEvents v : onDocumentDownloadEvents) {
                        v.onDownloadComplete(parcel.getString("path"));
                    }
                    break;
                case 10983:
                    for (DocumentsEvents.OnDownloadDocumentEvents v : onDocumentDownloadEvents) {
                        v.onDownloadFailed(parcel.getInt("errorCode"), parcel.getString("errorMessage"));
                    }
                    break;
            }
        }
    }

    private static final String TAG = "NTKO Service Agent";

    /**
     * Created once by the first doConnect and reused after that; every send method dereferences
     * it, so they depend on connect having run first.
     */
    private static DocumentsBridge bridge;

    /**
     * Each listener list is static and shared by the whole process; the add methods keep it free
     * of null and duplicate entries, and destroy clears it.
     */
    private static final LinkedList<DocumentsEvents.OnStartOpenDocument> onOpenDocumentListeners = new LinkedList<DocumentsEvents.OnStartOpenDocument>();
    private static final LinkedList<DocumentsEvents.OnOpenDocumentFailed> onDocumentOpenFailedListeners = new LinkedList<DocumentsEvents.OnOpenDocumentFailed>();
    private static final LinkedList<DocumentsEvents.OnDocumentOpened> onDocumentOpenedListeners = new LinkedList<DocumentsEvents.OnDocumentOpened>();
    private static final LinkedList<DocumentsEvents.OnDocumentClosed> onDocumentClosedListeners = new LinkedList<DocumentsEvents.OnDocumentClosed>();
    private static final LinkedList<DocumentServiceBindEvents> onDocumentServiceStatusChanged = new LinkedList<>();
    private static final LinkedList<DocumentsEvents.OnDownloadDocumentEvents> onDocumentDownloadEvents = new LinkedList<DocumentsEvents.OnDownloadDocumentEvents>();

    /**
     * Held weakly so the agent does not keep the caller's context alive; after it is collected,
     * code that reads it gets null.
     */
    private static WeakReference<Context> _context;
    /**
     * Shared form fields and HTTP headers that every edit request copies into its Bundle; the
     * setters below change their contents in place instead of replacing the objects.
     */
    private static CustomFields fields = new CustomFields();
    private static CustomFields headers = new CustomFields();
    /**
     * Components installed and uninstalled as a group through the shared context callback, in
     * array order; two of them are given hooks that write into this class's fields or listener
     * list.
     */
    private static final SupportComponent[] COMPONENT_INSTANCES = new SupportComponent[]{
            RHALCLComponent.getInstance(),
            FieldsSetEventsReceiverComponent.getInstance().setFieldsSetter(new CustomFieldsSetter() {
                @Override
                public void setFormFields(CustomFields customFields) {
                    // Merges fields pushed by the component into the shared set; once the shared
                    // set is null, later merges are ignored until setFormFields creates a new one.
                    if (DocumentsAgent.fields == null) {
                        return;
                    }

                    // A null push clears the shared set entirely, so edit requests then carry a
                    // null form-fields parcelable.
                    if (customFields == null) {
                        DocumentsAgent.fields = null;
                    } else {
                        DocumentsAgent.fields.getFieldsList().addAll(customFields.fieldsList);
                    }
                }
            }),
            new RWPermissionCheckComponent() {
                @Override
                public void rwStoragePermissionDenied() {
                    Log.e(TAG, "请求读写权限失败: 用户拒绝");
                }

                @Override
                public void rwStoragePermissionGranted() {
                    Log.v(TAG, "申请读写权限成功");
                }
            },
            WPSServiceBoundEventsReceiverComponent.getInstance().setServiceBindEventsSetter(new DocumentServiceBindEventsSetter() {
                @Override
                public LinkedList<DocumentServiceBindEvents> getDocumentServiceBindEvents() {
                    return onDocumentServiceStatusChanged;
                }
            })
    };

    /**
     * Chooses the route in editOffice; it is read each time a request is sent, so a later
     * setProduct changes where the next edit request goes.
     */
    private static Product _Product = Product.OFFICE_WPS;

    /**
     * Hands components the context stored by connect, or null when connect has not run yet or the
     * context has been collected.
     */
    private static ContextCallback _contextCallback = new ContextCallback() {
        @Override
        public Context getContext() {
            if (_context != null) {
                return _context.get();
            } else {
                return null;
            }
        }
    };

    /**
     * 新建Word文档
     */
    public static void createWord(Params params) {
        // The three create methods differ only in create type, file type and raw type; each marks
        // the source as NEW before calling editOffice, which adds the session id and picks the
        // route.
        params.setDocType(2);
        params.setSourceType(Params.SourceType.NEW);
        params.setCreateType("CREATE_WP");
        params.setFileType("doc");
        params.setRawFileType(Params.OfficeFileType.WORD_X);
        editOffice(params);
    }

    /**
     * 新建EXCEL文档
     */
    public static void createExcel(Params params) {
        params.setDocType(2);
        params.setSourceType(Params.SourceType.NEW);
        params.setCreateType("CREATE_SS");
        params.setFileType("xls");
        params.setRawFileType(Params.OfficeFileType.EXCEL_X);
        editOffice(params);
    }

    /**
     * 新建PPT文档
     */
    public static void createPresentation(Params params) {
        params.setDocType(2);
        params.setSourceType(Params.SourceType.NEW);
        params.setCreateType("CREATE_PG");
        params.setFileType("ppt");
        params.setRawFileType(Params.OfficeFileType.POWER_POINT_X);
        editOffice(params);
    }

    /**
     * 编辑Word文档
     */
    public static void editWord(Params params) {
        params.setDocType(2);
        params.setFileType("doc");
        // Chooses the raw type from the office version: COMPATIBLE gives WORD, and any other
        // version gives WORD_X; editExcel and editPresentation apply the same rule to their own
        // types.
        params.setRawFileType(params.getOfficeVersion().equals(Params.OfficeVersion.COMPATIBLE) ? Params.OfficeFileType.WORD : Params.OfficeFileType.WORD_X);
        editOffice(params);
    }

    /**
     * 编辑EXCEL文档
     */
    public static void editExcel(Params params) {
        params.setDocType(2);
        params.setFileType("xls");
        params.setRawFileType(params.getOfficeVersion().equals(Params.OfficeVersion.COMPATIBLE) ? Params.OfficeFileType.EXCEL : Params.OfficeFileType.EXCEL_X);
        editOffice(params);
    }

    /**
     * 编辑PPT文档
     */
    public static void editPresentation(Params params) {
        params.setDocType(2);
        params.setFileType("ppt");
        params.setRawFileType(params.getOfficeVersion().equals(Params.OfficeVersion.COMPATIBLE) ? Params.OfficeFileType.POWER_POINT : Params.OfficeFileType.POWER_POINT_X);
        editOffice(params);
    }

    /**
     * 编辑PDF文件
     */
    public static void editPDFDocument(Params params, PDFSettings pdfSettings) {
        // Always goes to the PDF route with code 1100, whatever Product is selected; this overload
        // leaves the raw file type as the caller set it.
        params.setDocType(1);
        params.setFileType("pdf");
        Bundle bundle = new Bundle();
        bundle.putString("ACTION_NAME", "Edit");
        bundle.putString("EDIT_FILE_CATEGORY", "pdf");
        bundle.putParcelable("EDIT_FILE_PARAMS", params);
        // The shared fields and headers are put in the Bundle when the call is made, so later
        // changes to them do not reach a request that was already sent.
        bundle.putParcelable("EDIT_FILE_FORM_FIELDS", DocumentsAgent.fields);
        bundle.putParcelable("EDIT_FILE_HTTP_HEADERS", DocumentsAgent.headers);
        bundle.putParcelable("VIEW_SETTINGS", pdfSettings);
        bridge.sendToPDF(1100, bundle);
    }

    /**
     * Convenience overload that forces the raw type to PDF and uses default PDFSettings.
     */
    public static void editPDFDocument(Params params) {
        params.setRawFileType(Params.OfficeFileType.PDF);
        editPDFDocument(params, new PDFSettings());
    }

    /**
     * Sends only a code with no Bundle to the download service; it needs bridge, so connect must
     * have run first.
     */
    public static void cancelAllPendingDownload() {
        bridge.sendToDownloadService(1202);
    }

    /**
     * 创建命令实例并注册到命令管理器
     */
    private static <T extends WPSDocumentServiceCommand> void command(Class<T> command) {
        // Builds the command by reflection; any failure, such as a missing public constructor
        // taking Context, is printed and that command is skipped while the others still register.
        CommandCreator<T> commandCreator = new CommandCreator(command);
        try {
            // The command receives whatever the weak reference holds at this moment, so each
            // doConnect builds its commands with the context passed to the latest connect.
            WPSDocumentServiceCommand serviceCommand = commandCreator.create(_context.get());
            WPSDocumentServiceCmdManager.getInstance().addCommand(serviceCommand);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 安装命令
     */
    private static void installCommands() {
        // Called from doConnect after the support components; the order here is only the order in
        // which commands are added to the manager.
        command(RetrieveBookmarksCmd.class);
        command(RetrieveBookmarkContentCmd.class);
        command(ReplaceBookmarkContentCmd.class);
        command(EnterRevisionModeCmd.class);
        command(ExitRevisionModeCmd.class);
        command(AcceptAllRevisionsCmd.class);
        command(DenyAllRevisionsCmd.class);
        command(CountPagesCmd.class);
        command(GetPageIndexCmd.class);
        command(InsertPictureCmd.class);
        command(ProtectDocumentCmd.class);
        command(ExportPageToImageCmd.class);
    }

    /**
     * 收回命令
     */
    private static void uninstallCommands() {
        // Clears every command in the manager at once, including any that were registered
        // elsewhere.
        WPSDocumentServiceCmdManager.getInstance().clear();
    }

    /**
     * 设置同时供命令和控件共享的自定义字段值
     * @param fields
     */
    public static void setFormFields(CustomFields fields) {
        // Does nothing before connect; after connect it replaces the shared fields, recreating the
        // holder if a component push had set it to null.
        if (_context != null) {
            if (DocumentsAgent.fields == null) {
                DocumentsAgent.fields = new CustomFields();
            }
            DocumentsAgent.fields.fieldsList.clear();
            // A null or empty argument leaves the shared set empty rather than keeping the old
            // values, so passing null is how a caller clears the fields.
            if (fields == null || fields.fieldsList.isEmpty()) {
                return;
            }

            DocumentsAgent.fields.fieldsList.addAll(fields.fieldsList);
        }
    }

    /**
     * 获取自定义字段
     */
    public static CustomFields getCustomFields() {
        return fields;
    }

    /**
     * 获取自定义的HTTP Headers
     */
    public static CustomFields getHttpHeaders() { return headers; }

    /**
     * 设置同时供命令和控件共享的自定义Headers
     * @param headers
     */
    public static void setHTTPHeaders(CustomFields headers) {
        if (_context != null) {
            // Works like setFormFields but without the null check on the holder, because headers
            // is only assigned when the class is initialised.
            DocumentsAgent.headers.fieldsList.clear();
            if (headers == null || headers.fieldsList.isEmpty()) return;
            DocumentsAgent.headers.fieldsList.addAll(headers.fieldsList);
        }
    }

    /**
     * 打开位置文件类型的文件
     *
     * @param title 设置文件名,必要有文件扩展名
     * @param url   设置文件远程下载地址
     * @param uploadUrl 设置远程文件上传地址
     * @param fileType 设置文件类型
     */
    public static void viewOfficeFile(final String title, final String url, final String uploadUrl, final Params.OfficeFileType fileType) {
        // Without a file type there is no office version to derive, so the call is logged and
        // dropped before any Params are built.
        if (fileType == null) {
            Log.e(TAG, "invalid file type: null");
            return;
        }

        Params params = new Params(Params.SourceType.REMOTE);
        params.setDocType(2);
        // The version comes from the file type itself, so a caller only passes the type and not
        // the version.
        params.setOfficeVersion(fileType.toOfficeVersion());
        params.setRawFileType(fileType);
        params.setDocumentTitle(title);
        params.setDocumentRemoteAddress(url);
        params.setDocumentUploadAddress(uploadUrl);


        Bundle bundle = new Bundle();
        bundle.putString("ACTION_NAME", "Edit");
        bundle.putString("EDIT_FILE_CATEGORY", "office_document");
        bundle.putParcelable("EDIT_FILE_PARAMS", params);
        bundle.putParcelable("EDIT_FILE_FORM_FIELDS", DocumentsAgent.fields);
        bundle.putParcelable("EDIT_FILE_HTTP_HEADERS", DocumentsAgent.headers);
        // Goes to the start-version route no matter which Product is selected, and unlike
        // editOffice it does not save a file session id.
        bridge.sendToWPSStartVersion(1100, bundle);
    }

    /**
     * 打开图片文件
     * @param params    文件参数
     * @param imageType 图片文件类型
     */
    public static void openImageFile(final Params params, Params.ImageFileType imageType) {
        Bundle bundle = new Bundle();
        bundle.putString("ACTION_NAME", "View");
        bundle.putString("EDIT_FILE_CATEGORY", "image");
        bundle.putParcelable("EDIT_FILE_PARAMS", params);
        // imageType must be non-null because its type string is read here; the same string
        // identifies the image type on the receiving side.
        bundle.putString("IMAGE_FILE_TYPE", imageType.getType());
        bridge.sendToPDF(1206, bundle);
    }

    public static void openImageFile(final String url, final String title, final Params.ImageFileType imageType) {
        Params dwgParams = new Params(Params.SourceType.REMOTE);
        // Builds a remote Params from the URL and title, so the caller does not have to supply a
        // Params object for a remote image.
        dwgParams.setFileType(imageType.getType());
        dwgParams.setDocumentRemoteAddress(url);
        dwgParams.setDocumentTitle(title);

        Bundle bundle = new Bundle();
        bundle.putString("ACTION_NAME", "View");
        bundle.putString("EDIT_FILE_CATEGORY", "image");
        bundle.putParcelable("EDIT_FILE_PARAMS", dwgParams);
        bundle.putString("IMAGE_FILE_TYPE", imageType.getType());
        bridge.sendToPDF(1206, bundle);
    }

    /**
     * 打开xps文件
     *
     * @param params    文件参数
     * @param xpsType   未使用
     */
    public static void openXPSFile(final Params params, final String xpsType) {
        Bundle bundle = new Bundle();
        bundle.putString("ACTION_NAME", "View");
        bundle.putString("EDIT_FILE_CATEGORY", "xps");
        bundle.putParcelable("EDIT_FILE_PARAMS", params);
        // Both XPS overloads send ".xps" as the image type and ignore any type passed by the
        // caller.
        bundle.putString("IMAGE_FILE_TYPE", ".xps");
        bridge.sendToPDF(1207, bundle);
    }

    /**
     * 打开xps文件
     *
     * @param url     远程下载地址[必填]
     * @param title   文件标题
     */
    public static void openXPSFile(final String url, final String title) {
        Params params = new Params(Params.SourceType.REMOTE);
        params.setFileType("xps");
        params.setDocumentRemoteAddress(url);
        params.setDocumentTitle(title);

        Bundle bundle = new Bundle();
        bundle.putString("ACTION_NAME", "View");
        bundle.putString("EDIT_FILE_CATEGORY", "xps");
        bundle.putParcelable("EDIT_FILE_PARAMS", params);
        bundle.putString("IMAGE_FILE_TYPE", ".xps");
        bridge.sendToPDF(1207, bundle);
    }

    /**
     * 处理命令的创建器
     */
    private static class CommandCreator<E extends WPSDocumentServiceCommand> {
        private Class<E> clazz;

        /**
         * Keeps the command class so create can build an instance of it later.
         */
        CommandCreator(Class<E> clazz) {
            this.clazz = clazz;
        }

        public E create(Context context) throws Exception {
            // getConstructor only finds a public constructor with exactly one Context parameter;
            // any other signature throws NoSuchMethodException, which command catches.
            Constructor<? extends WPSDocumentServiceCommand> constructor = clazz.getConstructor(Context.class);
            return (E) constructor.newInstance(context);
        }
    }

    /**
     * 安装支持组件
     */
    private static void installSupportComponents() {
        // Each install is wrapped on its own, so one failing component is printed and the loop
        // goes on to the next one.
        for (SupportComponent component : COMPONENT_INSTANCES) {
            try {
                component.install(_contextCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void uninstallSupportComponents() {
        // Unlike install there is no per-component catch, so an exception here stops the loop and
        // is passed up to the caller.
        for (SupportComponent component : COMPONENT_INSTANCES) {
            component.uninstall(_contextCallback);
        }
    }

    /**
     * <code>connect</code> - Connects to the NTKO service.
     *
     * @param context activity context
     * @param code Product code
     */
    public static void connect(Context context, String code) {
        // The code is saved with year "-1", the same value the four-argument connect uses when
        // year is null.
        _context = new WeakReference<>(context);
        storeCode(code, "-1");
        doConnect();
    }

    /**
     * <code>connect</code> - Connects to the NTKO service.
     *
     * @param context activity context
     * @param product Product
     * @param code Product code
     */
    public static void connect(final Context context, final Product product, final String code) {
        connect(context, product, code, null);
    }

    /**
     * <code>connect</code> - Connects to the NTKO service.
     *
     * @param context activity context
     * @param product Product
     * @param code Product code
     */
    public static void connect(final Context context, final Product product, final String code, final String year) {
        _context = new WeakReference<>(context);
        setProduct(product);
        // A null year is stored as "-1", so the preference always holds a string; for example
        // connect(ctx, p, "ABC", null) stores value="ABC" and value2="-1".
        storeCode(code, year == null ? "-1" : year);
        doConnect();
    }

    /**
     * @Deprecated Use {@link #connect(Context, String)} instead.
     * @param context
     */
    @Deprecated
    public static void connect(Context context) {
        // Connects without saving a product code, so the preference keeps whatever an earlier
        // connect stored.
        _context = new WeakReference<>(context);
        doConnect();
    }

    /**
     * @Deprecated Use {@link #connect(Context, String)} instead.
     * @param code Product Code
     * @param context The Context
     */
    @Deprecated
    public static void connect(String code, Context context) {
        connect(context, code);
    }

    /**
     * 连接NTKO Service
     */
    static void doConnect() {
        Log.d(TAG, "Connect to NTKO Service...");
        // The first connect creates the bridge with the Product selected at that moment; later
        // connects reuse it and restart its service group instead of building a new one.
        if (bridge == null) {
            bridge = new DocumentsBridge(_contextCallback, _Product);
        } else {
            bridge.getServiceGroup().start();
        }
        // Components and commands are installed again on every doConnect, including reconnects.
        installSupportComponents();
        installCommands();
    }

    /**
     * 释放命令、组件和所有监听器，忽略其间的异常
     */
    protected static void destroy(Context context) {
        // Releases commands, then components, then every listener list; an exception in any step
        // is swallowed, and the steps after it do not run.
        try {
            uninstallCommands();
            uninstallSupportComponents();
            onDocumentOpenedListeners.clear();
            onDocumentClosedListeners.clear();
            onOpenDocumentListeners.clear();
            onDocumentOpenFailedListeners.clear();
            onDocumentServiceStatusChanged.clear();
            onDocumentDownloadEvents.clear();
            bridge.getInternalServiceListeners().clear();
        } catch (Exception e) {
        }
    }

    /**
     * 设置产品。
     * <p>
     * 在使用<code>connect()</code>连接服务前调用此方法指定产品。例如：DocumentsAgent.setPreferProduct(Product.OFFICE_WPS)
     * </p>
     *
     * @param product Product
     * @see {@link Product}
     */
    @Deprecated
    public static void setPreferProduct(final Product product) {
        // Same effect as setProduct; both write the field that editOffice reads on each send.
        _Product = product;
    }

    /**
     * 设置产品。
     * <p>
     * 指定要连接的文档引擎，例如： DocumentsAgent.setProduct(Product.OFFICE_WPS)
     * </p>
     *
     * @param product Product
     */
    public static void setProduct(final Product product) {
        _Product = product;
    }

    static void addOnOpenDocumentListener(DocumentsEvents.OnStartOpenDocument openDoc) {
        // Ignores null and listeners already present (compared with equals), so registering twice
        // still gives one callback per event; the other add methods follow the same rule.
        if (openDoc != null && !onOpenDocumentListeners.contains(openDoc)) {
            onOpenDocumentListeners.add(openDoc);
        }
    }

    static void addOnDownloadDocumentListener(DocumentsEvents.OnDownloadDocumentEvents onDownLoad) {
        if (onDownLoad != null && !onDocumentDownloadEvents.contains(onDownLoad)) {
            onDocumentDownloadEvents.add(onDownLoad);
        }
    }

    static void addOnDocumentOpenFailedListener(DocumentsEvents.OnOpenDocumentFailed openFailedEvent) {
        if (openFailedEvent != null && !onDocumentOpenFailedListeners.contains(openFailedEvent)) {
            onDocumentOpenFailedListeners.add(openFailedEvent);
        }
    }

    static void addOnDocumentOpenedListener(DocumentsEvents.OnDocumentOpened openDocument) {
        if (openDocument != null && !onDocumentOpenedListeners.contains(openDocument)) {
            onDocumentOpenedListeners.add(openDocument);
        }
    }

    static void addOnDocumentClosedListener(DocumentsEvents.OnDocumentClosed listener) {
        if (listener != null && !onDocumentClosedListeners.contains(listener)) {
            onDocumentClosedListeners.add(listener);
        }
    }

    static void addDocumentServiceBindEventsListener(DocumentServiceBindEvents listener) {
        if (listener != null && !onDocumentServiceStatusChanged.contains(listener)) {
            onDocumentServiceStatusChanged.add(listener);
        }
    }

    /**
     * 编辑Office文档
     * <p>
     * 由 {@link #editWord(Params)} {@link #editExcel(Params)} {@link #editPresentation(Params)} 等方法内部调用。
     * </p>
     */
    private static void editOffice(Params params) {
        // Saves the Params' unique identifier before sending, so it is stored even if the send
        // fails later.
        String fileUri = params.getUniqueIdentifier();
        saveFileSessionId(fileUri);

        Bundle bundle = new Bundle();
        bundle.putString("ACTION_NAME", "Edit");
        bundle.putString("EDIT_FILE_CATEGORY", "office_document");
        bundle.putParcelable("EDIT_FILE_PARAMS", params);
        bundle.putParcelable("EDIT_FILE_FORM_FIELDS", DocumentsAgent.fields);
        bundle.putParcelable("EDIT_FILE_HTTP_HEADERS", DocumentsAgent.headers);

        // Picks the send route from the current Product: the default product and OFFICE_ENT share
        // the file-service route, OFFICE_STARTUP uses the start-version route, and a Product
        // matching none of these sends nothing.
        if (Product.OFFICE_WPS.equals(_Product)) {
            sendToWPSFile(bundle);
        } else if (Product.OFFICE_STARTUP.equals(_Product)) {
            sendToWPSSVFile(bundle);
        } else if (Product.OFFICE_YOZO.equals(_Product)) {
            sendToYOZOFile(bundle);
        } else if (Product.OFFICE_ENT.equals(_Product)) {
            sendToWPSFile(bundle);
        }
    }

    private static void sendToWPSFile(Bundle bundle) {
        bridge.sendToWPSFileService(1100, bundle);
    }

    private static void sendToWPSSVFile(Bundle bundle) {
        bridge.sendToWPSStartVersion(1100, bundle);
    }

    private static void sendToYOZOFile(Bundle bundle) {
        bridge.sendToYozoFileService(1100, bundle);
    }

    private static void saveFileSessionId(final String uniqueFileSessionId) {
        // Skips saving when the context has been collected; otherwise it overwrites the single
        // stored id, so only the most recent edit's identifier remains.
        Context context = _context.get();
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("FileSessionId", Context.MODE_PRIVATE);
        sp.edit().putString("WPS_SET_FILE_ID", uniqueFileSessionId).apply();
    }

    private static void storeCode(final String code, final String year) {
        Context context = _context.get();
        // Reads the context without a null check, so it needs connect to have stored a context
        // that is still reachable.
        SharedPreferences prefs = context.getSharedPreferences("PRODUCT_SERIAL", Context.MODE_PRIVATE);

        prefs.edit().putString("value", code).putString("value2", year).apply();
    }

    /**
     * Returns null until the first doConnect has created the bridge.
     */
    public static DocumentsBridge getBridge() {
        return bridge;
    }
}
