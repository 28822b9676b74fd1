package com.evtania.app.service;

/**
 * A connector to a Messenger service of this app.
 */
public interface ServiceConnector extends BasicServiceConnector {
}
