/*
 * Decrypts text laid out as Base64 ciphertext, a colon, then a Base64 IV, using AES in CBC mode
 * with PKCS5 padding and a key made from the UTF-8 bytes of a string; every failure is rethrown
 * unchecked.
 */
package mx.gob.tallelix.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    private static String CIPHER_NAME = "AES/CBC/PKCS5PADDING";

    public static String decrypt(String key, String encrypted) {
        try {
            String[] parts = encrypted.split(":");

            IvParameterSpec iv = new IvParameterSpec(Base64.decode(parts[1], Base64.DEFAULT));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance(CIPHER_NAME);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] original = cipher.doFinal(Base64.decode(parts[0], Base64.DEFAULT));
            // The plaintext bytes become text through the platform default charset, not UTF-8.
            return new String(original);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
