/*
 * Turns an encoded identifier back into readable form: dashes are dropped, the rest is read back
 * to front with dashes re-inserted, and each hex letter and digit is swapped through a fixed
 * substitution table.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

public class AppEncryption {
    public static String decodeStr(String strData) {
        String str = "";
        String strTo = "";
        char b[] = { 'd', 'b', 'e', 'a', 'f', 'c' };
        char c[] = { '2', '4', '0', '9', '7', '1', '5', '8', '3', '6' };
        for (int i = 0; i < strData.length(); i++) {
            if (strData.charAt(i) != '-')
                str += strData.charAt(i);
        }
        // Dashes go before output positions 8, 12, 16 and 20, so a 32-character input comes back
        // grouped 8-4-4-4-12.
        for (int i = 0; i < str.length(); i++) {
            if (i == 8 || i == 12 || i == 16 || i == 20)
                strTo += "-";
            strTo += str.charAt(str.length() - i - 1);
        }
        str = "";
        for (int i = 0; i < strTo.length(); i++) {
            int x = (int) strTo.charAt(i);
            // Only 'a'..'f' and '0'..'9' are substituted; uppercase and other characters pass
            // through unchanged.
            if (x >= 97 && x <= 102) {
                x -= 97;
                x = b[x];
            } else if (x >= 48 && x <= 57) {
                x -= 48;
                x = c[x];
            }
            str += (char) x;
        }
        return str;
    }

}
