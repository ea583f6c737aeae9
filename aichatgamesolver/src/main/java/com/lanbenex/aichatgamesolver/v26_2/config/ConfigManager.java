package com.lanbenex.aichatgamesolver.v26_2.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbenex.aichatgamesolver.v26_2.AiChatGameSolverClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/** Loads and saves the JSON config in the Fabric config directory as {@code aichatgamesolver.json}. */
public final class ConfigManager {

    /**
     * Pretty printing keeps the file readable for hand edits; it has no effect on parsing.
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

        if (!Files.exists(path)) {
            // A missing file is written out with defaults, and that same instance is returned.
            save(defaults);
            return defaults;
        }

        try {
            // A top-level value that is not a JSON object throws here. The catch then returns
            // defaults without saving, so the unreadable file stays untouched.
            JsonObject file = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            // Merge defaults first so any newly added fields get sensible values,
            // then overlay what the user actually set.
            JsonObject merged = merge(GSON.toJsonTree(defaults).getAsJsonObject(), file);
            // A file with no configVersion picks up the default from the merged tree. The block
            // below resets it so the later version checks still run.
            ModConfig cfg = GSON.fromJson(merged, ModConfig.class);

            // Guard against explicit nulls that would otherwise NPE downstream.
            if (cfg.keywords == null) cfg.keywords = defaults.keywords;
            // An explicit JSON null overrides the merged default, so each list or map is restored
            // here. The migrations below depend on these being non-null.
            if (cfg.ignorePhrases == null) cfg.ignorePhrases = defaults.ignorePhrases;
            if (cfg.playerChatPatterns == null) cfg.playerChatPatterns = defaults.playerChatPatterns;
            if (cfg.serverContexts == null) cfg.serverContexts = defaults.serverContexts;
            if (cfg.serverAllowList == null) cfg.serverAllowList = defaults.serverAllowList;
            if (cfg.serverBlockList == null) cfg.serverBlockList = defaults.serverBlockList;
            if (cfg.customAnswers == null) cfg.customAnswers = defaults.customAnswers;
            if (cfg.provider == null || cfg.provider.isBlank()) cfg.provider = defaults.provider;

            // One-time migration: files without a configVersion adopt the current
            // timing defaults once; from then on the file records the version and
            // user tuning is left alone.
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

            if (cfg.configVersion < 4) {
                for (String p : new ModConfig().ignorePhrases) {
                    // This check is case-sensitive, unlike the keyword check at version 7. A
                    // phrase that differs only in case is added again.
                    if (!cfg.ignorePhrases.contains(p)) cfg.ignorePhrases.add(p);
                }
                cfg.configVersion = 4;
                save(cfg);
            }

            if (cfg.configVersion < 5) {
                // Drop the bare "reward" keyword.
                cfg.keywords.removeIf(k -> k.trim().equalsIgnoreCase("reward"));
                cfg.configVersion = 5;
                // Every step saves on its own, so a file already at this version skips the step on
                // the next load.
                save(cfg);
            }

            if (cfg.configVersion < 6) {
                // Reset the old Anthropic default model id to the provider's current default.
                if (ModConfig.PROVIDER_ANTHROPIC.equals(cfg.provider)
                        && cfg.model != null
                        && cfg.model.strip().equals("claude-3-5-haiku-latest")) {
                    cfg.model = ModConfig.defaultModelFor(ModConfig.PROVIDER_ANTHROPIC);
                }
                cfg.configVersion = 6;
                save(cfg);
            }

            if (cfg.configVersion < 7) {
                // Add the keywords introduced in this version if not already present.
                for (String k : List.of("solve the equation", "answer the question", "word scramble")) {
                    // Matching ignores case, so a user's "Word Scramble" stops a lowercase
                    // duplicate being added.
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
            // The whole object is written, including the API key, in plain text. Failures are only
            // logged, so callers cannot tell a save failed.
            Files.writeString(path, GSON.toJson(config));
        } catch (Exception e) {
            AiChatGameSolverClient.LOGGER.error("Failed to save config", e);
        }
    }

    /** Overlays {@code overrides} onto {@code defaults}, recursing into nested objects. */
    private static JsonObject merge(JsonObject defaults, JsonObject overrides) {
        // The defaults tree is deep-copied, so it is never mutated. Arrays in the file replace the
        // default arrays whole; only nested objects are merged key by key.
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
