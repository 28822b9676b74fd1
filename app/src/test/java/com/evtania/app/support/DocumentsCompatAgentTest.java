package com.evtania.app.support;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.evtania.app.support.appcompat.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cn.wps.moffice.standin.StandInOffice;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentsCompatAgentTest {
    private Application app;
    private StandInOffice office;
    private final List<String> attached = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        office = DocumentServices.wire(app);
    }

    private DocumentsCompatAgent connect() {
        DocumentsCompatAgent agent = DocumentsCompatAgent.getInstance(app)
                .initialize(Product.OFFICE_ENT, "YOUR_LICENSE_KEY")
                .setLifecycleListener(new DocumentsCompatAgent.LifecycleListenerImpl() {
                    @Override
                    public void onDocServiceAttached(String serviceName) {
                        attached.add(serviceName);
                    }
                });
        ShadowLooper.idleMainLooper();
        return agent;
    }

    @Test
    public void initializeBindsTheDocumentServices() {
        connect();
        assertTrue(attached.toString(), attached.containsAll(java.util.Arrays.asList(
                "kt_document", "kt_presentation", "kt_worksheet", "kt_option", "kt_file", "pdf_document")));
    }
}
