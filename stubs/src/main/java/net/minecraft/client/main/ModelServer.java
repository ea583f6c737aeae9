// Stand-in for an AI model service (OpenAI-compatible and Anthropic APIs), started by the host
// runner on loopback. It writes no answer of its own: it replies with what `model <reply>` queued.
package net.minecraft.client.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;

/**
 * Answers {@code POST {base}/chat/completions} in the OpenAI response shape and
 * {@code POST {base}/messages} in the Anthropic shape, each with the next queued reply. A queued
 * HTTP status (such as 429) is answered as that error; with nothing queued it answers 503. Every
 * request is printed as a {@code [model]} line.
 */
final class ModelServer {
    private final HttpServer server;
    private final Queue<String> replies = new ConcurrentLinkedQueue<>();

    private ModelServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "model-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    static ModelServer start() throws IOException {
        return new ModelServer();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    void queue(String reply) {
        replies.add(reply);
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean anthropic = path.endsWith("/messages");
        if (!"POST".equals(ex.getRequestMethod())) {
            // A connection warm-up (HEAD or GET) gets an empty answer.
            ex.sendResponseHeaders(204, -1);
            ex.close();
            return;
        }
        if (!anthropic && !path.endsWith("/chat/completions")) {
            send(ex, 404, error("not_found", "unknown endpoint " + path));
            return;
        }
        JsonObject request = JsonParser.parseString(
                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String model = text(request.get("model"));
        StringBuilder system = new StringBuilder(anthropic ? text(request.get("system")) : "");
        String user = "";
        for (JsonElement m : request.getAsJsonArray("messages")) {
            String role = text(m.getAsJsonObject().get("role"));
            String content = text(m.getAsJsonObject().get("content"));
            if ("system".equals(role)) system.append(content);
            else if ("user".equals(role)) user = content;
        }
        Minecraft.emit("[model] POST " + path + " model=" + model + " system=\"" + shorten(system.toString(), 60)
                + "\" user=\"" + shorten(user, 200) + "\"");
        String key = anthropic ? ex.getRequestHeaders().getFirst("x-api-key")
                : ex.getRequestHeaders().getFirst("Authorization");
        if (key == null || key.isBlank() || key.strip().equals("Bearer")) {
            send(ex, 401, error("authentication_error", "invalid api key: none was sent"));
            return;
        }
        String reply = replies.poll();
        if (reply == null) {
            send(ex, 503, error("overloaded_error", "the stand-in model server has no reply queued (model <reply>)"));
        } else if (reply.strip().matches("[45]\\d\\d")) {
            int status = Integer.parseInt(reply.strip());
            send(ex, status, status == 429
                    ? error("rate_limit_error", "Rate limit reached for " + model + ": too many requests per minute")
                    : error("api_error", "the service answered HTTP " + status));
        } else {
            send(ex, 200, anthropic ? anthropicReply(model, reply) : openAiReply(model, reply));
        }
    }

    private static JsonObject openAiReply(String model, String reply) {
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", reply);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject out = new JsonObject();
        out.addProperty("object", "chat.completion");
        out.addProperty("model", model);
        out.add("choices", choices);
        return out;
    }

    private static JsonObject anthropicReply(String model, String reply) {
        JsonObject block = new JsonObject();
        block.addProperty("type", "text");
        block.addProperty("text", reply);
        JsonArray content = new JsonArray();
        content.add(block);
        JsonObject out = new JsonObject();
        out.addProperty("type", "message");
        out.addProperty("role", "assistant");
        out.addProperty("model", model);
        out.add("content", content);
        out.addProperty("stop_reason", "end_turn");
        return out;
    }

    /** An error body both APIs' clients read: {"type":"error","error":{"type":..,"message":..}}. */
    private static JsonObject error(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("message", message);
        JsonObject out = new JsonObject();
        out.addProperty("type", "error");
        out.add("error", error);
        return out;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String text(JsonElement e) {
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static String shorten(String s, int max) {
        String t = s.replaceAll("\\s*\\n\\s*", " / ").strip();
        return t.length() <= max ? t : t.substring(0, max) + "…";
    }
}
