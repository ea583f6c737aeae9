package com.lanbenex.aichatgamesolver.v1_21_11.hud;

import java.util.Locale;

/** Tracks AI rate-limit errors and the model that hit them. */
public final class AiAlert {
    /**
     * Lowercasing with Locale.ROOT keeps matching independent of the default locale. A null
     * message is never a rate limit.
     */
    private AiAlert() {}

    /** True when a provider error message looks like a rate/quota limit (429-style). */
    public static boolean isRateLimit(String error) {
        if (error == null) return false;
        String m = error.toLowerCase(Locale.ROOT);
        return m.contains("429") || m.contains("rate limit") || m.contains("too many requests")
                || m.contains("quota") || m.contains("tokens per minute") || m.contains("requests per minute");
    }

    /**
     * Starts at 0, so recentlyRateLimited stays false until rateLimited is first called.
     */
    private static volatile long rateLimitedAt;
    private static volatile String rateLimitedModel = "";

    public static void rateLimited(String model) { rateLimitedAt = System.currentTimeMillis(); rateLimitedModel = model == null ? "" : model; }

    /** True if a rate limit was hit within the last 10 minutes AND the set model is still the same one that is capped. */
    public static boolean recentlyRateLimited(String currentModel) {
        // 600_000 ms is 10 minutes. Only the current model is stripped, so the stored name must
        // already be stripped to match. A null current model compares as "".
        return System.currentTimeMillis() - rateLimitedAt < 600_000L
                && rateLimitedModel.equals(currentModel == null ? "" : currentModel.strip());
    }
}
