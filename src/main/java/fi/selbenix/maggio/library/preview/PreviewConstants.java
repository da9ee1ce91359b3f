/*
 * Keys for stored preview values and the author service endpoint, plus a format whose %s fills in
 * the host's first label.
 */
package fi.selbenix.maggio.library.preview;

public interface PreviewConstants {

    String KEY_AUTH_RESPONSE = "preview.authResponse";
    String KEY_ACCOUNT_NAME = "preview.accountName";

    String AUTHOR_ENDPOINT = "https://author.service.example";
    String AUTHOR_ENDPOINT_FORMAT = "https://%s.service.example";

}
