/*
 * Stand-in for the push notification server named in the app config
 * (push_notifications_configuration). Not the real service: POST push/register and
 * push/acknowledge keep every JSON body they get (token, tags, app id, user agent, task id) in
 * memory while the server runs.
 */
package fi.selbenix.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PushService implements HttpHandler {
    public static final String REGISTER = "/push/register";
    public static final String ACKNOWLEDGE = "/push/acknowledge";

    private static final List<JsonObject> sRegistrations = new ArrayList<>();
    private static final List<JsonObject> sAcknowledgements = new ArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<JsonObject> kept = path.startsWith(REGISTER) ? sRegistrations
                : path.startsWith(ACKNOWLEDGE) ? sAcknowledgements : null;
        if (kept == null || !"POST".equals(exchange.getRequestMethod())) {
            StubServer.sendText(exchange, 404, "text/plain", "no such endpoint");
        } else {
            JsonObject body = StubServer.readJsonObject(exchange);
            if (body == null) {
                StubServer.sendText(exchange, 400, "text/plain", "not a JSON object");
                return;
            }
            if (!body.has("app_id") || !body.has("firebase_registration_id")) {
                StubServer.sendText(exchange, 400, "text/plain", "app_id and firebase_registration_id needed");
                return;
            }
            synchronized (kept) {
                kept.add(body);
            }
            StubServer.sendText(exchange, 201, "application/json", body.toString());
        }
    }

    /** The register (and deregister) bodies received so far, oldest first. */
    public static List<JsonObject> registrations() {
        synchronized (sRegistrations) {
            return new ArrayList<>(sRegistrations);
        }
    }

    /** The acknowledge bodies received so far, oldest first. */
    public static List<JsonObject> acknowledgements() {
        synchronized (sAcknowledgements) {
            return new ArrayList<>(sAcknowledgements);
        }
    }
}
