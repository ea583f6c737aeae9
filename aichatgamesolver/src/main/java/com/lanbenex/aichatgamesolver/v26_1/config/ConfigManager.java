package com.lanbenex.aichatgamesolver.v26_1.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbenex.aichatgamesolver.v26_1.AiChatGameSolverClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Loads and saves {@link ModConfig} as JSON in the Fabric config directory.
 * File: {@code <minecraft>/config/aichatgamesolver.json}
 */
public final class ConfigManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "aichatgamesolver.json";

    private ConfigManager() {
    }

    public static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    /**
     * Loads the config from disk. Missing fields fall back to {@link ModConfig} defaults.
     * Creates the file with defaults if it does not exist yet. Never returns null.
     */
    public static ModConfig load() {
        ModConfig defaults = new ModConfig();
        Path path = configPath();
        if (!Files.exists(path)) {
            save(defaults);
            return defaults;
        }
        try {
            JsonObject file = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            JsonObject merged = merge(GSON.toJsonTree(defaults).getAsJsonObject(), file);
            ModConfig cfg = GSON.fromJson(merged, ModConfig.class);
            // Belt and braces: never leave required collections null.
            if (cfg.keywords == null) cfg.keywords = defaults.keywords;
            if (cfg.ignorePhrases == null) cfg.ignorePhrases = defaults.ignorePhrases;
            if (cfg.playerChatPatterns == null) cfg.playerChatPatterns = defaults.playerChatPatterns;
            if (cfg.serverContexts == null) cfg.serverContexts = defaults.serverContexts;
            if (cfg.serverAllowList == null) cfg.serverAllowList = defaults.serverAllowList;
            if (cfg.serverBlockList == null) cfg.serverBlockList = defaults.serverBlockList;
            if (cfg.customAnswers == null) cfg.customAnswers = defaults.customAnswers;
            if (cfg.provider == null || cfg.provider.isBlank()) cfg.provider = defaults.provider;
            // Config migrations: configs saved without a version get the current reaction
            // defaults without touching their provider settings or keywords.
            if (!file.has("configVersion")) {
                ModConfig fresh = new ModConfig();
                cfg.debounceMs = fresh.debounceMs;
                cfg.responseDelayMinMs = fresh.responseDelayMinMs;
                cfg.responseDelayMaxMs = fresh.responseDelayMaxMs;
                cfg.configVersion = 0;
                save(cfg);
            }
            if (cfg.configVersion < 3) {
                ModConfig fresh = new ModConfig();
                cfg.debounceMs = fresh.debounceMs;
                cfg.responseDelayMinMs = fresh.responseDelayMinMs;
                cfg.responseDelayMaxMs = fresh.responseDelayMaxMs;
                cfg.configVersion = 3;
                save(cfg);
            }
            // Pre-4 configs: merge the missing default ignore phrases in.
            if (cfg.configVersion < 4) {
                for (String p : new ModConfig().ignorePhrases) {
                    if (!cfg.ignorePhrases.contains(p)) cfg.ignorePhrases.add(p);
                }
                cfg.configVersion = 4;
                save(cfg);
            }
            // Pre-5 configs: drop the bare keyword "reward".
            if (cfg.configVersion < 5) {
                cfg.keywords.removeIf(k -> k.trim().equalsIgnoreCase("reward"));
                cfg.configVersion = 5;
                save(cfg);
            }
            // Pre-6 configs still on Anthropic with the old default model "claude-3-5-haiku-latest"
            // move to the current default; any other model the player set is left untouched.
            if (cfg.configVersion < 6) {
                if ("ANTHROPIC".equals(cfg.provider) && cfg.model != null
                        && cfg.model.strip().equals("claude-3-5-haiku-latest")) {
                    cfg.model = ModConfig.defaultModelFor("ANTHROPIC");
                }
                cfg.configVersion = 6;
                save(cfg);
            }
            // Pre-7 configs: add the missing keywords rather than resetting the whole keyword list.
            if (cfg.configVersion < 7) {
                for (String k : java.util.List.of("solve the equation", "answer the question", "word scramble")) {
                    if (cfg.keywords.stream().noneMatch(e -> e.equalsIgnoreCase(k))) {
                        cfg.keywords.add(k);
                    }
                }
                cfg.configVersion = 7;
                save(cfg);
            }
            return cfg;
        } catch (Exception e) {
            AiChatGameSolverClient.LOGGER.error("Failed to read config; using defaults", e);
            return defaults;
        }
    }

    public static void save(ModConfig config) {
        try {
            Path path = configPath();
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(config));
        } catch (Exception e) {
            AiChatGameSolverClient.LOGGER.error("Failed to save config", e);
        }
    }

    /** Recursively overlays {@code overrides} onto {@code defaults}. Unknown keys are ignored by Gson. */
    private static JsonObject merge(JsonObject defaults, JsonObject overrides) {
        JsonObject out = defaults.deepCopy();
        for (Map.Entry<String, JsonElement> entry : overrides.entrySet()) {
            String key = entry.getKey();
            if (entry.getValue().isJsonObject() && out.has(key) && out.get(key).isJsonObject()) {
                out.add(key, merge(out.getAsJsonObject(key), entry.getValue().getAsJsonObject()));
            } else {
                out.add(key, entry.getValue());
            }
        }
        return out;
    }
}
