/*
 * Static helpers for the binary message stack: hex and byte conversion, random 16-byte ids, AES
 * encryption and decryption, parsing of message bodies through BinMessageReader, and range checks
 * on numeric user ids. The only shared state is one lazily created Cipher that encrypt and decrypt
 * both reuse. Because both methods are static synchronized, only one caller uses that Cipher at a
 * time.
 */
package com.belraren.blink.engine.binstack.util;

import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinBody;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinMessage;
import com.belraren.blink.engine.binstack.bintransaction.binmessage.BinMessageReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BinHelper {

    public static final String COMMA = ",";
    public static final String EmptyString = "";
    public static final boolean HAS_PUBLIC_FUNCTION = true;
    public static final long PUBLIC_USERID_START = 600_000_000_000L;
    public static final long PUBLIC_USERID_END = 699_999_999_999L;
    public static final long ROBOT_USERID_START = 100_000;
    public static final long ROBOT_USERID_END = 200_000;
    public static byte[] token;


    /**
     * Each byte becomes exactly two uppercase hex digits. Formatter treats a negative byte as
     * unsigned, so {0x0A, -1} yields "0AFF". An empty array yields "".
     */
    public static String bytes2Hex(byte[] bytes) {
        StringBuilder sBuilder = new StringBuilder();
        for (byte b : bytes) {
            sBuilder.append(String.format("%02X", b));
        }
        return sBuilder.toString();
    }
    private static Cipher cipher = null;
    public static synchronized byte[] decrypt(byte[] data,byte[] key ,byte[] iv) throws Exception {
        if(cipher==null)
            cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
        // The 16-byte AES-128 key is the first 8 bytes of key followed by the first 8 bytes of iv.
        // Both arrays need at least 8 bytes or put throws. In ECB mode iv serves only as key
        // material.
        ByteBuffer content = ByteBuffer.allocate(16);
        content.put(key,0,8);
        content.put(iv,0,8);
        SecretKeySpec keySpec = new SecretKeySpec(content.array(),"AES");
        cipher.init(Cipher.DECRYPT_MODE,keySpec);
        return cipher.doFinal(data);
    }

    public static synchronized byte[] encrypt(byte[] data,byte[] key ,byte[] iv) throws Exception{
        if(cipher==null)
            cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
        // Builds the same key as decrypt, so calls with the same key and iv round-trip. PKCS5
        // padding rounds output up to the next multiple of 16, so a 16-byte input gives 32 bytes.
        ByteBuffer content = ByteBuffer.allocate(16);
        content.put(key,0,8);
        content.put(iv,0,8);
        SecretKeySpec keySpec = new SecretKeySpec(content.array(),"AES");
        cipher.init(Cipher.ENCRYPT_MODE,keySpec);
        return cipher.doFinal(data);

    }

    public static ArrayList<BinBody> getBodysFromBytes(byte[] bytes){
        BinMessage message = BinMessageReader.parse(bytes);
        return (ArrayList<BinBody>) message.getBodys();
    }

    /**
     * Start is inclusive and end exclusive, so 100000 counts as a robot id and 200000 does not.
     */
    public static boolean isRobot(long userId) {
        return userId >= ROBOT_USERID_START && userId < ROBOT_USERID_END;
    }

    public static boolean isPublicId(long userId) {
        if (!HAS_PUBLIC_FUNCTION)
            return false;
        return userId >= PUBLIC_USERID_START && userId <= PUBLIC_USERID_END;
    }

    public static boolean isGroupId(long userId){
        return userId >= 900000000000L && userId <=900999999999L;
    }

    public static boolean isEmpty(String str) {
        return (str == null) || str.equals(EmptyString);
    }

    public static String getHexUUID() {
        return bytes2Hex(getUUID());
    }

    /**
     * The least significant half is written first, then the most significant half. array() returns
     * the whole backing array, so the flip does not change the result.
     */
    public static byte[] getUUID() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer bb = ByteBuffer.allocate(16);
        bb.putLong(uuid.getLeastSignificantBits());
        bb.putLong(uuid.getMostSignificantBits());
        bb.flip();
        return bb.array();
    }

    /**
     * Returns the fewest little-endian bytes that hold l. For 0x1234, numberOfLeadingZeros is 51,
     * 51/8 is 6, len is 2 and the result is {0x34, 0x12}. A negative l has no leading zeros and
     * takes all 8 bytes.
     */
    public static byte[] long2Bytes(long l){
        int len = 8-Long.numberOfLeadingZeros(l)/8;
        // Zero would give len 0, so it is returned as one zero byte instead.
        if (l == 0d) {
            return new byte[]{0};
        }
        byte[] b = new byte[len];
        for(int i=0; i<len; i++){
            b[i] = (byte)(l>>>(8*i));
        }
        return b;
    }

    public static BinMessage parseMsgFromBody(BinBody body){
        return BinMessageReader.parse(body.getValue());
    }

    /**
     * A trailing odd character is ignored and case does not matter. "0aF" gives {0x0A}, and "0aFf"
     * gives {0x0A, 0xFF}.
     */
    public static byte[] toByteArray(String hexString) {
        hexString = hexString.toLowerCase();
        final byte[] byteArray = new byte[hexString.length() / 2];
        int k = 0;
        for (int i = 0; i < byteArray.length; i++) {//因为是16进制，最多只会占用4位，转换成字节需要两个16进制的字符，高位在先
            byte high = (byte) (Character.digit(hexString.charAt(k), 16) & 0xff);
            byte low = (byte) (Character.digit(hexString.charAt(k + 1), 16) & 0xff);
            byteArray[i] = (byte) (high << 4 | low);
            k += 2;
        }
        return byteArray;
    }
}
