/*
 * Stand-in for the news feed servers named in the app config's tabs (news_feed_config.url). Not a
 * real feed service: GET news/<feed>/feed.json builds the feed from the files in
 * stubs/data/news/<feed>/ (one *.article file an article, with "key: value" lines, a blank line and
 * the HTML content; an article without content is loaded from its link), and GET
 * news/<feed>/<file> serves the images and pages beside them.
 */
package fi.selbenix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public final class NewsService implements HttpHandler {
    public static final String PATH = "/news/";

    private final StubServer mServer;

    public NewsService(StubServer server) {
        mServer = server;
    }

    /** The URL of a feed, for the app config's tabs. */
    public static String feedUrl(StubServer server, String feed) {
        return server.baseUrl() + "news/" + feed + "/feed.json";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
        File feedDir = new File(new File(mServer.dataDir(), "news"), parts[0]);
        if (parts.length != 2 || !feedDir.isDirectory() || parts[1].startsWith(".")) {
            StubServer.sendText(exchange, 404, "text/plain", "no such feed");
        } else if (parts[1].equals("feed.json")) {
            StubServer.sendText(exchange, 200, "application/json", feed(feedDir).toString());
        } else {
            File file = new File(feedDir, parts[1]);
            if (!file.isFile()) {
                StubServer.sendText(exchange, 404, "text/plain", "no such file");
                return;
            }
            String type = file.getName().endsWith(".png") ? "image/png"
                    : file.getName().endsWith(".css") ? "text/css" : "text/html; charset=utf-8";
            StubServer.send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        }
    }

    private JsonObject feed(File feedDir) throws IOException {
        String base = mServer.baseUrl() + "news/" + feedDir.getName() + "/";
        JsonObject configuration = new JsonObject();
        File css = new File(feedDir, "style.css");
        configuration.addProperty("crop_images_to_fill", !new File(feedDir, "fit-images").exists());
        if (css.isFile()) {
            configuration.addProperty("css_for_full_html_content", read(css));
        }
        JsonArray articles = new JsonArray();
        File[] files = feedDir.listFiles((dir, name) -> name.endsWith(".article"));
        Arrays.sort(files);
        for (File file : files) {
            String text = read(file);
            int split = text.indexOf("\n\n");
            JsonObject article = new JsonObject();
            for (String line : (split < 0 ? text : text.substring(0, split)).split("\n")) {
                int colon = line.indexOf(':');
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                boolean isFile = (key.equals("image_url") || key.equals("link")) && !value.contains("://");
                article.addProperty(key, isFile ? base + value : value);
            }
            String content = split < 0 ? "" : text.substring(split + 2).trim();
            if (!content.isEmpty()) {
                article.addProperty("content", content.replace("{{base}}", base));
            }
            articles.add(article);
        }
        JsonObject feed = new JsonObject();
        feed.add("configuration", configuration);
        feed.add("articles", articles);
        return feed;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
