package org.sytavik.wbpalmstar.plugin.uexappstoremgr;

/**
 * Told when a piece of work is done.
 */
public class ECallback {

    public void callback(Object result) {
    }
}
