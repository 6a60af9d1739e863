/*
 * Serves chat-completion, v1 query, token and detectIntent calls from a loopback HTTP server on a
 * free port and answers by echoing the user's text. The volatile flags switch in a content-filter
 * answer or a 500 for every call, and each path except /token needs a bearer token.
 */
package aistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the AI services the reply modes call, which can't be had here: OpenAI's chat
 * completions, Dialogflow ES v1 (query) and v2 (token exchange and detectIntent). It answers
 * from what it is sent: the reply echoes the user's text. {@link #flagViolation} makes OpenAI
 * answers policy violations; {@link #failing} makes every call fail with status 500.
 * Point the app at it with the system property syvovex.ai_base_url = {@link #getBaseUrl()}.
 */
public class AiServiceStub {

    public volatile boolean flagViolation = false;
    public volatile boolean failing = false;
    private final HttpServer server;

    public AiServiceStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String body = read(exchange.getRequestBody());
            if (failing) {
                send(exchange, 500, new JSONObject().put("error", "failing on purpose"));
            } else if (path.equals("/token")) {
                send(exchange, 200, token(body));
            } else if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                send(exchange, 401, new JSONObject().put("error", "no bearer token"));
            } else if (path.equals("/v1/chat/completions")) {
                send(exchange, 200, chatCompletion(new JSONObject(body)));
            } else if (path.equals("/v1/query")) {
                send(exchange, 200, queryV1(exchange.getRequestURI().getRawQuery()));
            } else if (path.endsWith(":detectIntent") && auth.startsWith("Bearer token-for-")) {
                send(exchange, 200, detectIntent(new JSONObject(body)));
            } else {
                send(exchange, 404, new JSONObject().put("error", "unknown call " + path));
            }
        } catch (Exception e) {
            byte[] answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        }
    }

    private JSONObject chatCompletion(JSONObject request) throws Exception {
        JSONArray messages = request.getJSONArray("messages");
        String text = messages.getJSONObject(messages.length() - 1).getString("content");
        JSONObject message = new JSONObject().put("role", "assistant").put("content", flagViolation ? "" : "Echo: " + text);
        JSONObject choice = new JSONObject().put("index", 0).put("message", message)
                .put("finish_reason", flagViolation ? "content_filter" : "stop");
        return new JSONObject().put("model", request.getString("model")).put("choices", new JSONArray().put(choice));
    }

    private JSONObject queryV1(String query) throws Exception {
        String text = "";
        for (String parameter : query.split("&")) {
            if (parameter.startsWith("query=")) {
                text = URLDecoder.decode(parameter.substring(6), "UTF-8");
            }
        }
        JSONObject speech = new JSONObject().put("type", 0).put("speech", "Echo: " + text);
        return new JSONObject().put("result", new JSONObject().put("action", "echo")
                .put("fulfillment", new JSONObject().put("messages", new JSONArray().put(speech))));
    }

    /**
     * The service-account assertion (a JWT) is exchanged for a token naming its issuer.
     */
    private JSONObject token(String form) throws Exception {
        String assertion = null;
        for (String parameter : form.split("&")) {
            if (parameter.startsWith("assertion=")) {
                assertion = URLDecoder.decode(parameter.substring(10), "UTF-8");
            }
        }
        // Unlike the real token endpoint, which verifies the assertion's signature, this one only
        // base64url-decodes the claims part, so any JWT with an iss claim gets a token.
        String[] jwt = assertion.split("\\.");
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
        return new JSONObject().put("access_token", "token-for-" + claims.getString("iss")).put("expires_in", 3600);
    }

    private JSONObject detectIntent(JSONObject request) throws Exception {
        String text = request.getJSONObject("queryInput").getJSONObject("text").getString("text");
        JSONObject message = new JSONObject().put("text", new JSONObject().put("text", new JSONArray().put("Echo: " + text)));
        return new JSONObject().put("queryResult", new JSONObject().put("queryText", text).put("action", "echo")
                .put("fulfillmentMessages", new JSONArray().put(message)));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] answer = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
