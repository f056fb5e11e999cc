/*
 * Symmetric encrypt and decrypt pair; decrypt reverses encrypt only with a key whose first 16
 * UTF-8 bytes match.
 */
package free.unblock.vpnpro.utils;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The backend's encoding: AES/ECB/PKCS5Padding, Base64 (NO_WRAP) text. The AES key is the first 16
 * bytes of the key string's UTF-8, padded with zeros when shorter.
 */
public class CryptoUtils {

    public static String encrypt(String plain, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // copyOf cuts longer keys, so keys that differ only after byte 16 act the same.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 16), "AES"));
        // Padding rounds up to whole 16-byte blocks: 5 plain bytes give 16 cipher bytes (24 Base64
        // characters); 16 plain bytes give 32 (44 characters).
        return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static String decrypt(String cipherText, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 16), "AES"));
        // A wrong key or damaged text usually throws, from the padding check or the Base64 decode,
        // rather than returning text.
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), "UTF-8");
    }
}
