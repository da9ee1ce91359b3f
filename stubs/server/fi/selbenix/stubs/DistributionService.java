/*
 * Stand-in for the distribution service (not the real service). Under /dist/ it answers:
 * - the app config ("who-am-i", GET /dist/?bundle_identifier=...): stubs/data/appconfig.json with
 *   ${BASE} replaced by this server's address, so every URL in it points here;
 * - GET or POST /dist/v2/issues.json: the issues made from stubs/data/issues/<guid>/metadata.xml and
 *   stubs/data/distribution/catalog.json (id, product, whether free, purchase options). Each issue
 *   gets its variant with the archive and metadata URLs of the issue stand-in; the content key,
 *   encrypted with the app config's key and the issue iv, is given only for issues the caller may
 *   read: free ones, or those of the signed-in user's products (LoginService.productsOf). Also a
 *   "token" and "product_access";
 * - GET /dist/covers/<guid>.jpg: an issue's first page image, its cover;
 * - POST /dist/analytics: the HTTP analytics sink; received() lists the bodies it got.
 * The app config and the issues answers carry an ETag; a matching If-None-Match gets 304. While
 * setDown(true) holds, every request under /dist/ gets 503, as from a service that is down.
 */
package fi.selbenix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class DistributionService implements HttpHandler {
    public static final String PATH = "/dist/";

    private static final String JSON = "application/json; charset=utf-8";
    private static final List<String> sAnalytics = Collections.synchronizedList(new ArrayList<String>());

    private static volatile boolean sDown;

    private final StubServer mServer;

    public DistributionService(StubServer server) {
        mServer = server;
    }

    /** The bodies that reached the analytics sink, oldest first. */
    public static List<String> received() {
        synchronized (sAnalytics) {
            return new ArrayList<>(sAnalytics);
        }
    }

    /** Makes the service answer 503 (down) or again as usual. */
    public static void setDown(boolean down) {
        sDown = down;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (sDown) {
            StubServer.sendText(exchange, 503, "text/plain", "service unavailable");
            return;
        }
        try {
            String path = exchange.getRequestURI().getPath().substring(PATH.length());
            if (path.isEmpty()) {
                sendWithETag(exchange, appConfig().toString());
            } else if (path.equals("v2/issues.json")) {
                StubServer.readBody(exchange);
                sendWithETag(exchange, issues(exchange.getRequestHeaders().getFirst("Authorization")).toString());
            } else if (path.startsWith("covers/") && path.endsWith(".jpg")) {
                File cover = cover(path.substring("covers/".length(), path.length() - ".jpg".length()));
                if (cover == null) {
                    StubServer.sendText(exchange, 404, null, null);
                } else {
                    StubServer.send(exchange, 200, "image/jpeg", Files.readAllBytes(cover.toPath()));
                }
            } else if (path.equals("analytics") && "POST".equals(exchange.getRequestMethod())) {
                sAnalytics.add(new String(StubServer.readBody(exchange), StandardCharsets.UTF_8));
                StubServer.sendText(exchange, 204, null, null);
            } else {
                StubServer.sendText(exchange, 404, null, null);
            }
        } catch (RuntimeException e) {
            StubServer.sendText(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /** Sends the JSON body with its ETag, or 304 when the request names that ETag. */
    static void sendWithETag(HttpExchange exchange, String body) throws IOException {
        String etag;
        try {
            etag = "\"" + IssueKeys.hex(MessageDigest.getInstance("SHA-1").digest(body.getBytes(StandardCharsets.UTF_8))) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            StubServer.sendText(exchange, 304, null, null);
        } else {
            StubServer.sendText(exchange, 200, JSON, body);
        }
    }

    private JsonObject appConfig() throws IOException {
        String text = new String(Files.readAllBytes(new File(mServer.dataDir(), "appconfig.json").toPath()), StandardCharsets.UTF_8);
        return new JsonParser().parse(text.replace("${BASE}", mServer.baseUrl())).getAsJsonObject();
    }

    private JsonObject issues(String authorization) throws IOException {
        JsonObject config = appConfig();
        Set<String> userProducts = LoginService.productsOf(mServer.dataDir(), authorization);
        JsonObject catalog = new JsonParser().parse(new String(Files.readAllBytes(
                new File(mServer.dataDir(), "distribution/catalog.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();

        JsonArray issues = new JsonArray();
        JsonArray access = new JsonArray();
        List<String> products = new ArrayList<>();
        for (JsonElement element : catalog.getAsJsonArray("issues")) {
            JsonObject entry = element.getAsJsonObject();
            String guid = entry.get("guid").getAsString();
            String productTag = entry.get("product_tag").getAsString();
            boolean readable = entry.get("free").getAsBoolean() || userProducts.contains(productTag);
            String metadata = new String(Files.readAllBytes(new File(issueDir(guid), "metadata.xml").toPath()), StandardCharsets.UTF_8);

            JsonObject issue = new JsonObject();
            issue.addProperty("id", entry.get("id").getAsInt());
            issue.addProperty("guid", guid);
            issue.addProperty("name", element(metadata, "issuedescription"));
            issue.addProperty("product_name", attribute(metadata, "product_name"));
            issue.addProperty("product_tag", productTag);
            issue.addProperty("published_at", isoDate(attribute(metadata, "published_date")));
            issue.addProperty("description", element(metadata, "longdescription"));

            File cover = cover(guid);
            BufferedImage image = ImageIO.read(cover);
            JsonObject masterCover = new JsonObject();
            masterCover.addProperty("url", mServer.baseUrl() + "dist/covers/" + guid + ".jpg");
            masterCover.addProperty("width", image.getWidth());
            masterCover.addProperty("height", image.getHeight());
            issue.add("master_cover", masterCover);

            JsonObject versions = new JsonObject();
            versions.addProperty("metadata_version", Integer.parseInt(attribute(metadata, "metadata_version")));
            versions.addProperty("package_version", Integer.parseInt(attribute(metadata, "package_version")));
            issue.add("version_state", versions);

            if (entry.has("iap_products")) {
                issue.add("iap_products", entry.get("iap_products"));
            }

            JsonObject variant = new JsonObject();
            variant.addProperty("archive_url", IssueKeys.archiveUrl(mServer, guid));
            variant.addProperty("metadata_url", IssueKeys.metadataUrl(mServer, guid));
            if (readable) {
                String issueIv = IssueKeys.issueIvHex(guid);
                variant.addProperty("key", IssueKeys.encryptedIssueKeyHex(guid, config.get("key").getAsString(), issueIv));
                variant.addProperty("iv", issueIv);
                variant.addProperty("source_iv", IssueKeys.sourceIvHex(guid));
            }
            JsonObject variants = new JsonObject();
            variants.add(attribute(metadata, "display_type"), variant);
            issue.add("all_variants", variants);
            issues.add(issue);

            if (!products.contains(productTag)) {
                products.add(productTag);
                JsonObject productAccess = new JsonObject();
                productAccess.addProperty("product_tag", productTag);
                productAccess.addProperty("access", readable);
                if (!readable) {
                    productAccess.addProperty("message", "Sign in or subscribe to read " + attribute(metadata, "product_name"));
                    productAccess.addProperty("action_title", "Subscribe");
                    productAccess.addProperty("action_url", mServer.baseUrl() + "account/register");
                }
                access.add(productAccess);
            }
        }

        JsonObject response = new JsonObject();
        response.add("issues", issues);
        response.addProperty("token", UUID.nameUUIDFromBytes(String.valueOf(authorization).getBytes(StandardCharsets.UTF_8)).toString());
        response.add("product_access", access);
        return response;
    }

    private File issueDir(String guid) {
        return new File(mServer.dataDir(), "issues/" + guid);
    }

    /** The first page image that the metadata names. */
    private File cover(String guid) throws IOException {
        File metadataFile = new File(issueDir(guid), "metadata.xml");
        if (guid.contains("/") || guid.contains("..") || !metadataFile.isFile()) {
            return null;
        }
        String metadata = new String(Files.readAllBytes(metadataFile.toPath()), StandardCharsets.UTF_8);
        return new File(issueDir(guid), element(metadata, "ppreview").substring("file://".length()));
    }

    private static String attribute(String xml, String name) {
        Matcher matcher = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String element(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    /** "2019-03-01 08:00:00 +0200" becomes "2019-03-01T08:00:00+02:00". */
    private static String isoDate(String date) {
        Matcher matcher = Pattern.compile("(\\S+) (\\S+) ([+-]\\d\\d)(\\d\\d)").matcher(date);
        if (!matcher.matches()) {
            return null;
        }
        return matcher.group(1) + "T" + matcher.group(2) + matcher.group(3) + ":" + matcher.group(4);
    }
}
