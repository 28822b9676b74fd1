package com.evtania.app.support;

/**
 * Told when a document service of the SDK is attached or detached.
 */
public interface DocumentServiceBindEvents {
    void onAttached(String serviceName);

    void onDetached(String serviceName);
}
