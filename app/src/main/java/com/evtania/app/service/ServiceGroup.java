/*
 * Declares a group of service connectors kept under aliases. Services are added by action, service
 * class and package, as plain or AIDL connectors, optionally with an alias and an autoConnect
 * flag. Messages go to every connector, to one alias or to several aliases. The adding, removing
 * and sending methods return the group, so calls can be chained.
 */
package com.evtania.app.service;

import android.app.Service;
import android.os.Bundle;

import java.util.Set;

/**
 * A set of service connectors, each under its alias.
 */
public interface ServiceGroup {
    ServiceGroup addAIDLAction(String action, Class<? extends Service> serviceClass, String packageName);

    ServiceGroup addAIDLAction(String action, Class<? extends Service> serviceClass, String packageName, String alisa);

    ServiceGroup addAIDLAction(String action, Class<? extends Service> serviceClass, String packageName, String alisa, boolean autoConnect);

    ServiceGroup addAction(String action, Class<? extends Service> serviceClass, String packageName);

    ServiceGroup addAction(String action, Class<? extends Service> serviceClass, String packageName, String alisa);

    ServiceGroup addAction(String action, Class<? extends Service> serviceClass, String packageName, String alisa, boolean autoConnect);

    ServiceGroup addServiceConnector(ServiceConnector connector);

    ServiceGroup addServiceConnector(ServiceConnector connector, boolean autoConnect);

    ServiceGroup clearActions();

    void destroy();

    void disconnectAll();

    Set<String> getAliasSet();

    ServiceConnector getService(String alisa);

    ServiceGroup removeServiceConnector(ServiceConnector connector);

    ServiceGroup sendMessage(int what, Bundle data);

    ServiceGroup sendMessage(String alisa, int what, Bundle data);

    ServiceGroup sendMessage(String[] aliases, int what, Bundle data);

    ServiceGroup start();
}
