package com.lanbenex.aichatgamesolver.v26_2.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The providers' requests, replies and the failures the pipeline and AI screen read. */
class ProvidersTest {
    private final AtomicReference<String> request = new AtomicReference<>();
    private final AtomicReference<String> header = new AtomicReference<>();
    private HttpServer server;

    /** A loopback service answering every request with the status and body, after the delay. */
    private String serve(int status, String body, long delayMs) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            request.set(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            header.set(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")) + "|"
                    + ex.getRequestHeaders().getFirst("x-api-key"));
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException ignored) {
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop(0);
    }

    /** The message the pipeline and the AI screen show: the deepest cause's. */
    private static String failure(AiProvider provider) {
        Throwable t = assertThrows(CompletionException.class, () -> provider.complete(
                List.of(AiMessage.user("hi")), 50, 0.0).join());
        while (t.getCause() != null) t = t.getCause();
        return t.getMessage();
    }

    @Test
    void openAiCompatibleSendsChatCompletionsAndReadsTheFirstChoice() throws Exception {
        String url = serve(200, "{\"choices\":[{\"message\":{\"content\":\"Paris\"},\"finish_reason\":\"stop\"}]}", 0);
        String reply = new OpenAiCompatibleProvider(url, "sk-1", "gpt-4o-mini", 5000)
                .complete(List.of(AiMessage.system("rules"), AiMessage.user("capital?")), 77, 0.0).join();
        assertEquals("Paris", reply);
        assertTrue(request.get().startsWith("/v1/chat/completions "));
        JsonObject body = JsonParser.parseString(request.get().split(" ", 2)[1]).getAsJsonObject();
        assertEquals("gpt-4o-mini", body.get("model").getAsString());
        assertEquals(77, body.get("max_tokens").getAsInt());
        assertEquals("system", body.getAsJsonArray("messages").get(0).getAsJsonObject().get("role").getAsString());
        assertTrue(header.get().startsWith("Bearer sk-1|"));
    }

    @Test
    void anthropicSendsTheSystemPromptApartAndJoinsTextBlocks() throws Exception {
        String url = serve(200, "{\"content\":[{\"type\":\"text\",\"text\":\"Par\"},{\"type\":\"text\",\"text\":\"is\"}]}", 0);
        String reply = new AnthropicProvider(url, "sk-ant", "claude-haiku-5-5", 5000)
                .complete(List.of(AiMessage.system("rules"), AiMessage.user("capital?")), 77, 0.0).join();
        assertEquals("Paris", reply);
        assertTrue(request.get().startsWith("/v1/messages "));
        JsonObject body = JsonParser.parseString(request.get().split(" ", 2)[1]).getAsJsonObject();
        assertEquals("rules", body.get("system").getAsString());
        assertEquals(1, body.getAsJsonArray("messages").size());
        assertTrue(header.get().endsWith("|sk-ant"));
    }

    @Test
    void failuresCarryTheStatusTheServiceTextOrTheTimeout() throws Exception {
        String url = serve(429, "{\"error\":{\"message\":\"Rate limit reached for gpt-4o-mini\"}}", 0);
        assertEquals("HTTP 429: Rate limit reached for gpt-4o-mini", failure(new OpenAiCompatibleProvider(url, "k", "m", 5000)));
        assertEquals("HTTP 429: Rate limit reached for gpt-4o-mini", failure(new AnthropicProvider(url, "k", "m", 5000)));
        stop();
        String bad = serve(502, "Bad Gateway", 0);
        assertEquals("HTTP 502: Bad Gateway", failure(new OpenAiCompatibleProvider(bad, "k", "m", 5000)));
        stop();
        String slow = serve(200, "{}", 1500);
        assertTrue(failure(new OpenAiCompatibleProvider(slow, "k", "m", 300)).startsWith("timeout"));
        stop();
        assertTrue(failure(new OpenAiCompatibleProvider(slow, "k", "m", 5000)).startsWith("network error, could not connect"));
        url = serve(200, "<html>busy</html>", 0);
        assertEquals("reply is not JSON: <html>busy</html>", failure(new AnthropicProvider(url, "k", "m", 5000)));
    }

    @Test
    void anEmptyAnswerCutByTheTokenCapSaysSo() throws Exception {
        String url = serve(200, "{\"choices\":[{\"message\":{\"content\":\"\"},\"finish_reason\":\"length\"}]}", 0);
        assertTrue(failure(new OpenAiCompatibleProvider(url, "k", "m", 5000)).contains("token cap"));
        stop();
        url = serve(200, "{\"content\":[],\"stop_reason\":\"max_tokens\"}", 0);
        assertTrue(failure(new AnthropicProvider(url, "k", "m", 5000)).contains("token cap"));
    }
}
