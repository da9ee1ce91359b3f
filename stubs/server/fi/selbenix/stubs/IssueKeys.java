/*
 * Stand-in helper for the issue stand-in (IssueService): where an issue is served, and its keys.
 * Not the real distribution service's keys: each issue's content key and ivs are derived from its
 * guid, so the stand-in and the tests agree on them without storing any.
 */
package fi.selbenix.stubs;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class IssueKeys {
    private IssueKeys() {
    }

    public static String archiveUrl(StubServer server, String guid) {
        return server.baseUrl() + "issues/" + guid + "/archive.zip";
    }

    public static String metadataUrl(StubServer server, String guid) {
        return server.baseUrl() + "issues/" + guid + "/metadata.xml";
    }

    /** The iv that the issue's content key is encrypted with (issues.json "iv"). */
    public static String issueIvHex(String guid) {
        return derive("issue-iv:", guid);
    }

    /** The iv of the issue's content (issues.json "source_iv"). */
    public static String sourceIvHex(String guid) {
        return derive("source-iv:", guid);
    }

    /** The AES key that the issue's metadata and archive are encrypted with. */
    public static String contentKeyHex(String guid) {
        return derive("content-key:", guid);
    }

    /** The content key, encrypted with the app's data key and the issue iv (issues.json "key"). */
    public static String encryptedIssueKeyHex(String guid, String appKeyHex, String issueIvHex) {
        return hex(crypt(fromHex(contentKeyHex(guid)), appKeyHex, issueIvHex));
    }

    /** AES/CTR/NoPadding, the same both ways. */
    public static byte[] crypt(byte[] data, String keyHex, String ivHex) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fromHex(keyHex), "AES"), new IvParameterSpec(fromHex(ivHex)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String derive(String purpose, String guid) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((purpose + guid).getBytes(StandardCharsets.UTF_8));
            return hex(digest).substring(0, 32);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
