package com.lanbenex.aichatgamesolver.v26_2.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Anthropic's Messages API ({@code POST {baseUrl}/messages}). */
public final class AnthropicProvider implements AiProvider {
    private static final String API_VERSION = "2023-06-01";

    private final String baseUrl;
    private final String apiKey;
    private final String model;
    private final int timeoutMs;
    private final HttpClient http;

    public AnthropicProvider(String baseUrl, String apiKey, String model, int timeoutMs) {
        this.baseUrl = OpenAiCompatibleProvider.trimSlash(baseUrl);
        this.apiKey = apiKey;
        this.model = model;
        this.timeoutMs = timeoutMs;
        this.http = OpenAiCompatibleProvider.client(timeoutMs);
    }

    @Override
    public CompletableFuture<String> complete(List<AiMessage> messages, int maxTokens, double temperature) {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.addProperty("max_tokens", maxTokens);
        body.addProperty("temperature", temperature);
        // System prompts go in the top-level "system" field; the rest are the conversation.
        StringBuilder system = new StringBuilder();
        JsonArray list = new JsonArray();
        for (AiMessage m : messages) {
            if ("system".equals(m.role())) {
                system.append(system.isEmpty() ? "" : "\n\n").append(m.content());
            } else {
                list.add(OpenAiCompatibleProvider.message(m.role(), m.content()));
            }
        }
        if (!system.isEmpty()) {
            body.addProperty("system", system.toString());
        }
        body.add("messages", list);
        HttpRequest request = OpenAiCompatibleProvider.post(baseUrl + "/messages", timeoutMs, body)
                .header("x-api-key", apiKey)
                .header("anthropic-version", API_VERSION)
                .build();
        return OpenAiCompatibleProvider.send(http, request, timeoutMs).thenApply(AnthropicProvider::replyText);
    }

    private static String replyText(JsonObject reply) {
        StringBuilder text = new StringBuilder();
        if (reply.has("content") && reply.get("content").isJsonArray()) {
            for (JsonElement block : reply.getAsJsonArray("content")) {
                if (block.isJsonObject() && "text".equals(OpenAiCompatibleProvider.string(block.getAsJsonObject(), "type"))) {
                    text.append(OpenAiCompatibleProvider.string(block.getAsJsonObject(), "text"));
                }
            }
        }
        if (text.toString().isBlank()) {
            String stop = OpenAiCompatibleProvider.string(reply, "stop_reason");
            throw new IllegalStateException("empty completion (stop_reason=" + stop + ")"
                    + ("max_tokens".equals(stop) ? ": truncated by the token cap" : ""));
        }
        return text.toString();
    }
}
