/*
 * Converts between byte arrays and lowercase hex strings, and decrypts data with AES in counter
 * mode using a key and IV given in hex.
 */
package fi.selbenix.maggio.reader.util;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hex conversion and the decryption of issue keys.
 */
public class StringUtils {
    private StringUtils() {
    }

    public static byte[] hexStringToByteArray(String hex) {
        int length = hex.length();
        if (length % 2 != 0) {
            throw new IllegalArgumentException("Hex string of odd length");
        }
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            // Each pair of hex digits becomes one byte, so "0aff" gives {10, -1}; a non-hex
            // character makes parseInt throw NumberFormatException.
            bytes[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return bytes;
    }

    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff makes -1 print as ff, and Locale.US keeps the digits ASCII.
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Decrypts data (AES/CTR/NoPadding) with a hex key and a hex IV.
     */
    public static byte[] decryptBytes(byte[] data, String keyHex, String ivHex) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // AES accepts 16, 24 or 32 key bytes and CTR needs a 16-byte IV; other lengths throw a
            // GeneralSecurityException, which is rethrown unchecked.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hexStringToByteArray(keyHex), "AES"),
                    new IvParameterSpec(hexStringToByteArray(ivHex)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }
}
