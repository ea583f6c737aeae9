/*
 * Turns a model's raw reply into a typed result. extractJson first cuts the reply down to its
 * outermost braces. Each field is then read only when it is present and a JSON primitive, and
 * otherwise takes a default: false, 0.0, null or "". Confidence is clamped to 0..1, and blank or
 * literal "null" answers and blank scrambled values become null.
 */
package com.lanbenex.aichatgamesolver.v26_1.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

public record ClassificationResult(
        boolean isChatGame,
        double confidence,
        String gameType,   // nullable
        String answer,     // nullable
        String scrambled,  // nullable
        String reasoning
) {

    /**
     * Null, blank and non-object replies all fail with IOException; getAsJsonObject throws inside
     * the try when the parsed value is not an object.
     */
    public static ClassificationResult parse(String raw) throws IOException {
        if (raw == null || raw.isBlank()) {
            throw new IOException("empty classification response");
        }
        String trimmed = extractJson(raw);
        JsonObject obj;
        try {
            obj = JsonParser.parseString(trimmed).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("classification response is not JSON: " + trimmed, e);
        }
        // A missing or non-primitive is_chat_game reads as false.
        boolean isGame = obj.has("is_chat_game") && obj.get("is_chat_game").isJsonPrimitive()
                && obj.get("is_chat_game").getAsBoolean();
        double confidence = obj.has("confidence") && obj.get("confidence").isJsonPrimitive()
                ? clamp01(obj.get("confidence").getAsDouble()) : 0.0;
        String gameType = obj.has("game_type") && !obj.get("game_type").isJsonNull()
                && obj.get("game_type").isJsonPrimitive() ? obj.get("game_type").getAsString() : null;
        String reasoning = obj.has("reasoning") && !obj.get("reasoning").isJsonNull()
                && obj.get("reasoning").isJsonPrimitive() ? obj.get("reasoning").getAsString() : "";
        String answer = obj.has("answer") && !obj.get("answer").isJsonNull()
                && obj.get("answer").isJsonPrimitive() ? obj.get("answer").getAsString() : null;
        // Defensive: if the model wrote the literal string "null", treat it as null.
        if (answer != null && (answer.isBlank() || "null".equalsIgnoreCase(answer.strip()))) answer = null;
        String scrambled = obj.has("scrambled") && !obj.get("scrambled").isJsonNull()
                && obj.get("scrambled").isJsonPrimitive() ? obj.get("scrambled").getAsString() : null;
        // A blank scrambled value is stored as null, matching the blank-answer rule above.
        if (scrambled != null && scrambled.isBlank()) scrambled = null;
        return new ClassificationResult(isGame, confidence, gameType, answer, scrambled, reasoning);
    }

    /**
     * Trim and slice to the outermost JSON braces, dropping any text the model put around the JSON.
     */
    static String extractJson(String raw) {
        // For "Sure: {"a":1} ok" the slice is {"a":1}. With no brace pair the stripped text is
        // returned unchanged, and parse then rejects it. Two separate objects are joined from the
        // first { to the last }.
        String s = raw.strip();
        int firstBrace = s.indexOf('{');
        int lastBrace = s.lastIndexOf('}');
        if (firstBrace >= 0 && lastBrace > firstBrace) {
            s = s.substring(firstBrace, lastBrace + 1);
        }
        return s;
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }
}
