package net.valnerel.cmapi.util;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC decryption of the account block that the QR login server returns (AuthClientApi).
 * No padding is removed: the caller trims the trailing filler of the decrypted text itself.
 */
public class CryptAES {

    /**
     * @param key  16, 24 or 32 key bytes (AuthClientApi passes the 16-byte key followed by its
     *             MD5, i.e. an AES-256 key)
     * @param iv   initialisation vector; its first 16 bytes are used
     * @param data cipher text, a whole number of 16-byte blocks
     * @return the plain bytes, or null when any argument is unusable or decryption fails
     */
    public static byte[] decode(byte[] key, byte[] iv, byte[] data) {
        if (key == null || iv == null || data == null || iv.length < 16
                || data.length == 0 || data.length % 16 != 0) {
            return null;
        }
        if (key.length != 16 && key.length != 24 && key.length != 32) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Arrays.copyOf(iv, 16)));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
