/*
 * Builds the AiProvider chosen by config.provider and keeps one cached instance that all callers
 * share. create rebuilds it only when the settings that shape requests change. maybeWarmUp calls
 * warmUp on that shared instance at most once every 8000 ms while fastMode is on.
 */
package com.lanbenex.aichatgamesolver.v26_1.ai;

import com.lanbenex.aichatgamesolver.v26_1.config.ModConfig;

import org.jetbrains.annotations.NotNull;

public final class AiProviders {
    private AiProviders() {}

    // Cached provider, rebuilt when its settings change.
    private static volatile AiProvider cached;
    private static volatile String cacheKey = "";
    private static volatile long lastWarmUpMs;

    @NotNull
    public static synchronized AiProvider create(ModConfig config) {
        // The key is stripped before use; a null or blank key throws IllegalArgumentException,
        // which callers of create must handle and maybeWarmUp ignores.
        String key = config.apiKey == null ? "" : config.apiKey.strip();
        if (key.isEmpty()) throw new IllegalArgumentException("no API key configured");
        // A null or blank model falls back to "gpt-4o-mini"; other values are stripped.
        String model = config.model == null || config.model.isBlank() ? "gpt-4o-mini" : config.model.strip();
        // Key the cache on everything that shapes the request; rebuild only when one of them changes.
        String k = config.provider + "|" + config.effectiveBaseUrl() + "|" + key + "|" + model + "|" + config.requestTimeoutMs;
        if (!k.equals(cacheKey) || cached == null) {
            // Four provider names share the OpenAI-compatible client and differ only in which
            // base-URL field they pass; ANTHROPIC gets its own class.
            AiProvider p = switch (config.provider) {
                case "OPENAI" -> new OpenAiCompatibleProvider(config.openaiBaseUrl, key, model, config.requestTimeoutMs);
                case "ANTHROPIC" -> new AnthropicProvider(config.anthropicBaseUrl, key, model, config.requestTimeoutMs);
                case "GROQ" -> new OpenAiCompatibleProvider(config.groqBaseUrl, key, model, config.requestTimeoutMs);
                case "GOOGLE_AI_STUDIO" -> new OpenAiCompatibleProvider(config.googleBaseUrl, key, model, config.requestTimeoutMs);
                case "CUSTOM_OPENAI_COMPATIBLE" -> new OpenAiCompatibleProvider(config.customBaseUrl, key, model, config.requestTimeoutMs);
                // An unknown name throws before the cache fields are touched, so the previous
                // provider and key stay in place.
                default -> throw new IllegalArgumentException("unknown provider: " + config.provider);
            };
            cached = p;
            cacheKey = k;
        }
        return cached;
    }

    /** Throttled (~8s) warm-up of the provider when Fast Mode is on; errors are ignored. */
    public static void maybeWarmUp(ModConfig config) {
        if (!config.fastMode) return;
        long now = System.currentTimeMillis();
        if (now - lastWarmUpMs < 8_000) return;
        // The time is stamped before the attempt, so a failing warm-up still waits the full 8000
        // ms before the next try.
        lastWarmUpMs = now;
        try { create(config).warmUp(); } catch (Exception ignored) {}
    }
}
