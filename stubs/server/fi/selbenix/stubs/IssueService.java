/*
 * Stand-in for the issue package server of the distribution service. Not the real service: it
 * serves each folder of stubs/data/issues/<guid>/ as
 *   GET /issues/<guid>/metadata.xml  the folder's metadata.xml, encrypted
 *   GET /issues/<guid>/archive.zip   the folder's other files zipped, encrypted
 * both AES/CTR/NoPadding with the issue's content key and source iv (IssueKeys), with the exact
 * Content-Length; a Range of "bytes=N-" gets a 206 with the rest (416 past the end).
 */
package fi.selbenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class IssueService implements HttpHandler {
    private static final Pattern PATH = Pattern.compile("/issues/([A-Za-z0-9._-]+)/(metadata\\.xml|archive\\.zip)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private static volatile long sStallAfter = -1;
    private static volatile CountDownLatch sStall;
    private static volatile long sLastRangeStart = -1;

    private final File mIssuesDir;
    private final Map<String, byte[]> mArchives = new ConcurrentHashMap<>();

    IssueService(File dataDir) {
        mIssuesDir = new File(dataDir, "issues");
    }

    /** The encrypted archive of an issue as served (its length is the issue's archive size). */
    public static byte[] archive(StubServer server, String guid) throws IOException {
        return crypt(guid, zip(new File(server.dataDir(), "issues/" + guid)));
    }

    /** The encrypted metadata of an issue as served. */
    public static byte[] metadata(StubServer server, String guid) throws IOException {
        return crypt(guid, Files.readAllBytes(new File(server.dataDir(), "issues/" + guid + "/metadata.xml").toPath()));
    }

    /**
     * The next archive answer sends this many bytes and then waits until resume() (at most 20 s),
     * so that a test can stop a download half way. -1 turns it off.
     */
    public static void stallAfter(long bytes) {
        sStall = new CountDownLatch(1);
        sStallAfter = bytes;
    }

    public static void resume() {
        sStallAfter = -1;
        if (sStall != null) {
            sStall.countDown();
        }
    }

    /** Where the last archive request's Range began, or -1 when it had none. */
    public static long lastRangeStart() {
        return sLastRangeStart;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
        if (!matcher.matches() || !new File(mIssuesDir, matcher.group(1) + "/metadata.xml").isFile()) {
            StubServer.sendText(exchange, 404, "text/plain", "no such issue");
            return;
        }
        String guid = matcher.group(1);
        if (matcher.group(2).equals("metadata.xml")) {
            StubServer.send(exchange, 200, "application/octet-stream",
                    crypt(guid, Files.readAllBytes(new File(mIssuesDir, guid + "/metadata.xml").toPath())));
            return;
        }

        // keyed on the folder's contents, so a newer package in the folder is packed anew
        String key = guid + ":" + fingerprint(new File(mIssuesDir, guid));
        byte[] archive = mArchives.get(key);
        if (archive == null) {
            archive = crypt(guid, zip(new File(mIssuesDir, guid)));
            mArchives.put(key, archive);
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher rangeMatcher = range == null ? null : RANGE.matcher(range);
        long start = rangeMatcher != null && rangeMatcher.matches() ? Long.parseLong(rangeMatcher.group(1)) : 0;
        sLastRangeStart = rangeMatcher != null && rangeMatcher.matches() ? start : -1;
        if (start >= archive.length && start > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + archive.length);
            StubServer.send(exchange, 416, null, null);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (start > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (archive.length - 1) + "/" + archive.length);
        }
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, archive.length - start);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.close();
            return;
        }
        byte[] body = Arrays.copyOfRange(archive, (int) start, archive.length);
        try (OutputStream out = exchange.getResponseBody()) {
            long stallAfter = sStallAfter;
            if (stallAfter >= 0 && stallAfter < body.length) {
                out.write(body, 0, (int) stallAfter);
                out.flush();
                try {
                    sStall.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(body, (int) stallAfter, body.length - (int) stallAfter);
            } else {
                out.write(body);
            }
        } catch (IOException e) {
            // the client went away
        }
        exchange.close();
    }

    private static byte[] crypt(String guid, byte[] data) {
        return IssueKeys.crypt(data, IssueKeys.contentKeyHex(guid), IssueKeys.sourceIvHex(guid));
    }

    /** A digest of the names and bytes of the folder's files, metadata.xml (and its package version) included. */
    private static String fingerprint(File dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
                digest.update(path.toString().getBytes(StandardCharsets.UTF_8));
                if (Files.isRegularFile(path)) {
                    digest.update(Files.readAllBytes(path));
                }
            }
            return new BigInteger(1, digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The folder's files but metadata.xml, in name order with fixed times, so the bytes stay the same. */
    private static byte[] zip(File issueDir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addFiles(zip, issueDir, "");
        }
        return bytes.toByteArray();
    }

    private static void addFiles(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                addFiles(zip, file, name + "/");
            } else if (!name.equals("metadata.xml")) {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }
}
