package com.lanbenex.aichatgamesolver.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

/**
 * Parsed model verdict: whether the chat line is a chat game, the confidence,
 * the game type, an answer and the scrambled text if any. Parsing is lenient
 * about nulls but strict about JSON validity.
 */
public record ClassificationResult(
        boolean isChatGame,
        double confidence,
        String gameType,
        String answer,
        String scrambled,
        String reasoning) {

    /**
     * Throws IOException for blank text or text that isn't a JSON object. Missing or non-primitive
     * fields fall back to defaults: not a game, confidence 0, reasoning empty, everything else
     * null.
     */
    public static ClassificationResult parse(String raw) throws IOException {
        if (raw == null || raw.isBlank()) {
            throw new IOException("empty classification response");
        }
        String json = extractJson(raw);
        JsonObject root;
        try {
            // getAsJsonObject rejects arrays and bare primitives, and that failure is reported as
            // an IOException below.
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("classification response is not JSON: " + json, e);
        }
        boolean isGame = root.has("is_chat_game") && root.get("is_chat_game").isJsonPrimitive()
                && root.get("is_chat_game").getAsBoolean();
        // Out-of-range values are clamped, so 1.7 becomes 1.0 and -0.2 becomes 0.0.
        double confidence = root.has("confidence") && root.get("confidence").isJsonPrimitive()
                ? clamp01(root.get("confidence").getAsDouble())
                : 0.0;
        String gameType = root.has("game_type") && !root.get("game_type").isJsonNull()
                && root.get("game_type").isJsonPrimitive()
                ? root.get("game_type").getAsString()
                : null;
        String reasoning = root.has("reasoning") && !root.get("reasoning").isJsonNull()
                && root.get("reasoning").isJsonPrimitive()
                ? root.get("reasoning").getAsString()
                : "";
        String answer = root.has("answer") && !root.get("answer").isJsonNull()
                && root.get("answer").isJsonPrimitive()
                ? root.get("answer").getAsString()
                : null;
        // A literal "null" string, in any case, is treated the same as JSON null: no answer.
        if (answer != null && (answer.isBlank() || "null".equalsIgnoreCase(answer.strip()))) {
            answer = null;
        }
        String scrambled = root.has("scrambled") && !root.get("scrambled").isJsonNull()
                && root.get("scrambled").isJsonPrimitive()
                ? root.get("scrambled").getAsString()
                : null;
        if (scrambled != null && scrambled.isBlank()) {
            scrambled = null;
        }
        return new ClassificationResult(isGame, confidence, gameType, answer, scrambled, reasoning);
    }

    /**
     * Models sometimes wrap JSON in prose or code fences; take the text from the
     * first brace to the last brace, otherwise the stripped raw text.
     */
    static String extractJson(String raw) {
        // For "```json {"a":{"b":1}} ```" the result is {"a":{"b":1}}. Nested objects stay intact
        // because the last brace is used.
        String s = raw.strip();
        int start = s.indexOf('{');
        int end = s.lastIndexOf('}');
        if (start >= 0 && end > start) {
            s = s.substring(start, end + 1);
        }
        return s;
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }
}
