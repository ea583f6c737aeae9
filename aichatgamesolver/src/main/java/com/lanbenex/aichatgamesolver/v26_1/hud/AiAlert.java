package com.lanbenex.aichatgamesolver.v26_1.hud;

import java.util.Locale;

/**
 * Remembers that the AI service rate-limited us (HTTP 429 and similar). Set when a request fails
 * with a rate-limit error, and kept "fresh" for a while so it can be shown to the user.
 */
public final class AiAlert {

    private AiAlert() {}

    /**
     * Zero means never rate-limited; the elapsed time since epoch zero far exceeds ten minutes, so
     * recentlyRateLimited is false until rateLimited() runs.
     */
    private static volatile long rateLimitedAt = 0L;
    private static volatile String rateLimitedModel = "";

    /** True if the error message looks like a rate-limit / quota-exceeded response. */
    public static boolean isRateLimit(String error) {
        if (error == null) return false;
        // The root locale keeps lowercasing independent of the user's language settings.
        String m = error.toLowerCase(Locale.ROOT);
        // These are plain substring checks, so any message containing "429" anywhere counts.
        return m.contains("429") || m.contains("rate limit") || m.contains("too many requests")
                || m.contains("quota") || m.contains("tokens per minute")
                || m.contains("requests per minute");
    }

    /** Called when a request just got rate-limited, for a given model. */
    public static void rateLimited(String model) {
        rateLimitedAt = System.currentTimeMillis();
        rateLimitedModel = model == null ? "" : model;
    }

    /**
     * True if we were rate-limited recently for this same model.
     * Fresh for ten minutes, scoped to the model you're still on (so switching models clears it).
     */
    public static boolean recentlyRateLimited(String currentModel) {
        // 600_000 ms is ten minutes, measured from the most recent rateLimited() call.
        return System.currentTimeMillis() - rateLimitedAt < 600_000L
                && rateLimitedModel.equals(currentModel == null ? "" : currentModel.strip());
    }
}
