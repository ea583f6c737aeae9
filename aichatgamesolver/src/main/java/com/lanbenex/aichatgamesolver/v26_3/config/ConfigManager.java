package com.lanbenex.aichatgamesolver.v26_3.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbenex.aichatgamesolver.v26_3.AiChatGameSolverClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Loads and saves ModConfig as pretty-printed JSON in the Fabric config directory. Read and write
 * failures are logged here and never thrown to callers.
 */
public final class ConfigManager {
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  private static final String FILE_NAME = "aichatgamesolver.json";

  private ConfigManager() {}

  public static Path configPath() {
    return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
  }

  /**
   * A missing file is written out with defaults. An unreadable or malformed file yields defaults
   * and is not overwritten, because the catch never saves.
   */
  public static ModConfig load() {
    ModConfig defaults = new ModConfig();
    Path path = configPath();
    if (!Files.exists(path)) {
      save(defaults);
      return defaults;
    }
    try {
      // getAsJsonObject throws if the top level is not a JSON object, which sends control to the
      // catch below.
      JsonObject file = JsonParser.parseString(Files.readString(path)).getAsJsonObject();

      // Recursively fill missing keys (including nested ones) from defaults.
      JsonObject merged = merge(GSON.toJsonTree(defaults).getAsJsonObject(), file);
      // Arrays from the file replace the defaults whole, and an explicit JSON null overwrites the
      // default, which is why the null checks below are needed.
      ModConfig cfg = GSON.fromJson(merged, ModConfig.class);
      // Only genuinely null lists are restored; a deliberately emptied list is kept.
      if (cfg.keywords == null) {
        cfg.keywords = defaults.keywords;
      }
      if (cfg.ignorePhrases == null) {
        cfg.ignorePhrases = defaults.ignorePhrases;
      }
      if (cfg.playerChatPatterns == null) {
        cfg.playerChatPatterns = defaults.playerChatPatterns;
      }
      if (cfg.serverContexts == null) {
        cfg.serverContexts = defaults.serverContexts;
      }
      if (cfg.serverAllowList == null) {
        cfg.serverAllowList = defaults.serverAllowList;
      }
      if (cfg.serverBlockList == null) {
        cfg.serverBlockList = defaults.serverBlockList;
      }
      if (cfg.customAnswers == null) {
        cfg.customAnswers = defaults.customAnswers;
      }
      // A null or blank provider falls back to the default.
      if (cfg.provider == null || cfg.provider.isBlank()) {
        cfg.provider = defaults.provider;
      }

      // Files without a version adopt the current timing defaults, then run every migration below.
      if (!file.has("configVersion")) {
        ModConfig fresh = new ModConfig();
        cfg.debounceMs = fresh.debounceMs;
        cfg.responseDelayMinMs = fresh.responseDelayMinMs;
        cfg.responseDelayMaxMs = fresh.responseDelayMaxMs;
        cfg.configVersion = 0;
        save(cfg);
      }
      // Timing adoption for pre-v3 files.
      if (cfg.configVersion < 3) {
        ModConfig fresh = new ModConfig();
        cfg.debounceMs = fresh.debounceMs;
        cfg.responseDelayMinMs = fresh.responseDelayMinMs;
        cfg.responseDelayMaxMs = fresh.responseDelayMaxMs;
        cfg.configVersion = 3;
        save(cfg);
      }
      // One-time v3->v4 migration, gated by version so a user's own blacklist
      // edits survive every later load: add any missing default ignore phrases.
      if (cfg.configVersion < 4) {
        for (String p : new ModConfig().ignorePhrases) {
          // The match is exact and case-sensitive, so a differently cased copy of a default phrase
          // gets added alongside it.
          if (!cfg.ignorePhrases.contains(p)) {
            cfg.ignorePhrases.add(p);
          }
        }
        cfg.configVersion = 4;
        // Each step saves the bumped version, so a failure later in load does not rerun this
        // migration on the next start.
        save(cfg);
      }
      // One-time v4->v5 migration: drop the overly-generic "reward" keyword.
      // Gated by version so it runs exactly once; it only removes the exact
      // keyword "reward" and never touches the user's other entries.
      if (cfg.configVersion < 5) {
        cfg.keywords.removeIf(k -> k.trim().equalsIgnoreCase("reward"));
        cfg.configVersion = 5;
        save(cfg);
      }
      // One-time v5->v6 migration: replace a stale Anthropic model name with
      // the provider's current default. Only rewrites that exact name; custom
      // model edits survive.
      if (cfg.configVersion < 6) {
        // The literal equals PROVIDER_ANTHROPIC. The model name is stripped but compared
        // case-sensitively.
        if ("ANTHROPIC".equals(cfg.provider) && cfg.model != null
            && cfg.model.strip().equals("claude-3-5-haiku-latest")) {
          cfg.model = ModConfig.defaultModelFor("ANTHROPIC");
        }
        cfg.configVersion = 6;
        save(cfg);
      }
      // One-time v6->v7 migration: add keywords for prompts worded as bare
      // questions ("Solve the equation: 5+5", "Answer the question: ...",
      // "Word scramble: ..."). Only appends keywords that are absent, so the
      // user's existing list survives untouched.
      if (cfg.configVersion < 7) {
        for (String k : List.of("solve the equation", "answer the question", "word scramble")) {
          // This check is case-insensitive, unlike the ignore-phrase migration above.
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

  /**
   * Creates the config directory on first use. Errors are only logged, so callers cannot tell
   * whether the file was written.
   */
  public static void save(ModConfig config) {
    try {
      Path path = configPath();
      Files.createDirectories(path.getParent());
      Files.writeString(path, GSON.toJson(config));
    } catch (Exception e) {
      AiChatGameSolverClient.LOGGER.error("Failed to save config", e);
    }
  }

  /** Returns defaults with {@code overrides} overlaid; nested objects merge, other values from overrides win. */
  private static JsonObject merge(JsonObject defaults, JsonObject overrides) {
    // Keys in the file that defaults lack are kept. For example, defaults
    // {"a":1,"o":{"x":1,"y":2}} and file {"o":{"y":5},"z":3} give {"a":1,"o":{"x":1,"y":5},"z":3}.
    JsonObject out = defaults.deepCopy();
    for (Map.Entry<String, JsonElement> entry : overrides.entrySet()) {
      String key = entry.getKey();
      // Recursion happens only when both sides are objects. Arrays, primitives, null and type
      // mismatches replace the default outright.
      if (entry.getValue().isJsonObject() && out.has(key) && out.get(key).isJsonObject()) {
        out.add(key, merge(out.getAsJsonObject(key), entry.getValue().getAsJsonObject()));
      } else {
        out.add(key, entry.getValue());
      }
    }
    return out;
  }
}
