package org.sytavik.wbpalmstar.plugin.uexappstoremgr.vo;

/**
 * A grid (branch store) entry as stored in the "gridlist" preferences.
 */
public class GridVO {
    public String url;
}
