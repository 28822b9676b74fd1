package com.evtania.app.service;

/**
 * A connector to a service that talks through its own AIDL interface.
 */
public interface AIDLServiceConnector extends ServiceConnector {
}
