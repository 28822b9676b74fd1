/*
 * Reads device identifiers: the CPU serial from /proc/cpuinfo and the Wi-Fi MAC address. Both file
 * reads run a shell cat command, read its output line by line, and then destroy the process and
 * close its streams. getMacAddress asks WifiManager first and falls back to the wlan0 address file
 * only when isValidMac rejects that answer.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class DeviceInfo {

    /**
     * Returns the trimmed text after the first colon of the first line containing "Serial", so
     * "Serial : 00ab" gives "00ab". If no such line exists or the command fails, the sixteen-zero
     * default is returned.
     */
    public static String getCPUSerial() {
        String str = "", strCPU = "", cpuAddress = "0000000000000000";
        try {
            Process pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            try {
                for (; null != str; ) {
                    str = input.readLine();
                    if (str != null) {
                        if (str.indexOf("Serial") > -1) {
                            strCPU = str.substring(str.indexOf(":") + 1,
                                    str.length());
                            cpuAddress = strCPU.trim();
                            break;
                        }
                    } else {
                        break;
                    }
                }
            } finally {
                // Runs both when the loop breaks on a match and when it reaches the end of output,
                // so the child process is destroyed and its pipes are closed either way.
                pp.destroy();
                input.close();
                pp.getOutputStream().close();
                pp.getErrorStream().close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return cpuAddress;
    }

    /**
     * Returns the trimmed first line of the wlan0 address file, or "" when the output is empty or
     * the command fails.
     */
    private static String getMac() {
        String str = "", strMAC = "", macAddress = "";
        try {
            Process pp = Runtime.getRuntime().exec(
                    "cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            try {
                for (; null != str; ) {
                    str = input.readLine();
                    if (str != null) {
                        strMAC = str.trim();
                        break;
                    }
                }
            } finally {
                pp.destroy();
                input.close();
                pp.getOutputStream().close();
                pp.getErrorStream().close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        macAddress = strMAC;
        return macAddress;
    }

    public static String getMacAddress(Context context) {
        String mac = null;
        try {
            // Any failure here, such as a missing Wi-Fi service, is swallowed and leaves mac null.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            mac = wifiInfo.getMacAddress();
        } catch (Exception e) {

        }
        if (!isValidMac(mac)) {
            // Where the file can't be read either, a placeholder from Wi-Fi is kept as before.
            String fileMac = getMac();
            // An empty Wi-Fi answer is always replaced, even by an empty file result, so a failed
            // Wi-Fi lookup returns "" rather than null.
            if (TextUtils.isEmpty(mac) || !TextUtils.isEmpty(fileMac))
                mac = fileMac;
        }
        return mac;
    }

    private static boolean isValidMac(String mac) {
        // Null, empty, or "020000000000" (colons ignored) counts as invalid and triggers the file fallback.
        if (TextUtils.isEmpty(mac) || "020000000000".equals(mac.replace(":", "")))
            return false;
        return true;
    }

}
