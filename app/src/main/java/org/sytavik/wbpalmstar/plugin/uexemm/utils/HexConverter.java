/*
 * Converts bytes to and from uppercase hex text, two characters per byte, for values stored as
 * strings.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

/**
 * 16进制的字节码转换
 *
 */
public class HexConverter {

    private static final String hexStr = "0123456789ABCDEF";

    /**
     * 把16进制字符串转换成二进制字节码
     *
     * @param hexString
     * @return
     */
    public static byte[] hexStringToBinary(String hexString) {
        // A trailing odd character is ignored, and only uppercase digits are recognized; for
        // example, "4A" gives 4<<4|10 = 0x4A.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            // 先取出高位的值,高位左移4位后与低位的值进行or操作
            result[i] = (byte) ((byte) (hexStr
                    .indexOf(hexString.charAt(i * 2)) << 4) | (byte) hexStr
                    .indexOf(hexString.charAt(i * 2 + 1)));
        }

        return result;
    }

    /**
     * 二进制字节码转换成16进制字符串
     *
     * @param b
     * @return
     */
    public static String binaryToHexString(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xF0 and 0x0F avoids sign extension, so the byte -1 becomes "FF".
            result += String.valueOf(hexStr.charAt((b[i] & 0xF0) >> 4))
                    + String.valueOf(hexStr.charAt((b[i] & 0x0F)));
        }
        return result;
    }
}
