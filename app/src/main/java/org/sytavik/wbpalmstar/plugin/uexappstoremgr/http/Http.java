package org.sytavik.wbpalmstar.plugin.uexappstoremgr.http;

/**
 * The check_service switch for the store's connections: the EMM plug-in's. They always check the server's
 * certificate against the trusted ones, whichever way the switch is set.
 */
public class Http extends org.sytavik.wbpalmstar.plugin.uexemm.http.Http {
}
