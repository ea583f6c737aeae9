/*
 * Turns the config into a provider backend and reuses it across calls. create checks the API key,
 * picks a default model and builds a new provider only when its cache string changes. maybeWarmUp
 * calls create to open a connection ahead of requests, at most once per 8 s. The three volatile
 * fields hold this shared state.
 */
package com.lanbenex.aichatgamesolver.v26_3.ai;

import com.lanbenex.aichatgamesolver.v26_3.config.ModConfig;

import org.jetbrains.annotations.NotNull;

public final class AiProviders {
    private AiProviders() {
    }

    private static volatile AiProvider cached;
    /**
     * Starts empty so the first create always builds; a null cached also forces a build.
     */
    private static volatile String cacheKey = "";
    private static volatile long lastWarmUpMs;

    /** Builds the configured provider, applying provider-specific endpoints. Instances are cached by (provider, base URL, key, model, timeout). */
    @NotNull
    public static synchronized AiProvider create(ModConfig config) {
        // A null or whitespace-only key is rejected before anything is cached.
        String apiKey = config.apiKey == null ? "" : config.apiKey.strip();
        if (apiKey.isEmpty()) {
            throw new IllegalArgumentException("no API key configured");
        }

        String model = config.model == null || config.model.isBlank()
                ? "gpt-4o-mini" : config.model.strip();
        String cacheId = config.provider + "|" + config.effectiveBaseUrl() + "|" + apiKey
                + "|" + model + "|" + config.requestTimeoutMs;
        if (!cacheId.equals(cacheKey) || cached == null) {
            // OPENAI, GOOGLE_AI_STUDIO, GROQ and the custom option all use the OpenAI-compatible
            // client with different base URLs; only ANTHROPIC has its own client.
            AiProvider created = switch (config.provider) {
                case "OPENAI" -> new OpenAiCompatibleProvider(config.openaiBaseUrl, apiKey, model, config.requestTimeoutMs);
                case "ANTHROPIC" -> new AnthropicProvider(config.anthropicBaseUrl, apiKey, model, config.requestTimeoutMs);
                case "GOOGLE_AI_STUDIO" -> new OpenAiCompatibleProvider(config.googleBaseUrl, apiKey, model, config.requestTimeoutMs);
                case "GROQ" -> new OpenAiCompatibleProvider(config.groqBaseUrl, apiKey, model, config.requestTimeoutMs);
                case "CUSTOM_OPENAI_COMPATIBLE" -> new OpenAiCompatibleProvider(config.customBaseUrl, apiKey, model, config.requestTimeoutMs);
                default -> throw new IllegalArgumentException("unknown provider: " + config.provider);
            };
            cached = created;
            cacheKey = cacheId;
        }
        return cached;
    }

    private static final long KEEPALIVE_INTERVAL_MS = 8_000;

    /**
     * Throttled warm-up (Fast Mode only): calls the provider's warm-up at most
     * once every 8 s, best-effort; failures are ignored.
     */
    public static void maybeWarmUp(ModConfig config) {
        if (!config.fastMode) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastWarmUpMs < KEEPALIVE_INTERVAL_MS) {
            return;
        }
        // The timestamp is stored before the call, so a failing warm-up, including create
        // rejecting a missing key, is still throttled.
        lastWarmUpMs = now;
        try {
            create(config).warmUp();
        } catch (Exception ignored) {
        }
    }
}
