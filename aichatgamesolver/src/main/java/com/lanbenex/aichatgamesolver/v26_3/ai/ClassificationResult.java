/*
 * Holds one parsed AI verdict on a chat message and builds it from raw model text. parse trims the
 * text to its outermost braces with extractJson and parses that with Gson. It then reads each
 * field defensively, so missing or wrongly typed fields become defaults instead of errors. Empty
 * input, or text that is not a JSON object, ends in an IOException.
 */
package com.lanbenex.aichatgamesolver.v26_3.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

/** The AI's verdict about whether an in-game chat message is a chat-game challenge. */
public record ClassificationResult(
        boolean isChatGame,
        double confidence,
        String gameType,
        String answer,
        String scrambled,
        String reasoning
) {
    /**
     * Parses the model's JSON reply. Tolerates any extra text a provider wraps
     * around the object (markdown fences, chatter) by extracting the JSON
     * object.
     */
    public static ClassificationResult parse(String raw) throws IOException {
        if (raw == null || raw.isBlank()) {
            throw new IOException("empty classification response");
        }
        String json = extractJson(raw);
        JsonObject root;
        try {
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("classification response is not JSON: " + json, e);
        }

        // A missing or non-primitive is_chat_game counts as false; Gson also reads the string
        // "true" as true.
        boolean isGame = root.has("is_chat_game") && root.get("is_chat_game").isJsonPrimitive()
                && root.get("is_chat_game").getAsBoolean();
        // Confidence is clamped to 0..1, so 1.4 becomes 1.0 and -0.2 becomes 0.0; a missing value
        // means 0.
        double confidence = root.has("confidence") && root.get("confidence").isJsonPrimitive()
                ? clamp01(root.get("confidence").getAsDouble()) : 0.0;

        String gameType = root.has("game_type") && !root.get("game_type").isJsonNull()
                && root.get("game_type").isJsonPrimitive() ? root.get("game_type").getAsString() : null;
        String reasoning = root.has("reasoning") && !root.get("reasoning").isJsonNull()
                && root.get("reasoning").isJsonPrimitive() ? root.get("reasoning").getAsString() : "";
        String answer = root.has("answer") && !root.get("answer").isJsonNull()
                && root.get("answer").isJsonPrimitive() ? root.get("answer").getAsString() : null;
        // A literal "null" in any case or with surrounding spaces, such as "NULL ", and a blank
        // answer both become null.
        if (answer != null && (answer.isBlank() || "null".equalsIgnoreCase(answer.strip()))) {
            answer = null;
        }
        String scrambled = root.has("scrambled") && !root.get("scrambled").isJsonNull()
                && root.get("scrambled").isJsonPrimitive() ? root.get("scrambled").getAsString() : null;
        // A blank scrambled value becomes null, the same as a missing one.
        if (scrambled != null && scrambled.isBlank()) {
            scrambled = null;
        }
        return new ClassificationResult(isGame, confidence, gameType, answer, scrambled, reasoning);
    }

    /** Pulls the outermost {...} block out of the model output. */
    static String extractJson(String raw) {
        // For "```json\n{\"a\":1}\n```" the first brace and last closing brace give {"a":1};
        // without such a pair the stripped text is returned unchanged for parse to judge.
        String s = raw.strip();
        int start = s.indexOf('{');
        int end = s.lastIndexOf('}');
        if (start >= 0 && end > start) {
            return s.substring(start, end + 1);
        }
        return s;
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }
}
