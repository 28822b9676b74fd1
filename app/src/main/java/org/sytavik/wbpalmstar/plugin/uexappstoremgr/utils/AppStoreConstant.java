package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

/**
 * The type that the app store's classes implement. Each class holds the constants it uses itself,
 * so this one declares none.
 */
public interface AppStoreConstant {
}
