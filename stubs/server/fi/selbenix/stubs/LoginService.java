/*
 * Stand-in for the sign-in part of the distribution service. authenticate/ checks Basic credentials
 * against stubs/data/users.json (and the accounts registered since the start) and gives a bearer token
 * and the user's product access; forgot password and register take POSTed JSON. productsOf() tells
 * the issues list which products a request's Authorization header gives access to, usernameOf() whom
 * it signs in.
 */
package fi.selbenix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LoginService {
    /** Under the content service (the app config's server_name, BASE + "dist"). */
    public static final String AUTHENTICATE_PATH = "authenticate/";
    /** Absolute paths, named by the login view configuration of the app config. */
    public static final String FORGOT_PASSWORD_PATH = "/account/forgot_password";
    public static final String REGISTER_PATH = "/account/register";

    private static final String JSON = "application/json; charset=utf-8";
    private static final List<User> sRegistered = new CopyOnWriteArrayList<>();

    private final File mDataDir;

    public LoginService(File dataDir) {
        mDataDir = dataDir;
    }

    private static final class User {
        final String username;
        final String password;
        final Set<String> products;

        User(String username, String password, Set<String> products) {
            this.username = username;
            this.password = password;
            this.products = products;
        }

        String token() {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest((username + ":" + password).getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static List<User> users(File dataDir) throws IOException {
        List<User> users = new ArrayList<>();
        JsonObject root = new JsonParser().parse(new String(Files.readAllBytes(new File(dataDir, "users.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement element : root.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            Set<String> products = new LinkedHashSet<>();
            for (JsonElement product : user.getAsJsonArray("products")) {
                products.add(product.getAsString());
            }
            users.add(new User(user.get("username").getAsString(), user.get("password").getAsString(), products));
        }
        users.addAll(sRegistered);
        return users;
    }

    /** The user that an Authorization header ("Basic ..." or "MaggioBearer ...") names, or null. */
    private static User userOf(File dataDir, String authorization) throws IOException {
        if (authorization == null) {
            return null;
        }
        String[] basic = null;
        if (authorization.startsWith("Basic ")) {
            String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            basic = decoded.split(":", 2);
        }
        for (User user : users(dataDir)) {
            if (basic != null && basic.length == 2 && user.username.equals(basic[0]) && user.password.equals(basic[1])) {
                return user;
            }
            if (authorization.equals("MaggioBearer " + user.token())) {
                return user;
            }
        }
        return null;
    }

    /** The product tags that the request's Authorization header gives access to; empty for none. */
    public static Set<String> productsOf(File dataDir, String authorization) throws IOException {
        User user = userOf(dataDir, authorization);
        return user == null ? Collections.<String>emptySet() : user.products;
    }

    /** The user name that an Authorization header signs in, or null. */
    public static String usernameOf(File dataDir, String authorization) {
        try {
            User user = userOf(dataDir, authorization);
            return user == null ? null : user.username;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void authenticate(HttpExchange exchange) throws IOException {
        User user = userOf(mDataDir, exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            StubServer.sendText(exchange, 401, JSON, "{\"error\":\"E_INVALID_CREDENTIALS\"}");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("maggio_bearer_token", user.token());
        JsonArray access = new JsonArray();
        for (String product : user.products) {
            JsonObject entry = new JsonObject();
            entry.addProperty("product_tag", product);
            entry.addProperty("access", true);
            access.add(entry);
        }
        body.add("product_access", access);
        StubServer.sendText(exchange, 200, JSON, body.toString());
    }

    public void forgotPassword(HttpExchange exchange) throws IOException {
        JsonObject request = requestJson(exchange);
        String email = request == null || !request.has("email") ? null : request.get("email").getAsString();
        boolean known = false;
        for (User user : users(mDataDir)) {
            known |= user.username.equals(email);
        }
        sendResult(exchange, known ? null : "No account was found for this e-mail address", null);
    }

    public void register(HttpExchange exchange) throws IOException {
        JsonObject request = requestJson(exchange);
        String username = field(request, "email") != null ? field(request, "email") : field(request, "username");
        String password = field(request, "password");
        String error = null;
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            error = "An e-mail address and a password are needed";
        } else {
            for (User user : users(mDataDir)) {
                if (user.username.equals(username)) {
                    error = "An account with this e-mail address exists already";
                }
            }
        }
        if (error != null) {
            sendResult(exchange, error, null);
            return;
        }
        User user = new User(username, password, Collections.<String>emptySet());
        sRegistered.add(user);
        sendResult(exchange, null, user);
    }

    private static String field(JsonObject request, String name) {
        return request == null || !request.has(name) ? null : request.get(name).getAsString();
    }

    private static JsonObject requestJson(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            return null;
        }
        return StubServer.readJsonObject(exchange);
    }

    private static void sendResult(HttpExchange exchange, String error, User registered) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("success", error == null);
        if (error != null) {
            body.addProperty("error", error);
        }
        if (registered != null) {
            body.addProperty("username", registered.username);
            body.addProperty("password", registered.password);
        }
        StubServer.sendText(exchange, 200, JSON, body.toString());
    }
}
