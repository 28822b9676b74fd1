/*
 * Singleton component that relays service attach and detach broadcasts to listeners supplied by a
 * DocumentServiceBindEventsSetter. install registers one receiver through ReceiverManager for the
 * two actions, and uninstall unregisters it, each only when the callback has a context. For each
 * broadcast, the receiver reads the "component" string extra. It then calls onAttached or
 * onDetached on every non-null listener in the setter's collection at that moment. Nothing is
 * delivered while no setter is attached.
 */
package com.evtania.app.support.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evtania.app.support.DocumentServiceBindEvents;
import com.evtania.app.support.ReceiverManager;

import java.lang.ref.WeakReference;

public class WPSServiceBoundEventsReceiverComponent implements SupportComponent {

    /**
     * Optional; while it is null, every broadcast is ignored. Replace it through
     * setServiceBindEventsSetter.
     */
    private DocumentServiceBindEventsSetter serviceBindEventsSetter;

    private static WPSServiceBoundEventsReceiverComponent instance;

    /**
     * Creates the shared instance lazily on the first call, without locking.
     */
    public static WPSServiceBoundEventsReceiverComponent getInstance()
    {
        if (instance == null)
        {
            instance = new WPSServiceBoundEventsReceiverComponent();
        }

        return instance;
    }

    /**
     * Built once, so install and uninstall act on the same receiver object.
     */
    private final FileEventsBroadcastReceiver receiver = new FileEventsBroadcastReceiver(this);

    protected class FileEventsBroadcastReceiver extends BroadcastReceiver {
        private WeakReference<WPSServiceBoundEventsReceiverComponent> reference;

        public FileEventsBroadcastReceiver(WPSServiceBoundEventsReceiverComponent component)
        {
            this.reference = new WeakReference<>(component);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored.
            if (intent.getAction() != null) {
                if (reference.get() != null) {
                    WPSServiceBoundEventsReceiverComponent component = reference.get();
                    // The setter is read when each broadcast arrives, so swapping it takes effect
                    // for the next event.
                    if (component.serviceBindEventsSetter != null) {
                        String action = intent.getAction();
                        DocumentServiceBindEventsSetter serviceBindEventsSetter =
                                component.serviceBindEventsSetter;
                        if ("SERVICE_ATTACHED_BROADCAST_Evt".equals(action)) {
                            // The getter is called again for the loop, so listeners come from the
                            // collection it returns at that point; an empty collection notifies no
                            // one.
                            if (!serviceBindEventsSetter.getDocumentServiceBindEvents().isEmpty()) {
                                for (DocumentServiceBindEvents evts : serviceBindEventsSetter.getDocumentServiceBindEvents()) {
                                    if (evts != null) {
                                        // Null when the sender left out the extra; the value is
                                        // passed to the listener unchanged.
                                        String componentName = intent.getStringExtra("component");
                                        evts.onAttached(componentName);
                                    }
                                }
                            }

                        } else if ("SERVICE_DETACHED_BROADCAST_Evt".equals(action)) {
                            // Same pattern as the attach branch, calling onDetached instead of
                            // onAttached.
                            if (!serviceBindEventsSetter.getDocumentServiceBindEvents().isEmpty()) {
                                for (DocumentServiceBindEvents evts : serviceBindEventsSetter.getDocumentServiceBindEvents()) {
                                    if (evts != null) {
                                        String componentName = intent.getStringExtra("component");
                                        evts.onDetached(componentName);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private WPSServiceBoundEventsReceiverComponent() {

    }

    @Override
    public void install(ContextCallback callback) {
        // The filter is built before the context check, but nothing is registered when the
        // callback has no context.
        IntentFilter filter = new IntentFilter();
        filter.addAction("SERVICE_ATTACHED_BROADCAST_Evt");
        filter.addAction("SERVICE_DETACHED_BROADCAST_Evt");
        if (callback.getContext() != null) {
            ReceiverManager.init(callback.getContext())
                    .registerReceiver(receiver, filter);
        }
    }

    /**
     * Returns this so the call can be chained after getInstance().
     */
    public WPSServiceBoundEventsReceiverComponent setServiceBindEventsSetter(DocumentServiceBindEventsSetter serviceBindEventsSetter)
    {
        this.serviceBindEventsSetter = serviceBindEventsSetter;
        return this;
    }

    @Override
    public void uninstall(ContextCallback callback) {
        if (callback.getContext() != null) {
            ReceiverManager.init(callback.getContext())
                    .unregisterReceiver(receiver);
        }
    }

}
