package org.sytavik.wbpalmstar.plugin.uexMDM.encryption;

import java.io.UnsupportedEncodingException;

import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;

/**
 * Text encryption of the contacts backup: RC4 (the checkout's RC4Encryption, under its file key), as hex text.
 */
public class RC4Encryptor {

    public static String encry_RC4_string(String text) throws UnsupportedEncodingException {
        byte[] data = text.getBytes("UTF-8");
        return HexConverter.binaryToHexString(RC4Encryption.os_decrypt(data, data.length, RC4Encryption.F_KEY));
    }

    public static String decry_RC4(String hex) throws UnsupportedEncodingException {
        byte[] data = HexConverter.hexStringToBinary(hex.trim());
        return new String(RC4Encryption.os_decrypt(data, data.length, RC4Encryption.F_KEY), "UTF-8");
    }
}
