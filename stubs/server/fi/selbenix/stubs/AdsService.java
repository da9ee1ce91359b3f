/*
 * Stand-in for the ads service that the ads SDK (fi.selbenix.ads) talks to. Not the real service:
 * it serves, under /ads/, what the SDK asks for, computed from stubs/data/ads/:
 *   android/mraid/83.mraid.js                 mraid.js (Last-Modified, 304 for If-Modified-Since)
 *   analytics-upload/v1/new-token             a fresh token each call
 *   analytics-upload/v2/events                gunzips and keeps the events (gzip only); 401 for an unknown token
 *   slots/v2/android/{appId}/adselector.js    adselector.js over the ads below (ETag, 304)
 *   packages/{id}.zip                         the folder stubs/data/ads/{id}/ zipped (Range served)
 */
package fi.selbenix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AdsService implements HttpHandler {
    private static final Pattern SELECTOR = Pattern.compile("slots/v2/android/([^/]+)/adselector\\.js");
    private static final Pattern PACKAGE = Pattern.compile("packages/([^/]+)\\.zip");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private static AdsService sInstance;

    private final File mDir;
    private final String mBaseUrl;
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
    private final List<JsonObject> mEvents = new CopyOnWriteArrayList<>();
    private final AtomicInteger mRejectedUploads = new AtomicInteger();
    private final AtomicInteger mPackageRequests = new AtomicInteger();

    private AdsService(File dataDir, String baseUrl) {
        mDir = new File(dataDir, "ads");
        mBaseUrl = baseUrl;
    }

    /** Creates the service for the server at baseUrl (which ends in "/"); it serves under baseUrl + "ads/". */
    static synchronized AdsService create(File dataDir, String baseUrl) {
        sInstance = new AdsService(dataDir, baseUrl + "ads/");
        return sInstance;
    }

    /** The running service, once StubServer.start() has run. */
    public static AdsService get() {
        return sInstance;
    }

    /** The URL that the ads SDK's base URL setting (system property ads.baseUrl) points at. */
    public String baseUrl() {
        return mBaseUrl;
    }

    /** The tokens handed out so far. */
    public Set<String> tokens() {
        return mTokens;
    }

    /** The events uploaded with a known token, in arrival order. */
    public List<JsonObject> events() {
        return mEvents;
    }

    public int rejectedUploads() {
        return mRejectedUploads.get();
    }

    public int packageRequests() {
        return mPackageRequests.get();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/ads/".length());
            Matcher selector = SELECTOR.matcher(path);
            Matcher adPackage = PACKAGE.matcher(path);
            if (path.equals("android/mraid/83.mraid.js")) {
                sendMraid(exchange);
            } else if (path.equals("analytics-upload/v1/new-token") && "POST".equals(exchange.getRequestMethod())) {
                String token = "token-" + UUID.randomUUID();
                mTokens.add(token);
                StubServer.sendText(exchange, 200, "application/json", "{\"token\":\"" + token + "\"}");
            } else if (path.equals("analytics-upload/v2/events") && "POST".equals(exchange.getRequestMethod())) {
                receiveEvents(exchange);
            } else if (selector.matches()) {
                sendSelector(exchange);
            } else if (adPackage.matches() && new File(mDir, adPackage.group(1)).isDirectory()) {
                mPackageRequests.incrementAndGet();
                sendPackage(exchange, zip(new File(mDir, adPackage.group(1))));
            } else {
                StubServer.sendText(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            StubServer.sendText(exchange, 500, "text/plain", e.toString());
        }
    }

    private void sendMraid(HttpExchange exchange) throws IOException {
        File mraid = new File(mDir, "mraid.js");
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        long modifiedSeconds = mraid.lastModified() / 1000;
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        try {
            if (since != null && httpDate.parse(since).getTime() / 1000 >= modifiedSeconds) {
                StubServer.send(exchange, 304, null, null);
                return;
            }
        } catch (java.text.ParseException e) {
            // an unreadable date asks for the file
        }
        exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(modifiedSeconds * 1000)));
        StubServer.send(exchange, 200, "application/javascript", Files.readAllBytes(mraid.toPath()));
    }

    private void receiveEvents(HttpExchange exchange) throws IOException {
        if (!"gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            StubServer.sendText(exchange, 415, "text/plain", "events are sent gzipped");
            return;
        }
        byte[] body = gunzip(StubServer.readBody(exchange));
        JsonArray events = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("events");
        List<JsonObject> received = new ArrayList<>();
        for (JsonElement event : events) {
            JsonElement token = event.getAsJsonObject().get("richieUserToken");
            if (token == null || !mTokens.contains(token.getAsString())) {
                mRejectedUploads.incrementAndGet();
                StubServer.sendText(exchange, 401, "application/json", "{\"error\":\"unknown token\"}");
                return;
            }
            received.add(event.getAsJsonObject());
        }
        mEvents.addAll(received);
        StubServer.sendText(exchange, 200, "application/json", "{}");
    }

    /** adselector.js with the ad list (identifier, package URL, exact size) put in. */
    private void sendSelector(HttpExchange exchange) throws IOException {
        JsonArray ads = new JsonArray();
        for (File dir : adDirs()) {
            JsonObject ad = new JsonObject();
            ad.addProperty("identifier", dir.getName());
            ad.addProperty("url", mBaseUrl + "packages/" + dir.getName() + ".zip");
            ad.addProperty("size", zip(dir).length);
            ads.add(ad);
        }
        String template = new String(Files.readAllBytes(new File(mDir, "adselector.js").toPath()), StandardCharsets.UTF_8);
        byte[] script = template.replace("__ADS__", ads.toString()).getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + sha1(script) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            StubServer.send(exchange, 304, null, null);
        } else {
            StubServer.send(exchange, 200, "application/javascript", script);
        }
    }

    private static void sendPackage(HttpExchange exchange, byte[] zip) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range != null ? RANGE.matcher(range) : null;
        if (matcher != null && matcher.matches()) {
            int start = Integer.parseInt(matcher.group(1));
            if (start >= zip.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
                StubServer.send(exchange, 416, null, null);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (zip.length - 1) + "/" + zip.length);
            StubServer.send(exchange, 206, "application/zip", Arrays.copyOfRange(zip, start, zip.length));
        } else {
            StubServer.send(exchange, 200, "application/zip", zip);
        }
    }

    private List<File> adDirs() {
        List<File> dirs = new ArrayList<>();
        File[] files = mDir.listFiles(File::isDirectory);
        if (files != null) {
            dirs.addAll(Arrays.asList(files));
        }
        Collections.sort(dirs);
        return dirs;
    }

    /** The folder's files zipped in name order with fixed times, so that size and bytes stay the same. */
    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = dir.listFiles(File::isFile);
            Arrays.sort(files);
            for (File file : files) {
                ZipEntry entry = new ZipEntry(file.getName());
                entry.setTime(0L);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] gunzip(byte[] body) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return in.readAllBytes();
        }
    }

    private static String sha1(byte[] bytes) {
        try {
            return IssueKeys.hex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
