/*
 * Converts between byte arrays and uppercase hex text, two digits per byte, high nibble first.
 */
package org.sytavik.wbpalmstar.plugin.uexdataanalysis.encryption;

public class HexConverter {

	private static final String hexStr = "0123456789ABCDEF";
	
	public static String BinaryToHexString(byte[] bytes){
        String result = "";
        for (int i=0; i < bytes.length; i++){
                // Masking before the shift keeps negative bytes in range: byte -1 gives 0xF0 >> 4
                // = 15, so "FF".
                String hex = String.valueOf(hexStr.charAt((bytes[i] & 0xF0) >> 4));
                        hex += String.valueOf(hexStr.charAt(bytes[i] & 0x0F));
                        result += hex;
        }
        return result;
	}

	public static byte[] HexStringToBinary(String hex){
	        //hexString的长度对2取整，作为bytes的长度
	        int len = hex.length()/2;
	        byte[] bytes = new byte[len];
	        byte high = 0;//字节高四位
	        byte low = 0;//字节低四位

	        for(int i=0;i<len;i++) {
	                //左移四位得到高位
	                high = (byte) ((hexStr.indexOf(hex.charAt(2*i)))<<4);
	                low = (byte) hexStr.indexOf(hex.charAt(2*i+1));
	                // For "3C": high = 3 << 4 = 0x30, low = 12, and OR gives 0x3C; an odd trailing
	                // digit is never read.
	                bytes[i] = (byte) (high|low);//高低位做或运算
	        }
	        return bytes;
	}
}
