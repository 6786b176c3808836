package com.asiainfo.openplatform.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the ESB client SDK's AES helpers: AES/ECB/PKCS5Padding over UTF-8 text, carried as
 * upper-case hex.
 */
public class SecurityUtils {

    private static final String HEX = "0123456789ABCDEF";

    public static byte[] decodeHexUpper(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String encodeAES256HexUpper(String text, byte[] key) throws Exception {
        byte[] data = aes(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
        }
        return hex.toString();
    }

    public static String decodeAES256HexUpper(String hex, byte[] key) throws Exception {
        return new String(aes(Cipher.DECRYPT_MODE, key).doFinal(decodeHexUpper(hex)), "UTF-8");
    }

    private static Cipher aes(int mode, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
