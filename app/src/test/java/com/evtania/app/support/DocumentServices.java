/*
 * Prepares a Robolectric application so the document SDK's service bindings succeed. wire first
 * clears static singletons by reflection so state from an earlier test is not reused. It then
 * builds each service in SERVICES, takes the binder from its onBind, and registers that binder
 * with the shadow application for every action listed with it. Next it installs a package under
 * OFFICE_PACKAGE and registers the StandInOffice instance as the binder for that package's office
 * service intent. The services are created only after all bindings and the office package are
 * registered, so a bind made during onCreate finds its target.
 */
package com.evtania.app.support;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.IBinder;

import com.evtania.app.office.support.pdf.service.PDFFileService;
import com.evtania.app.office.support.wps.service.WPSProDocumentService;
import com.evtania.app.office.support.wps.service.WPSProFileCommandService;
import com.evtania.app.office.support.wps.service.WPSProOptionCommandService;
import com.evtania.app.office.support.wps.service.WPSProPresentationService;
import com.evtania.app.office.support.wps.service.WPSProWorkbookService;
import com.evtania.app.support.commands.WPSDocumentServiceCmdManager;
import com.evtania.app.uploader.FileUploader;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.wps.moffice.standin.StandInOffice;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: Robolectric binds no service by itself, so this creates the SDK's services and hands each one's
 * binder to the bindings of its manifest actions; the office app is the stand-in, installed under its package.
 */
public final class DocumentServices {
    /**
     * The package the office app is installed under, and the package part of its service intent's
     * component.
     */
    static final String OFFICE_PACKAGE = "com.kingsoft.moffice_pro";

    /**
     * Each row holds a service class followed by one or more intent actions bound to it.
     * DocumentEvtWatcher's row has two actions, and both get the same binder.
     */
    private static final Object[][] SERVICES = {
            {WPSProDocumentService.class, "RH.KT_DOC_SVC"},
            {WPSProPresentationService.class, "RH.KT_PPT_SVC"},
            {WPSProWorkbookService.class, "RH.KT_XLS_SVC"},
            {WPSProOptionCommandService.class, "RH.KT_OPTION_SVC"},
            {WPSProFileCommandService.class, "RH.KT_FILE_SVC"},
            {PDFFileService.class, "RH.PDF_DOC_SVC"},
            {DocumentsAgent.DocumentEvtWatcher.class, "RH.WPS_EVT_WATCHER", "RH.DOC_EVT_WATCHER"},
            {DocumentsCompatAgent.DocumentsCompatAgentPostWatcher.class, "RH.WPS_POST_WATCHER"},
            {FileUploader.class, "RH.UPLOADER"},
            {com.evtania.app.pdf.PDFDocumentUploadWatcher.class, "RH.PDF_POST_WATCHER"},
    };

    private DocumentServices() {
    }

    /** Wires the services and the office app; answers the office app. */
    @SuppressWarnings("unchecked")
    public static StandInOffice wire(Application app) throws Exception {
        // Nulls static fields of these classes so the next access builds fresh instances. The
        // receivers field is given a new empty list rather than null.
        reset(DocumentsCompatAgent.class, "INSTANCE");
        reset(DocumentsAgent.class, "bridge");
        reset(ReceiverManager.class, "ref");
        reset(WPSDocumentServiceCmdManager.class, "INSTANCE");
        set(ReceiverManager.class, "receivers", new ArrayList<>());
        set(WPSProDocumentService.class, "mDoc", null);
        // External storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowApplication shadowApp = shadowOf(app);
        List<ServiceController<?>> controllers = new ArrayList<>();
        for (Object[] entry : SERVICES) {
            Class<? extends Service> type = (Class<? extends Service>) entry[0];
            ServiceController<? extends Service> controller = Robolectric.buildService(type);
            // onBind is called once per service, before create, and its binder is shared by all of
            // that service's actions.
            IBinder binder = controller.get().onBind(null);
            ComponentName name = new ComponentName(app.getPackageName(), type.getName());
            for (int i = 1; i < entry.length; i++) {
                // Each registered intent carries the action, the app's own package and the
                // service's component.
                Intent intent = new Intent((String) entry[i]).setPackage(app.getPackageName()).setComponent(name);
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
            }
            controllers.add(controller);
        }
        StandInOffice office = new StandInOffice(app);
        PackageInfo officeApp = new PackageInfo();
        officeApp.packageName = OFFICE_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(officeApp);
        // The office service is matched by its action and OFFICE_PACKAGE, and binding to it yields
        // the StandInOffice instance.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("cn.wps.moffice.service.ProOfficeService").setPackage(OFFICE_PACKAGE),
                new ComponentName(OFFICE_PACKAGE, "cn.wps.moffice.service.ProOfficeService"), office);
        // Each controller's create runs in SERVICES order, after every binding is in place.
        for (ServiceController<?> controller : controllers) {
            controller.create();
        }
        return office;
    }

    private static void reset(Class<?> type, String field) throws Exception {
        set(type, field, null);
    }

    /**
     * getDeclaredField finds only fields declared on this exact class, and set with a null target
     * works only for static fields.
     */
    private static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
