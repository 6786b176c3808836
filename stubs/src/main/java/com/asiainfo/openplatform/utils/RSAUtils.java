package com.asiainfo.openplatform.utils;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Stand-in for the ESB client SDK's RSA helpers: PKCS#1 RSA, block by block, carried as Base64.
 * Keys are Base64 X.509 (public) or PKCS#8 (private).
 */
public class RSAUtils {

    public static String encryptByPublicKey(String text, String key) throws Exception {
        return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, publicKey(key), text.getBytes("UTF-8")));
    }

    public static String decryptByPrivateKey(String data, String key) throws Exception {
        return new String(crypt(Cipher.DECRYPT_MODE, privateKey(key), Base64.getDecoder().decode(data)), "UTF-8");
    }

    private static PublicKey publicKey(String key) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
    }

    public static PrivateKey privateKey(String key) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
    }

    /**
     * Encrypts or decrypts data one RSA block at a time; an encrypted block holds 11 bytes less
     * than the key's length for the padding.
     */
    private static byte[] crypt(int mode, Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        int blockSize = ((RSAKey) key).getModulus().bitLength() / 8 - (mode == Cipher.ENCRYPT_MODE ? 11 : 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }
}
