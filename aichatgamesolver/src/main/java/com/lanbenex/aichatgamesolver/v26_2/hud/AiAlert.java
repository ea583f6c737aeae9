package com.lanbenex.aichatgamesolver.v26_2.hud;

import java.util.Locale;

/**
 * Shared awareness of AI rate-limits: remembers which model last rate-limited
 * us and when, so callers can hold off on that model for a while.
 */
public final class AiAlert {
    private AiAlert() {
    }

    /**
     * Zero until the first rate-limit, so the ten-minute window has long passed and
     * recentlyRateLimited starts out false.
     */
    private static volatile long rateLimitedAt;
    private static volatile String rateLimitedModel = "";

    /** True when an error message reads like a rate-limit / quota response. */
    public static boolean isRateLimit(String error) {
        if (error == null) return false;
        String m = error.toLowerCase(Locale.ROOT);
        return m.contains("429") || m.contains("rate limit") || m.contains("too many requests")
                || m.contains("quota") || m.contains("tokens per minute") || m.contains("requests per minute");
    }

    /** Remember that this model just rate-limited us. {@code model} may be empty if unknown. */
    public static void rateLimited(String model) {
        rateLimitedAt = System.currentTimeMillis();
        // An unknown model is stored as empty, so it only holds back callers whose current model
        // is null or blank.
        rateLimitedModel = model == null ? "" : model;
    }

    /**
     * True when the limit was recent (within 10 minutes) AND for this same model,
     * so switching to another model proceeds.
     */
    public static boolean recentlyRateLimited(String currentModel) {
        // 600_000 ms is ten minutes; the model must also match exactly after stripping the current
        // name, so any other model proceeds at once.
        return System.currentTimeMillis() - rateLimitedAt < 600_000L
                && rateLimitedModel.equals(currentModel == null ? "" : currentModel.strip());
    }
}
