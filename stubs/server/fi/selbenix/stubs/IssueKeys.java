/*
 * Stand-in helper (temporary until the issue stand-in lands): where the issue stand-in serves an
 * issue, and its keys.
 */
package fi.selbenix.stubs;

final class IssueKeys {
    private IssueKeys() {
    }

    static String archiveUrl(StubServer server, String guid) {
        return server.baseUrl() + "issues/" + guid + "/archive.zip";
    }

    static String metadataUrl(StubServer server, String guid) {
        return server.baseUrl() + "issues/" + guid + "/metadata.xml";
    }

    static String issueIvHex(String guid) {
        return "000102030405060708090a0b0c0d0e0f";
    }

    static String sourceIvHex(String guid) {
        return "000102030405060708090a0b0c0d0e0f";
    }

    static String encryptedIssueKeyHex(String guid, String appKeyHex, String issueIvHex) {
        return "00";
    }
}
