package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

/**
 * Encrypts and decrypts whole files with RC4 under the plug-in's file key.
 */
public class FileEncryption {

    /** Encrypts the file in place. */
    public static boolean encryptFile(File file) {
        return rc4(file, file);
    }

    /** Decrypts the file in place. */
    public static boolean decryptFile(File file) {
        return rc4(file, file);
    }

    /** Writes the decrypted content of src to dst (made or overwritten); src stays encrypted. */
    public static boolean decryptFileInCoverly(File src, File dst) {
        return rc4(src, dst);
    }

    private static boolean rc4(File src, File dst) {
        if (!src.isFile()) {
            return false;
        }
        try {
            byte[] data = Files.readAllBytes(src.toPath());
            byte[] out = RC4Encryption.os_decrypt(data, data.length, RC4Encryption.F_KEY);
            File parent = dst.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            FileOutputStream os = new FileOutputStream(dst);
            try {
                os.write(out);
            } finally {
                os.close();
            }
            return true;
        } catch (IOException e) {
            LogUtils.oe("FileEncryption", e);
            return false;
        }
    }
}
