/*
 * Tracks the most recent rate-limit failure of an AI model so callers can tell whether the model
 * they are about to use was throttled lately. isRateLimit classifies an error message, rateLimited
 * records the model and the time, and recentlyRateLimited checks both together.
 */
package com.lanbenex.aichatgamesolver.v26_3.hud;

import java.util.Locale;

public final class AiAlert {
    private static volatile String rateLimitedModel = "";
    private static volatile long rateLimitedAt = 0;

    private AiAlert() {
    }

    public static boolean isRateLimit(String error) {
        if (error == null) {
            return false;
        }
        String m = error.toLowerCase(Locale.ROOT);
        // This is a plain substring test on the lowercased text, so any message containing "429"
        // anywhere counts as a rate limit.
        return m.contains("429") || m.contains("rate limit") || m.contains("too many requests") || m.contains("quota") || m.contains("tokens per minute") || m.contains("requests per minute");
    }

    public static void rateLimited(String model) {
        rateLimitedAt = System.currentTimeMillis();
        // Only one model is kept, so each call overwrites the previous model and time.
        rateLimitedModel = model == null ? "" : model;
    }

    // True if the same model hit a rate limit within the last 10 minutes.
    public static boolean recentlyRateLimited(String currentModel) {
        return System.currentTimeMillis() - rateLimitedAt < 600000 && rateLimitedModel.equals(currentModel == null ? "" : currentModel.strip());
    }
}
