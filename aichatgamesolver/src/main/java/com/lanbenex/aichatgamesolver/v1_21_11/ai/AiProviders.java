/*
 * Builds the AiProvider for the current config and reuses it while every input it depends on stays
 * the same; it also offers a throttled, failure-swallowing warm-up of that provider for fast mode.
 */
package com.lanbenex.aichatgamesolver.v1_21_11.ai;

import com.lanbenex.aichatgamesolver.v1_21_11.config.ModConfig;

import org.jetbrains.annotations.NotNull;

public final class AiProviders {

    private AiProviders() {
    }

    private static volatile AiProvider cached;
    private static volatile String cacheKey = "";

    @NotNull
    public static synchronized AiProvider create(ModConfig config) {
        // A null or whitespace-only key counts as missing and throws before anything is cached.
        String key = config.apiKey == null ? "" : config.apiKey.strip();
        if (key.isEmpty()) {
            throw new IllegalArgumentException("no API key configured");
        }

        String model = config.model == null || config.model.isBlank() ? "gpt-4o-mini" : config.model.strip();
        // Cache identity is provider, base URL, key, model and timeout; changing any of them
        // builds a new provider on the next call.
        String cacheId = config.provider + "|" + config.effectiveBaseUrl() + "|" + key + "|"
                + model + "|" + config.requestTimeoutMs;
        if (cacheId.equals(cacheKey) && cached != null) {
            return cached;
        }

        // Every provider except ANTHROPIC goes through OpenAiCompatibleProvider with its own base
        // URL; an unknown name throws and leaves the previous cache entry in place.
        AiProvider created = switch (config.provider) {
            case "ANTHROPIC" -> new AnthropicProvider(config.anthropicBaseUrl, key, model, config.requestTimeoutMs);
            case "GOOGLE_AI_STUDIO" -> new OpenAiCompatibleProvider(config.googleBaseUrl, key, model, config.requestTimeoutMs);
            case "GROQ" -> new OpenAiCompatibleProvider(config.groqBaseUrl, key, model, config.requestTimeoutMs);
            case "CUSTOM_OPENAI_COMPATIBLE" -> new OpenAiCompatibleProvider(config.customBaseUrl, key, model, config.requestTimeoutMs);
            case "OPENAI" -> new OpenAiCompatibleProvider(config.openaiBaseUrl, key, model, config.requestTimeoutMs);
            default -> throw new IllegalArgumentException("unknown provider: " + config.provider);
        };

        cached = created;
        cacheKey = cacheId;
        return created;
    }

    /** Epoch millis of the last warm-up attempt, to throttle to ~one per 8s. */
    private static volatile long lastWarmUpMs;

    /**
     * Best-effort warm-up of the configured provider, only in fast mode and throttled
     * to at most one per 8s. Failures are ignored.
     */
    public static void maybeWarmUp(ModConfig config) {
        if (!config.fastMode) return;
        long now = System.currentTimeMillis();
        if (now - lastWarmUpMs < 8000) return;
        // Stamped before the attempt, so a failing warm-up is also throttled: a call at 0 ms
        // blocks every call until 8000 ms.
        lastWarmUpMs = now;
        try {
            create(config).warmUp();
        } catch (Exception ignored) {
            // warm-up is best-effort; never surface a failure
        }
    }
}
