/*
 * Exposes one permission name as a compile-time string constant.
 */
package org.sytavik.wbpalmstar.widgetone.uex115757731;

public final class Manifest {
  public static final class permission {
    /**
     * Being a constant, it is inlined into referencing classes.
     */
    public static final String MIPUSH_RECEIVE = "cn.com.scal.portal.permission.MIPUSH_RECEIVE";
  }
}
