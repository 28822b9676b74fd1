// Stand-in for the hybrid engine's decoder of its packaged, encrypted config (the engine can't be had): it decodes nothing.
package org.sytavik.wbpalmstar.acedes;

import java.io.InputStream;

public class ACEDes {

    /** The stand-in knows no encrypted form: nothing counts as encrypted. */
    public static boolean isEncrypted(InputStream is) {
        return false;
    }

    /** Decodes nothing: there is no key or cipher here, so no content comes back. */
    public static String htmlDecode(byte[] data, String name) {
        return null;
    }
}
