package com.lanbenex.aichatgamesolver.v26_2.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Chat completions over an OpenAI-compatible API ({@code POST {baseUrl}/chat/completions}): OpenAI,
 * Groq, Google AI Studio and custom servers.
 */
public final class OpenAiCompatibleProvider implements AiProvider {
    private final String baseUrl;
    private final String apiKey;
    private final String model;
    private final int timeoutMs;
    private final HttpClient http;

    public OpenAiCompatibleProvider(String baseUrl, String apiKey, String model, int timeoutMs) {
        this.baseUrl = trimSlash(baseUrl);
        this.apiKey = apiKey;
        this.model = model;
        this.timeoutMs = timeoutMs;
        this.http = client(timeoutMs);
    }

    @Override
    public CompletableFuture<String> complete(List<AiMessage> messages, int maxTokens, double temperature) {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        JsonArray list = new JsonArray();
        for (AiMessage m : messages) {
            list.add(message(m.role(), m.content()));
        }
        body.add("messages", list);
        body.addProperty("max_tokens", maxTokens);
        body.addProperty("temperature", temperature);
        HttpRequest request = post(baseUrl + "/chat/completions", timeoutMs, body)
                .header("Authorization", "Bearer " + apiKey)
                .build();
        return send(http, request, timeoutMs).thenApply(OpenAiCompatibleProvider::replyText);
    }

    /** Opens the connection ahead of the first real request; the answer is ignored. */
    @Override
    public void warmUp() {
        http.sendAsync(HttpRequest.newBuilder(URI.create(baseUrl))
                .method("HEAD", HttpRequest.BodyPublishers.noBody())
                .timeout(Duration.ofMillis(timeoutMs)).build(), HttpResponse.BodyHandlers.discarding());
    }

    private static String replyText(JsonObject reply) {
        JsonArray choices = reply.has("choices") && reply.get("choices").isJsonArray()
                ? reply.getAsJsonArray("choices") : new JsonArray();
        if (choices.isEmpty()) {
            throw new IllegalStateException("empty completion: the reply has no choices");
        }
        JsonObject choice = choices.get(0).getAsJsonObject();
        String finish = string(choice, "finish_reason");
        String content = choice.has("message") && choice.get("message").isJsonObject()
                ? string(choice.getAsJsonObject("message"), "content") : null;
        if (content == null || content.isBlank()) {
            throw new IllegalStateException("empty completion (finish_reason=" + finish + ")"
                    + ("length".equals(finish) ? ": truncated by the token cap" : ""));
        }
        return content;
    }

    // ---- shared with AnthropicProvider ----

    static HttpClient client(int timeoutMs) {
        return HttpClient.newBuilder().connectTimeout(Duration.ofMillis(Math.max(1000, timeoutMs))).build();
    }

    static String trimSlash(String url) {
        String u = url == null ? "" : url.strip();
        return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }

    static JsonObject message(String role, String content) {
        JsonObject o = new JsonObject();
        o.addProperty("role", role);
        o.addProperty("content", content);
        return o;
    }

    static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static HttpRequest.Builder post(String url, int timeoutMs, JsonObject body) {
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMillis(timeoutMs))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
    }

    /**
     * Sends the request and parses the JSON reply. Failures carry the HTTP status and the
     * service's own error text, or say that the request timed out or could not connect. They
     * have no cause, so callers that walk to the deepest cause show this text.
     */
    static CompletableFuture<JsonObject> send(HttpClient http, HttpRequest request, int timeoutMs) {
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).handle((response, error) -> {
            if (error != null) {
                Throwable t = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                throw new CompletionException(t instanceof HttpTimeoutException
                        ? new IOException("timeout: no reply within " + timeoutMs + " ms")
                        : new IOException("network error, could not connect to " + request.uri().getHost() + ": " + t));
            }
            if (response.statusCode() / 100 != 2) {
                throw new CompletionException(new IOException(
                        "HTTP " + response.statusCode() + ": " + errorText(response.body())));
            }
            try {
                return JsonParser.parseString(response.body()).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new CompletionException(new IOException("reply is not JSON: " + abbreviate(response.body())));
            }
        });
    }

    /** The service's error message ({@code {"error":{"message":...}}}), else the body itself. */
    private static String errorText(String body) {
        try {
            JsonElement error = JsonParser.parseString(body).getAsJsonObject().get("error");
            if (error != null && error.isJsonObject() && string(error.getAsJsonObject(), "message") != null) {
                return string(error.getAsJsonObject(), "message");
            }
        } catch (RuntimeException ignored) {
            // Not JSON: the raw body is reported.
        }
        return abbreviate(body);
    }

    private static String abbreviate(String s) {
        String t = s == null ? "" : s.strip();
        return t.length() <= 300 ? t : t.substring(0, 300) + "…";
    }
}
