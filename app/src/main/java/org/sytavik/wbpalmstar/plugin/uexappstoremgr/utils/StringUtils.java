package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

/** The same JSON text helpers as the EMM plug-in's. */
public class StringUtils extends org.sytavik.wbpalmstar.plugin.uexemm.utils.StringUtils {
}
