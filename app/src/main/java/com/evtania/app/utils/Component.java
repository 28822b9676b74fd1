package com.evtania.app.utils;

/**
 * Whether the mobile-editing component is part of this app: the office app's client interfaces are on the class
 * path.
 */
public final class Component {

    private Component() {
    }

    public static boolean enabled() {
        try {
            Class.forName("cn.wps.moffice.service.OfficeService");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
