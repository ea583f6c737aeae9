package com.lanbenex.aichatgamesolver.ai;

import com.lanbenex.aichatgamesolver.config.ModConfig;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the {@link AiProvider} matching the current {@link ModConfig}, with a
 * small cache so the same provider instance is reused while the relevant
 * config values stay unchanged.
 */
public final class AiProviders {
    private AiProviders() {
    }

    private static volatile AiProvider cached;
    private static volatile String cacheKey = "";

    /** Returns a provider for the current config; throws if no API key is set. */
    @NotNull
    public static synchronized AiProvider create(ModConfig config) {
        // A null key and a blank key are both treated as missing.
        String apiKey = config.apiKey == null ? "" : config.apiKey.strip();
        if (apiKey.isEmpty()) {
            throw new IllegalArgumentException("no API key configured");
        }
        String model = config.model == null || config.model.isBlank()
                ? "gpt-4o-mini"
                : config.model.strip();
        // Every value passed to a provider is part of the key, so changing any one of them (for
        // example only the timeout) builds a new instance.
        String cacheId = config.provider + "|" + config.effectiveBaseUrl() + "|"
                + apiKey + "|" + model + "|" + config.requestTimeoutMs;
        if (cacheId.equals(cacheKey) && cached != null) {
            return cached;
        }
        // Provider names match exactly and are case-sensitive. Any other value throws, and nothing
        // is cached.
        AiProvider created = switch (config.provider) {
            case "OPENAI" -> new OpenAiCompatibleProvider(
                    config.openaiBaseUrl, apiKey, model, config.requestTimeoutMs);
            case "GROQ" -> new OpenAiCompatibleProvider(
                    config.groqBaseUrl, apiKey, model, config.requestTimeoutMs);
            case "GOOGLE_AI_STUDIO" -> new OpenAiCompatibleProvider(
                    config.googleBaseUrl, apiKey, model, config.requestTimeoutMs);
            case "CUSTOM_OPENAI_COMPATIBLE" -> new OpenAiCompatibleProvider(
                    config.customBaseUrl, apiKey, model, config.requestTimeoutMs);
            case "ANTHROPIC" -> new AnthropicProvider(
                    config.anthropicBaseUrl, apiKey, model, config.requestTimeoutMs);
            default -> throw new IllegalArgumentException("unknown provider: " + config.provider);
        };
        cached = created;
        cacheKey = cacheId;
        return created;
    }

    // --- opportunistic warm-up ---------------------------------------------

    /** Minimum spacing between warm-ups, so rapid events don't spam the provider. */
    private static final long WARM_UP_COOLDOWN_MS = 8_000;

    private static volatile long lastWarmUpMs;

    /**
     * Warms the current provider, rate-limited to once per
     * {@link #WARM_UP_COOLDOWN_MS}. No-op when fast mode is disabled; failures
     * (such as no API key being configured) are ignored.
     */
    public static void maybeWarmUp(ModConfig config) {
        if (!config.fastMode) {
            return;
        }
        long now = System.currentTimeMillis();
        // The first call always passes, because lastWarmUpMs starts at 0.
        if (now - lastWarmUpMs < WARM_UP_COOLDOWN_MS) {
            return;
        }
        // The timestamp is stamped before the attempt, so a failed warm-up still uses up the 8 s
        // cooldown.
        lastWarmUpMs = now;
        try {
            create(config).warmUp();
        } catch (Exception ignored) {
            // no API key / unknown provider — nothing to warm up
        }
    }

}
