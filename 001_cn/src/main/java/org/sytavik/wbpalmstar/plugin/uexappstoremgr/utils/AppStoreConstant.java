package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

/**
 * Constants shared by the app store's classes.
 */
public interface AppStoreConstant {
}
