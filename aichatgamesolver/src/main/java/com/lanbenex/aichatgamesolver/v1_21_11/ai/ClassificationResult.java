/*
 * Parses a model's classification reply into a record, tolerating surrounding prose by cutting out
 * the outer braces first. Missing or null fields fall back to false, 0.0, empty reasoning or null,
 * while a blank response, text that is not a JSON object or a non-numeric confidence becomes an
 * IOException.
 */
package com.lanbenex.aichatgamesolver.v1_21_11.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

public record ClassificationResult(
        boolean isChatGame,
        double confidence,
        String gameType, // nullable
        String answer, // nullable
        String scrambled, // nullable
        String reasoning
) {

    /** @throws IOException if the response is empty or not valid classification JSON. */
    public static ClassificationResult parse(String raw) throws IOException {
        if (raw == null || raw.isBlank()) throw new IOException("empty classification response");

        String json = extractJson(raw);
        JsonObject root;
        try {
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("classification response is not JSON: " + json, e);
        }

        boolean isGame = root.has("is_chat_game") && root.get("is_chat_game").isJsonPrimitive()
                && root.get("is_chat_game").getAsBoolean();

        double confidence;
        try {
            // Clamped to 0..1, so 1.4 becomes 1.0 and -0.2 becomes 0.0; a missing confidence is
            // 0.0.
            confidence = root.has("confidence") && root.get("confidence").isJsonPrimitive()
                    ? clamp01(root.get("confidence").getAsDouble())
                    : 0.0;
        } catch (NumberFormatException e) {
            throw new IOException("classification confidence is not a number: " + root.get("confidence"), e);
        }

        String gameType = root.has("game_type") && !root.get("game_type").isJsonNull() && root.get("game_type").isJsonPrimitive()
                ? root.get("game_type").getAsString()
                : null;

        String reasoning = root.has("reasoning") && !root.get("reasoning").isJsonNull() && root.get("reasoning").isJsonPrimitive()
                ? root.get("reasoning").getAsString()
                : "";

        String answer = root.has("answer") && !root.get("answer").isJsonNull() && root.get("answer").isJsonPrimitive()
                ? root.get("answer").getAsString()
                : null;
        // A blank answer or the word null in any case and padding, such as " NULL ", becomes a
        // real null; gameType gets no such cleanup.
        if (answer != null && (answer.isBlank() || "null".equalsIgnoreCase(answer.strip()))) answer = null;

        String scrambled = root.has("scrambled") && !root.get("scrambled").isJsonNull() && root.get("scrambled").isJsonPrimitive()
                ? root.get("scrambled").getAsString()
                : null;
        // Only blank is normalised here; the string null stays as text.
        if (scrambled != null && scrambled.isBlank()) scrambled = null;

        return new ClassificationResult(isGame, confidence, gameType, answer, scrambled, reasoning);
    }

    /** Tolerates code fences / leading prose by isolating the outer JSON object. */
    static String extractJson(String raw) {
        String s = raw.strip();
        int start = s.indexOf('{');
        int end = s.lastIndexOf('}');
        // Cuts from the first '{' to the last '}', so "```json {...} ```" yields "{...}"; without
        // such a pair the stripped text is returned unchanged and parse then fails on it.
        if (start >= 0 && end > start) s = s.substring(start, end + 1);
        return s;
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }
}
