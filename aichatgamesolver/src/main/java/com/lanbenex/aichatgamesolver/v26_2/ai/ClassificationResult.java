package com.lanbenex.aichatgamesolver.v26_2.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

/** Parsed result of the single combined classify + answer call. */
public record ClassificationResult(
        boolean isChatGame,
        /** In [0,1]. */
        double confidence,
        /** A game type name, or {@code null}. */
        String gameType,
        /** Answer string, or {@code null}. */
        String answer,
        /** The scrambled word the game asked to unscramble, or {@code null}. */
        String scrambled,
        /** The AI's reasoning, or an empty string when absent. */
        String reasoning
) {

    /** Parses the model's JSON, tolerating surrounding text by scanning for the outer {@code {...}}. */
    public static ClassificationResult parse(String raw) throws IOException {
        // Empty input fails with the same IOException type as malformed JSON, so callers handle
        // one exception.
        if (raw == null || raw.isBlank()) throw new IOException("empty classification response");
        String json = extractJson(raw);
        JsonObject root;
        try {
            // Arrays and bare values also fail here, because getAsJsonObject rejects anything but
            // an object.
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("classification response is not JSON: " + json, e);
        }
        // A missing, null or non-primitive field means false.
        boolean isGame = root.has("is_chat_game") && root.get("is_chat_game").isJsonPrimitive()
                && root.get("is_chat_game").getAsBoolean();
        // A missing confidence defaults to 0. Others are clamped, e.g. 1.7 becomes 1.0 and -0.2
        // becomes 0.0.
        double confidence = root.has("confidence") && root.get("confidence").isJsonPrimitive()
                ? clamp01(root.get("confidence").getAsDouble()) : 0.0;
        String gameType = root.has("game_type") && !root.get("game_type").isJsonNull()
                && root.get("game_type").isJsonPrimitive() ? root.get("game_type").getAsString() : null;
        String reasoning = root.has("reasoning") && !root.get("reasoning").isJsonNull()
                && root.get("reasoning").isJsonPrimitive() ? root.get("reasoning").getAsString() : "";
        String answer = root.has("answer") && !root.get("answer").isJsonNull()
                && root.get("answer").isJsonPrimitive() ? root.get("answer").getAsString() : null;
        // A blank answer or the literal text "null" in any case means no answer.
        if (answer != null && (answer.isBlank() || "null".equalsIgnoreCase(answer.strip()))) answer = null;
        String scrambled = root.has("scrambled") && !root.get("scrambled").isJsonNull()
                && root.get("scrambled").isJsonPrimitive() ? root.get("scrambled").getAsString() : null;
        // Only blank is cleared here; unlike the answer, a literal "null" is kept.
        if (scrambled != null && scrambled.isBlank()) scrambled = null;
        return new ClassificationResult(isGame, confidence, gameType, answer, scrambled, reasoning);
    }

    /**
     * Strips surrounding prose and returns the outermost {@code {...}} span, so JSON wrapped in
     * code fences or preambles still parses.
     */
    static String extractJson(String raw) {
        // With no braces, the stripped input is returned unchanged and the parse above reports it.
        String s = raw.strip();
        int start = s.indexOf('{');
        int end = s.lastIndexOf('}');
        // For example, a fenced "```json {"a":1} ```" yields {"a":1}. The span runs from the first
        // '{' to the last '}'.
        if (start >= 0 && end > start) s = s.substring(start, end + 1);
        return s;
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }
}
