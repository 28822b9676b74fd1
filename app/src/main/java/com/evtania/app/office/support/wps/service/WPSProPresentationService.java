/*
 * Presentation variant of the connection service: it keeps the Presentation handed over by a
 * loader in a static field and sends the open event as soon as one arrives. Because the field is
 * static, isDocumentOpened answers for every instance of this class. Property queries produce no
 * reply.
 */
package com.evtania.app.office.support.wps.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.IInterface;
import android.os.Messenger;
import android.os.RemoteException;

import cn.wps.moffice.service.presentation.Presentation;

public class WPSProPresentationService extends WPSProConnectionService {

    private Handler presentationLoadCheckHandler;

    private static Presentation mPresentation = null;

    public WPSProPresentationService() {
        super();
        presentationLoadCheckHandler = new Handler();
    }

    private void onDocLoaded() {
        // Without parameters no open event is sent.
        if(null != mParams) {
            sendOpenEvent(mParams.getDocType(), null == mParams.getRawFileType() ? "unknown" : mParams.getRawFileType().name());
        }
    }

    private void loadCheck() {
        onDocLoaded();
    }

    @Override
    protected boolean isDocumentOpened() {
        return mPresentation != null;
    }

    @Override
    protected void onCreateService(IInterface office) {
        // Any other interface type is ignored, so no open event is sent for it.
        if (office instanceof Presentation) {
            mPresentation = (Presentation) office;
            loadCheck();
        }
    }

    /**
     * Sends nothing, so a 3300 property request gets no reply from this service.
     */
    @Override
    protected void returnInternalProperties(String propertyName, Bundle outBundle, Messenger replyTo) throws RemoteException {

    }
}
