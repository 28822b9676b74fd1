package org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo;

/**
 * The last progress value sent and when, so that progress is not reported more often than needed.
 */
public class RemoveDupByTimeVO {
    public int actionId = -1;
    public long time = 0;
}
