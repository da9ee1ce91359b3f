/*
 * Stand-in for the bookmarks server named in the app config (maggio_bookmarks.url). Not the real
 * service: each signed-in user's bookmarks are kept in memory while the server runs. GET lists
 * them with an ETag (304 when If-None-Match matches), POST adds one, DELETE removes those named in
 * its "deletions" body. A request whose Authorization names no signed-in user gets 401. A bookmark's
 * thumbnail, GET bookmarks/thumbnails/<issue guid>/<page number>.jpg, is that page's image in
 * stubs/data/issues/<guid>/metadata.xml.
 */
package fi.selbenix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BookmarksService implements HttpHandler {
    public static final String PATH = "/bookmarks/";

    private static final Map<String, List<JsonObject>> sBookmarks = new HashMap<>();

    private static final String THUMBNAILS = PATH + "thumbnails/";

    private final StubServer mServer;
    private final Function<String, String> mUserForAuthorization;

    /**
     * @param userForAuthorization the signed-in user that an Authorization header names, or null
     */
    public BookmarksService(StubServer server, Function<String, String> userForAuthorization) {
        mServer = server;
        mUserForAuthorization = userForAuthorization;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith(THUMBNAILS)) {
            File page = pageImage(exchange.getRequestURI().getPath().substring(THUMBNAILS.length()));
            if (page == null) {
                StubServer.sendText(exchange, 404, "text/plain", "no such page");
            } else {
                StubServer.send(exchange, 200, "image/jpeg", Files.readAllBytes(page.toPath()));
            }
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization == null ? null : mUserForAuthorization.apply(authorization);
        if (user == null) {
            StubServer.sendText(exchange, 401, "application/json", "{\"error\":\"not signed in\"}");
            return;
        }
        String method = exchange.getRequestMethod();
        JsonObject body = null;
        if (!"GET".equals(method)) {
            body = StubServer.readJsonObject(exchange);
            if (body == null) {
                StubServer.sendText(exchange, 400, "text/plain", "not a JSON object");
                return;
            }
        }
        synchronized (sBookmarks) {
            List<JsonObject> bookmarks = sBookmarks.computeIfAbsent(user, u -> new ArrayList<>());
            if ("GET".equals(method)) {
                JsonObject list = new JsonObject();
                JsonArray array = new JsonArray();
                bookmarks.forEach(array::add);
                list.add("bookmarks", array);
                DistributionService.sendWithETag(exchange, list.toString());
            } else if ("POST".equals(method)) {
                if (!body.has("issue_uuid") || !body.has("page_number") || !body.has("description")) {
                    StubServer.sendText(exchange, 400, "text/plain", "description, issue_uuid and page_number needed");
                    return;
                }
                remove(bookmarks, body);
                JsonObject bookmark = new JsonObject();
                bookmark.add("description", body.get("description"));
                bookmark.add("issue_uuid", body.get("issue_uuid"));
                bookmark.add("page_number", body.get("page_number"));
                String page = body.get("issue_uuid").getAsString() + "/" + body.get("page_number").getAsInt();
                if (pageImage(page) != null) {
                    bookmark.addProperty("thumbnail_url", mServer.baseUrl() + THUMBNAILS.substring(1) + page + ".jpg");
                }
                bookmarks.add(bookmark);
                StubServer.sendText(exchange, 201, "application/json", bookmark.toString());
            } else if ("DELETE".equals(method) && body.has("deletions")) {
                for (JsonElement deletion : body.getAsJsonArray("deletions")) {
                    remove(bookmarks, deletion.getAsJsonObject());
                }
                StubServer.sendText(exchange, 200, "application/json", "{}");
            } else {
                StubServer.sendText(exchange, 400, "text/plain", "GET, POST or DELETE with deletions");
            }
        }
    }

    /** The image of "guid/page number" (".jpg" optional): the page-th page of the metadata. */
    private File pageImage(String page) throws IOException {
        Matcher name = Pattern.compile("([\\w-]+)/(\\d+)(\\.jpg)?").matcher(page);
        File metadata = new File(mServer.dataDir(), "issues/" + (name.matches() ? name.group(1) : "-") + "/metadata.xml");
        if (!metadata.isFile()) {
            return null;
        }
        Matcher image = Pattern.compile("<verticalpage[^>]*>\\s*<ppreview>file://([^<]+)</ppreview>")
                .matcher(new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8));
        for (int i = Integer.parseInt(name.group(2)); i > 0; i--) {
            if (!image.find()) {
                return null;
            }
        }
        return new File(metadata.getParentFile(), image.group(1));
    }

    private static void remove(List<JsonObject> bookmarks, JsonObject page) {
        bookmarks.removeIf(b -> b.get("issue_uuid").equals(page.get("issue_uuid"))
                && b.get("page_number").getAsInt() == page.get("page_number").getAsInt());
    }
}
