/*
 * Decrypts issue data with AES in counter mode from a key and an IV that are given as hex strings.
 * A new cipher is made for each call, so each chunk or stream is decrypted from the start of the
 * counter.
 */
package fi.selbenix.maggio.reader.loading;

import fi.selbenix.maggio.reader.util.StringUtils;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts issue content (AES/CTR/NoPadding) with the issue key and the data IV, both hex.
 */
public class CryptorDataProcessor implements DataProcessor {
    private final byte[] mIV;
    private final byte[] mKey;

    /**
     * Private, so instances come only from newAESNoPaddingDecryptor.
     */
    private CryptorDataProcessor(byte[] iv, byte[] key) {
        mIV = iv;
        mKey = key;
    }

    public static DataProcessor newAESNoPaddingDecryptor(String ivHex, String keyHex) {
        return new CryptorDataProcessor(StringUtils.hexStringToByteArray(ivHex), StringUtils.hexStringToByteArray(keyHex));
    }

    private Cipher newCipher() {
        try {
            // With CTR and no padding, the output is exactly as long as the input.
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mKey, "AES"), new IvParameterSpec(mIV));
            return cipher;
        } catch (GeneralSecurityException e) {
            // Setup errors are thrown as unchecked exceptions, because the DataProcessor methods
            // declare none.
            throw new IllegalStateException("Cannot set up decryption", e);
        }
    }

    @Override
    public byte[] processOnlyChunk(byte[] data) {
        try {
            return newCipher().doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }

    @Override
    public InputStream processStream(InputStream in) {
        // The stream decrypts lazily as it is read, and closing it also closes the wrapped stream.
        return new CipherInputStream(in, newCipher());
    }
}
