/*
 * Keeps connectors in a map keyed by alisa and fans group calls out to them. The template
 * connectors it builds forward status changes, and for the Messenger kind also incoming messages,
 * to one ServiceListener, tagged with alisa and action. Adding never replaces an existing alisa.
 * start connects every unbound connector and reports BOUND_IGNORE for bound ones, while
 * clearActions and destroy unbind everything and then empty the map.
 */
package com.evtania.app.service;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.evtania.app.utils.RandomStringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class AppServiceGroup implements ServiceGroup {
    private final Context                       context;
    /**
     * Key is the alisa; each alisa maps to exactly one connector, and the first one added for it
     * is the one kept.
     */
    private       Map<String, ServiceConnector> connectors = new HashMap<>();
    private       ServiceListener               listener;
    
    public AppServiceGroup(Context context) {
        this.context = context;
        // The context doubles as listener when it implements ServiceListener; otherwise callbacks
        // are dropped because listener stays null.
        if (context instanceof ServiceListener) {
            listener = (ServiceListener) context;
        } else {
            Log.w("NTKO Service Group", "No listener attached!");
        }
    }
    
    public AppServiceGroup(Context context, ServiceListener listener) {
        this.context = context;
        this.listener = listener;
    }
    
    /**
     * Only the two template connector classes yield an alisa; any other connector gives null, so
     * addServiceConnector ignores it and removeServiceConnector finds nothing.
     */
    private String getAlisa(BasicServiceConnector connector) {
        String alisa = null;
        if (connector != null) {
            if (connector instanceof ServiceConnectorImpl) {
                alisa = ((ServiceConnectorImpl) connector).getAlisa();
            } else if (connector instanceof AIDLServiceConnectorImpl) {
                alisa = ((AIDLServiceConnectorImpl) connector).getAlisa();
            }
        }
        return alisa;
    }
    
    private ServiceConnector templateConnector(String action, String alisa, Class<? extends Service> serviceClass, String packageName, boolean isAIDL) {
        // Anonymous subclasses route callbacks to the group's listener; AIDL connectors forward
        // status only, since they receive no messages.
        return isAIDL ? new AIDLServiceConnectorImpl(this.context, action, serviceClass, packageName, alisa) {
            @Override
            public void onStatusChanged(Status status) {
                if (listener != null) {
                    listener.onStatusChanged(getAlisa(), getAction(), status);
                }
            }
        } : new ServiceConnectorImpl(this.context, packageName, action, serviceClass, alisa) {
            @Override
            public void handleMessage(Message msg) {
                if (listener != null) {
                    listener.handleMessage(getAlisa(), getAction(), msg);
                }
            }
            
            @Override
            public void onStatusChanged(Status status) {
                if (listener != null) {
                    listener.onStatusChanged(getAlisa(), getAction(), status);
                }
            }
        };
    }
    
    @Override
    public ServiceGroup addAIDLAction(String action, Class<? extends Service> serviceClass, String packageName) {
        // A random seven-letter alisa is generated; callers can recover it only through
        // getAliasSet, and a collision with an existing key leaves the action unadded.
        return addAIDLAction(action, serviceClass, packageName, RandomStringUtils.randomAlphabetic(7));
    }
    
    @Override
    public ServiceGroup addAIDLAction(String action, Class<? extends Service> serviceClass, String packageName, String alisa) {
        return addAIDLAction(action, serviceClass, packageName, alisa, false);
    }
    
    @Override
    public ServiceGroup addAIDLAction(String action, Class<? extends Service> serviceClass, String packageName, String alisa, boolean autoConnect) {
        // A duplicate alisa is ignored silently: no connector is created, autoConnect has no
        // effect, and this is still returned.
        if (!connectors.containsKey(alisa)) {
            ServiceConnector connector = templateConnector(action, alisa, serviceClass, packageName, true);
            connectors.put(alisa, connector);
            if (autoConnect)  connector.connect();
        }
        return this;
    }
    
    @Override
    public ServiceGroup addAction(String action, Class<? extends Service> serviceClass, String packageName) {
        // Unlike the AIDL overload, this passes autoConnect explicitly but with the same false
        // default.
        return addAction(action, serviceClass, packageName, RandomStringUtils.randomAlphabetic(7), false);
    }
    
    @Override
    public ServiceGroup addAction(String action, Class<? extends Service> serviceClass, String packageName, String alisa) {
        return addAction(action, serviceClass, packageName, alisa, false);
    }
    
    @Override
    public ServiceGroup addAction(String action, Class<? extends Service> serviceClass, String packageName, String alisa, boolean autoConnect) {
        if (!connectors.containsKey(alisa)) {
            ServiceConnector connector = templateConnector(action, alisa, serviceClass, packageName, false);
            connectors.put(alisa, connector);
            if (autoConnect)  connector.connect();
        }
        return this;
    }
    
    @Override
    public ServiceGroup addServiceConnector(ServiceConnector connector) {
        return addServiceConnector(connector, false);
    }
    
    @Override
    public ServiceGroup addServiceConnector(ServiceConnector connector, boolean autoConnect) {
        String alisa = this.getAlisa(connector);
        if (alisa != null && !connectors.containsKey(alisa)) {
            connectors.put(alisa, connector);
            // An already bound connector is stored without calling connect again.
            if (!connector.isBound() && autoConnect) {
                connector.connect();
            }
        }
        return this;
    }
    
    @Override
    public ServiceGroup clearActions() {
        disconnectAll();
        connectors.clear();
        return this;
    }
    
    @Override
    public void destroy() {
        this.clearActions();
    }
    
    @Override
    public void disconnectAll() {
        // Disconnecting leaves entries in the map, so start() can later reconnect them.
        Set<String> aliases = connectors.keySet();
        for (String alisa : aliases) {
            ServiceConnector connector = connectors.get(alisa);
            if (connector.isBound()) {
                connector.disconnect();
            }
        }
    }
    
    @Override
    public Set<String> getAliasSet() {
        // HashMap.keySet is a live view: removing from it removes connectors, and adds to the
        // group show up in it.
        return connectors.keySet();
    }
    
    public Context getContext() {
        return context;
    }
    
    @Override
    public ServiceConnector getService(String alisa) {
        return connectors.get(alisa);
    }
    
    @Override
    public ServiceGroup removeServiceConnector(ServiceConnector connector) {
        String alisa = this.getAlisa(connector);
        if (connectors.containsKey(alisa)) {
            connectors.remove(alisa);
        }
        return this;
    }
    
    @Override
    public ServiceGroup sendMessage(int what, Bundle data) {
        // Each alisa goes through the single-target overload, so its bound and type checks apply
        // to every connector.
        Set<String> aliases = connectors.keySet();
        for (String alisa : aliases) {
            sendMessage(alisa, what, data);
        }
        return this;
    }
    
    @Override
    public ServiceGroup sendMessage(String alisa, int what, Bundle data) {
        BasicServiceConnector connector = connectors.get(alisa);
        // Only bound Messenger connectors receive messages; unbound ones are skipped without the
        // reconnect their own sendMessage would start, and AIDL connectors are skipped entirely.
        if (connector != null && connector.isBound()) {
            if (connector instanceof ServiceConnectorImpl) {
                ((ServiceConnectorImpl) connector).sendMessage(what, data);
            }
        }
        return this;
    }
    
    @Override
    public ServiceGroup sendMessage(String[] aliases, int what, Bundle data) {
        // A null array sends nothing; a null entry is looked up as a key and is normally skipped.
        if (aliases != null) {
            for (String item : aliases) {
                sendMessage(item, what, data);
            }
        }
        return this;
    }
    
    @Override
    public ServiceGroup start() {
        // Connects lazily registered actions; e.g. two actions added with autoConnect false both
        // bind here, and a second start() reports BOUND_IGNORE for each that is still bound.
        Collection<ServiceConnector> items = connectors.values();
        for (ServiceConnector item : items) {
            String alisa = getAlisa(item);
            if (!item.isBound()) {
                item.connect();
            } else if (listener != null) {
                listener.onStatusChanged(alisa, item.getAction(), BasicServiceConnector.Status.BOUND_IGNORE);
            }
        }
        return this;
    }
}
