/*
 * Reads and writes the mod's settings as a pretty-printed JSON file in the Fabric config
 * directory. On load, the file's JSON is laid over a JSON tree of fresh defaults, converted to a
 * ModConfig, and null lists or a blank provider are restored from defaults. Numbered migrations
 * then run in ascending order, each stamping configVersion and saving immediately. A missing file
 * is created from defaults, while any read, parse or migration exception falls back to in-memory
 * defaults without rewriting the file.
 */
package com.lanbenex.aichatgamesolver.v1_21_11.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbenex.aichatgamesolver.v1_21_11.AiChatGameSolverClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Loads/saves {@link ModConfig} as JSON in {@code config/aichatgamesolver.json}.
 * The loader merges loaded JSON over fresh defaults so newly added fields always
 * receive sane defaults during upgrades.
 */
public final class ConfigManager {
    /**
     * The same instance builds the defaults tree for merging, reads the merged tree back and
     * writes the file, so all three use Gson's default field naming.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "aichatgamesolver.json";

    private ConfigManager() {
    }

    public static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    public static ModConfig load() {
        ModConfig defaults = new ModConfig();
        Path path = configPath();
        // A first run writes the defaults, so later loads always take the merge path.
        if (!Files.exists(path)) {
            save(defaults);
            return defaults;
        }
        try {
            // A file that parses but is not a JSON object throws here and ends in the catch below.
            JsonObject loaded = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            JsonObject merged = merge(GSON.toJsonTree(defaults).getAsJsonObject(), loaded);
            ModConfig result = GSON.fromJson(merged, ModConfig.class);
            // The merge copies explicit JSON nulls over defaults, so a list written as null in the
            // file would otherwise reach callers as null.
            if (result.keywords == null) result.keywords = defaults.keywords;
            if (result.ignorePhrases == null) result.ignorePhrases = defaults.ignorePhrases;
            if (result.playerChatPatterns == null) result.playerChatPatterns = defaults.playerChatPatterns;
            if (result.serverContexts == null) result.serverContexts = defaults.serverContexts;
            if (result.serverAllowList == null) result.serverAllowList = defaults.serverAllowList;
            if (result.serverBlockList == null) result.serverBlockList = defaults.serverBlockList;
            if (result.customAnswers == null) result.customAnswers = defaults.customAnswers;
            if (result.provider == null || result.provider.isBlank()) result.provider = defaults.provider;

            // Configs without a version: adopt the current timing defaults
            // (debounce and response delays), then re-save and run every migration below.
            if (!loaded.has("configVersion")) {
                // Unversioned files get configVersion 0 so the v3 step below also runs; it assigns
                // the same timing values again.
                ModConfig fresh = new ModConfig();
                result.debounceMs = fresh.debounceMs;
                result.responseDelayMinMs = fresh.responseDelayMinMs;
                result.responseDelayMaxMs = fresh.responseDelayMaxMs;
                result.configVersion = 0;
                save(result);
            }
            if (result.configVersion < 3) {
                ModConfig fresh = new ModConfig();
                result.debounceMs = fresh.debounceMs;
                result.responseDelayMinMs = fresh.responseDelayMinMs;
                result.responseDelayMaxMs = fresh.responseDelayMaxMs;
                result.configVersion = 3;
                save(result);
            }
            // v4: add any missing default ignore phrases.
            if (result.configVersion < 4) {
                // Only adds phrases; the contains check is case-sensitive, so user entries and
                // removals of non-default phrases are kept.
                for (String p : new ModConfig().ignorePhrases) {
                    if (!result.ignorePhrases.contains(p)) result.ignorePhrases.add(p);
                }
                result.configVersion = 4;
                save(result);
            }
            // v5: drop the bare "reward" keyword.
            if (result.configVersion < 5) {
                // Matches "reward" ignoring case and surrounding spaces, so " Reward " is removed
                // but "reward claim" stays.
                result.keywords.removeIf(k -> k.trim().equalsIgnoreCase("reward"));
                result.configVersion = 5;
                save(result);
            }
            // v6: replace a pinned "claude-3-5-haiku-latest" model with the Anthropic default.
            if (result.configVersion < 6) {
                // The model is replaced only when the provider is Anthropic and the stripped name
                // matches exactly.
                if (ModConfig.PROVIDER_ANTHROPIC.equals(result.provider) && result.model != null
                        && result.model.strip().equals("claude-3-5-haiku-latest")) {
                    result.model = ModConfig.defaultModelFor(ModConfig.PROVIDER_ANTHROPIC);
                }
                result.configVersion = 6;
                save(result);
            }
            // v7: ensure the new riddle/math/scramble keywords are present for configs saved before
            // they existed (additive — never touches any other list).
            if (result.configVersion < 7) {
                for (String k : java.util.List.of("solve the equation", "answer the question", "word scramble")) {
                    // The case-insensitive check keeps an existing "Word Scramble" from gaining a
                    // lowercase duplicate.
                    if (result.keywords.stream().noneMatch(e -> e.equalsIgnoreCase(k))) result.keywords.add(k);
                }
                result.configVersion = 7;
                save(result);
            }
            return result;
        } catch (Exception e) {
            AiChatGameSolverClient.LOGGER.error("Failed to read config; using defaults", e);
            return defaults;
        }
    }

    /**
     * Failures are only logged, so a migration step that cannot save still returns its updated
     * object for the current session.
     */
    public static void save(ModConfig config) {
        try {
            Path path = configPath();
            // Creates the config directory if it is absent, since writeString does not create
            // parent folders.
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(config));
        } catch (Exception e) {
            AiChatGameSolverClient.LOGGER.error("Failed to save config", e);
        }
    }

    /**
     * Works on a deep copy, so the defaults tree passed in is never changed.
     */
    private static JsonObject merge(JsonObject defaults, JsonObject overrides) {
        JsonObject out = defaults.deepCopy();
        for (Map.Entry<String, JsonElement> entry : overrides.entrySet()) {
            String key = entry.getKey();
            // Only object-to-object pairs merge recursively: defaults {"b":{"x":1,"y":2}} with
            // overrides {"b":{"y":5}} yield {"b":{"x":1,"y":5}}.
            if (entry.getValue().isJsonObject() && out.has(key) && out.get(key).isJsonObject()) {
                out.add(key, merge(out.getAsJsonObject(key), entry.getValue().getAsJsonObject()));
            } else {
                // Arrays, primitives and nulls replace the default whole, so a saved list fully
                // overrides the default list.
                out.add(key, entry.getValue());
            }
        }
        return out;
    }
}
