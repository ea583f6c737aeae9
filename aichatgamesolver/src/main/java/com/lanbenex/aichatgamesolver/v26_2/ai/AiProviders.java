/*
 * Builds the AiProvider the config asks for and keeps the last one: create joins provider, base
 * URL, API key, model and timeout into a cache key and returns the cached instance while the key
 * is unchanged. Three provider names map to the OpenAI-compatible client with different base URLs,
 * and one maps to the Anthropic client. maybeWarmUp goes through create, so warm-ups reuse the
 * same cached instance.
 */
package com.lanbenex.aichatgamesolver.v26_2.ai;

import com.lanbenex.aichatgamesolver.v26_2.config.ModConfig;

import org.jetbrains.annotations.NotNull;

/** Builds the configured {@link AiProvider} from the current config, reusing it while the settings are unchanged. */
public final class AiProviders {
    private AiProviders() {}

    /**
     * Synchronized so concurrent callers can't build and cache two providers at once.
     */
    public static synchronized @NotNull AiProvider create(ModConfig config) {
        String apiKey = config.apiKey == null ? "" : config.apiKey.strip();
        if (apiKey.isEmpty()) {
            throw new IllegalArgumentException("no API key configured");
        }
        // A blank or missing model falls back to gpt-4o-mini.
        String model = config.model == null || config.model.isBlank() ? "gpt-4o-mini" : config.model.strip();
        // Any change to these settings, including the timeout, makes the key differ and forces a
        // new provider.
        String cacheId = config.provider + "|" + config.effectiveBaseUrl() + "|" + apiKey + "|" + model + "|"
                + config.requestTimeoutMs;
        if (cacheId.equals(cacheKey) && cached != null) {
            return cached;
        }

        AiProvider provider = switch (config.provider) {
            case "OPENAI" -> new OpenAiCompatibleProvider(config.openaiBaseUrl, apiKey, model, config.requestTimeoutMs);
            case "ANTHROPIC" -> new AnthropicProvider(config.anthropicBaseUrl, apiKey, model, config.requestTimeoutMs);
            case "GOOGLE_AI_STUDIO" ->
                    new OpenAiCompatibleProvider(config.googleBaseUrl, apiKey, model, config.requestTimeoutMs);
            case "GROQ" ->
                    new OpenAiCompatibleProvider(config.groqBaseUrl, apiKey, model, config.requestTimeoutMs);
            case "CUSTOM_OPENAI_COMPATIBLE" ->
                    new OpenAiCompatibleProvider(config.customBaseUrl, apiKey, model, config.requestTimeoutMs);
            // Unknown names throw before the cache is touched, so the previous provider stays
            // cached.
            default -> throw new IllegalArgumentException("unknown provider: " + config.provider);
        };
        cached = provider;
        cacheKey = cacheId;
        return provider;
    }

    private static volatile String cacheKey = "";
    private static volatile long lastWarmUpMs;
    private static volatile AiProvider cached;

    /** Best-effort connection warm-up while fast mode is on, at most every 8 seconds; never throws. */
    public static void maybeWarmUp(ModConfig config) {
        if (!config.fastMode) return;
        long now = System.currentTimeMillis();
        if (now - lastWarmUpMs < 8_000) return;
        lastWarmUpMs = now;
        // Failures such as a missing API key are swallowed, and since the timestamp is already
        // updated they also wait 8 seconds before the next try.
        try { create(config).warmUp(); } catch (Exception ignored) {}
    }


}
