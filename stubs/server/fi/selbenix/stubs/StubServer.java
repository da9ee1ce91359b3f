/*
 * Stand-in for the outside services the app talks to (the ads service, the distribution service and
 * the other servers named in the app config). Not the real services: one local HTTP server on
 * 127.0.0.1, compiled as test code so that tests and the start command run it in-process. Every
 * answer is computed from the files in stubs/data/.
 */
package fi.selbenix.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class StubServer {
    /** The port that the app's settings (R.string.m_distribution_service_endpoint) point at. */
    public static final int PORT = Integer.getInteger("stub.port", 18765);

    private static StubServer sInstance;

    private final HttpServer mServer;
    private final File mDataDir;

    private StubServer(File dataDir) throws IOException {
        mDataDir = dataDir;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        // ads
        mServer.createContext("/ads/", AdsService.create(dataDir, baseUrl()));
        // issues (reader)
        mServer.createContext("/issues/", new IssueService(dataDir));
        // distribution service (library core)
        mServer.createContext(DistributionService.PATH, new DistributionService(this));
        // news, bookmarks, push
        mServer.createContext(NewsService.PATH, new NewsService(this));
        mServer.createContext(BookmarksService.PATH, new BookmarksService(this,
                authorization -> LoginService.usernameOf(mDataDir, authorization)));
        mServer.createContext("/push/", new PushService());
        // login
        LoginService login = new LoginService(mDataDir);
        mServer.createContext("/dist/" + LoginService.AUTHENTICATE_PATH, login::authenticate);
        mServer.createContext(LoginService.FORGOT_PASSWORD_PATH, login::forgotPassword);
        mServer.createContext(LoginService.REGISTER_PATH, login::register);
        mServer.start();
    }

    /** Starts the server once for this JVM and returns it. */
    public static synchronized StubServer start() {
        if (sInstance == null) {
            try {
                sInstance = new StubServer(new File(System.getProperty("stub.data", "stubs/data")).getAbsoluteFile());
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server could not start on port " + PORT, e);
            }
        }
        return sInstance;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + PORT + "/";
    }

    public File dataDir() {
        return mDataDir;
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    /** The request body as a JSON object, or null when it is none. */
    public static JsonObject readJsonObject(HttpExchange exchange) throws IOException {
        try {
            JsonElement element = new JsonParser().parse(new String(readBody(exchange), StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean noBody = body == null || status == 304 || status == 204 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void sendText(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }
}
