package com.lanbenex.aichatgamesolver.v26_3.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** All user-tunable settings. Instantiated by Gson; fields initialized with defaults below. */
public class ModConfig {
  /**
   * Provider ids are matched as exact, case-sensitive strings, both by the switches below and by
   * the v6 migration in ConfigManager.
   */
  public static final String PROVIDER_OPENAI = "OPENAI";
  public static final String PROVIDER_ANTHROPIC = "ANTHROPIC";
  public static final String PROVIDER_GROQ = "GROQ";
  public static final String PROVIDER_GOOGLE = "GOOGLE_AI_STUDIO";
  public static final String PROVIDER_CUSTOM = "CUSTOM_OPENAI_COMPATIBLE";

  // Global
  public boolean masterEnabled = true;
  public int customOpenKeyCode = -1; // unbound by default
  public boolean debugLogging = false;
  public boolean hudEnabled = true;
  /** Fast mode, on by default. */
  public boolean fastMode = true;
  /** Schema version; lets us migrate/adopt new defaults without clobbering user edits later. */
  public int configVersion = 7;

  // Provider / transport
  public String provider = PROVIDER_OPENAI;
  public String openaiBaseUrl = "https://api.openai.com/v1";
  public String anthropicBaseUrl = "https://api.anthropic.com/v1";
  public String groqBaseUrl = "https://api.groq.com/openai/v1";
  public String googleBaseUrl = "https://generativelanguage.googleapis.com/v1beta/openai";
  public String customBaseUrl = "http://localhost:1234/v1";

  public String apiKey = "";
  public String model = "gpt-4o-mini";
  public int requestTimeoutMs = 10000;

  // Detection
  public boolean keywordOnlyMode = true;
  /**
   * This is wrapped in ArrayList because List.of is immutable, and ConfigManager's migrations add
   * and remove keywords in place.
   */
  public List<String> keywords =
      new ArrayList<>(
          List.of(
              "chat game",
              "chatgame",
              "chat-game",
              "unscramble",
              "scramble",
              "reverse",
              "unreverse",
              "trivia",
              "riddle",
              "first to type",
              "first to answer",
              "first one to type",
              "guess the",
              "type this",
              "quick math",
              "quick maths",
              "decode",
              // Question-worded prompts such as "Solve the equation: 5+5"
              "solve the equation",
              "answer the question",
              "word scramble"));
  public boolean quickDetect = true;
  public double symbolRatioThreshold = 0.25;
  public int burstCountThreshold = 2;
  public int debounceMs = 350;
  public int chatBufferLines = 20;
  /**
   * This is mutable for the same reason; the v4 migration appends any of these phrases that an
   * older file lacks.
   */
  public List<String> ignorePhrases =
      new ArrayList<>(
          List.of(
              "you will unlock",
              "will unlock",
              "unlocked",
              "leveled up",
              "level up",
              "leveled",
              "vote for",
              "voted",
              "vote party",
              "donate",
              "purchased",
              "rank purchased",
              "discord.gg",
              "join our",
              "time's up",
              "times up",
              "time is up",
              "nobody answered",
              "no one answered",
              "nobody got it",
              "answer:",
              "answer was",
              "the answer was",
              "winner:",
              "won the",
              "has won"));
  /**
   * Regexes used to detect and skip ordinary player chat lines, so chat banter
   * isn't mistaken for a prompt. Several common formats are built in; add
   * patterns here for servers with other chat/rank-prefix layouts.
   */
  public List<String> playerChatPatterns =
      new ArrayList<>(
          List.of(
              // plain vanilla chat:  "<PlayerName> text"
              "^<[^>]{1,16}>\\s",
              // prefixed/ranked servers with bracket tags, e.g.
              // "[Rank] [Tag] PlayerName » message"
              "^(?:\\[[^\\]]{1,24}\\]\\s*){1,4}[A-Za-z0-9_]{3,16}(?:\\s*\\[[^\\]]{1,24}\\])*\\s*[»≫]\\s*"));
  /** Number of earlier buffered lines sent as context for multi-line prompts. */
  public int contextLines = 2;

  /** When a number-guessing game is detected, automatically guess. */
  public boolean numberGuessing = true;

  public int maxGuesses = 15;

  public int guessIntervalMs = 1500;

  /**
   * Per-server notes, keyed by server address (e.g. "play.example.net"). Looked up
   * by exact key first, then by substring match in either direction against the
   * lowercased key.
   */
  public Map<String, ServerContext> serverContexts = new LinkedHashMap<>();

  /**
   * After loading hand-edited JSON, either field may be null; serverContextText skips null and
   * blank values.
   */
  public static class ServerContext {
    public String note = ""; // free-form block of server knowledge
    public List<String> memories = new ArrayList<>(); // short one-liner facts
  }

  // Answers / safety
  public double minConfidence = 0.80;
  public int classificationCacheTtlMs = 20000;
  public boolean forceLowercaseAnswers = false;
  public int maxAnswerLength = 48;
  /** Max tokens the solver model may use. */
  public int solveMaxTokens = 600;

  public int responseDelayMinMs = 250;
  public int responseDelayMaxMs = 900;
  public int stalenessLimitMs = 10000;
  public boolean autoSend = true;
  public boolean showOnly = false;
  public int maxAiCallsPerHour = 0;

  // Local (no-AI) answers
  /** Solve simple arithmetic locally (e.g. "quick math: 15 + 27"). */
  public boolean localMath = true;
  /** Solve unscramble / reverse locally. */
  public boolean localWordGames = true;
  /** Remember manual answers and auto-answer repeats. */
  public boolean learnAnswers = true;
  /** Your own hand-curated question/answer entries. */
  public List<String> customAnswers = new ArrayList<>();
  /** Skip delays and send local answers immediately; off by default. */
  public boolean instantLocalAnswers = false;

  // Reliability
  /** Answer retry count. 0 disables. */
  public int answerRetries = 1;
  /** Network retry count on failures. Separate from answerRetries. */
  public int networkRetries = 1;
  public int retryBackoffMs = 1000;

  // Servers
  /** If non-empty, the mod only runs on servers whose address contains one of these. */
  public List<String> serverAllowList = new ArrayList<>();
  /** The mod never runs on servers whose address contains one of these. */
  public List<String> serverBlockList = new ArrayList<>();

  /** Effective base URL for the selected provider. */
  public String effectiveBaseUrl() {
    // Switching on a null String throws NullPointerException, so provider must be non-null; load
    // replaces a null or blank provider. Unknown ids fall back to the OpenAI URL.
    return switch (provider) {
      case PROVIDER_ANTHROPIC -> anthropicBaseUrl;
      case PROVIDER_GROQ -> groqBaseUrl;
      case PROVIDER_GOOGLE -> googleBaseUrl;
      case PROVIDER_CUSTOM -> customBaseUrl;
      default -> openaiBaseUrl;
    };
  }

  /** A reasonable default model for the given provider. */
  public static String defaultModelFor(String providerId) {
    // The custom provider and unknown ids get the OpenAI default. providerId must be non-null.
    return switch (providerId) {
      case PROVIDER_ANTHROPIC -> "claude-haiku-5-5";
      case PROVIDER_GROQ -> "openai/gpt-oss-20b";
      case PROVIDER_GOOGLE -> "gemini-2.5-flash";
      default -> "gpt-4o-mini";
    };
  }

  /** Common model ids for a provider, offered as suggestions; the custom provider has none. */
  public static List<String> suggestedModelsFor(String providerId) {
    return switch (providerId) {
      case PROVIDER_ANTHROPIC -> List.of("claude-haiku-5-5", "claude-sonnet-5-5");
      case PROVIDER_GROQ ->
          List.of(
              "openai/gpt-oss-20b",
              "openai/gpt-oss-120b",
              "llama-3.3-70b-versatile",
              "llama-3.1-8b-instant");
      case PROVIDER_GOOGLE -> List.of("gemini-2.5-flash", "gemini-2.5-flash-lite", "gemini-2.0-flash");
      case PROVIDER_CUSTOM -> List.of();
      default -> List.of("gpt-4o-mini", "gpt-4.1-mini", "gpt-4o");
    };
  }

  /**
   * The saved context block for {@code serverTag} (a server address, e.g.
   * "play.example.net"), ready to prepend to a prompt, or an empty string if none
   * is configured. Tries the exact key first, then matches lowercased
   * {@code serverContexts} keys by substring in either direction.
   */
  public String serverContextText(String serverTag) {
    // A null map and a null or blank tag all give the same empty string as no match.
    if (serverContexts == null || serverTag == null || serverTag.isBlank()) {
      return "";
    }
    // The exact lookup is case-sensitive and uses the key as stored.
    ServerContext sc = serverContexts.get(serverTag);
    if (sc == null) {
      for (Map.Entry<String, ServerContext> e : serverContexts.entrySet()) {
        // Only keys are lowercased and stripped; serverTag is compared as given. Empty keys are
        // skipped because an empty string is contained in every tag.
        String k = e.getKey() == null ? "" : e.getKey().toLowerCase(Locale.ROOT).strip();
        // For example, key "example.net" matches tag "play.example.net", and key
        // "play.example.net:25565" matches the same tag. The first match in iteration order wins.
        if (!k.isEmpty() && (serverTag.contains(k) || k.contains(serverTag))) {
          sc = e.getValue();
          break;
        }
      }
    }
    if (sc == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    if (sc.note != null && !sc.note.isBlank()) {
      sb.append(sc.note.strip()).append('\n');
    }
    if (sc.memories != null) {
      for (String m : sc.memories) {
        if (m != null && !m.isBlank()) {
          sb.append("- ").append(m.strip()).append('\n');
        }
      }
    }
    // An entry whose note and memories are all blank produces no header at all.
    if (sb.isEmpty()) {
      return "";
    }
    // A note "PvP off" with memory "spawn at 0,0" yields the header, then "PvP off", then "- spawn
    // at 0,0". The trailing newline is stripped.
    return "SERVER CONTEXT (the player's own notes about this server):\n"
        + sb.toString().stripTrailing();
  }

  /** Whether the mod is allowed to run on the given server address. */
  public boolean isServerAllowed(String address) {
    // A null address becomes "", which no non-blank allow-list entry can match.
    String lowerAddress = address == null ? "" : address.toLowerCase(Locale.ROOT);
    // Blank entries are ignored, so an allow list holding only blanks allows every server.
    // The block list is still checked afterwards, so a block match wins over an allow match.
    if (serverAllowList.stream().anyMatch(s -> s != null && !s.isBlank())) {
      boolean any =
          serverAllowList.stream()
              .filter(s -> s != null && !s.isBlank())
              .anyMatch(s -> lowerAddress.contains(s.toLowerCase(Locale.ROOT)));
      if (!any) {
        return false;
      }
    }
    for (String s : serverBlockList) {
      // The block check is a case-insensitive substring match, so "example" blocks both
      // "play.example.net" and "mc.example.org".
      if (s != null && !s.isBlank() && lowerAddress.contains(s.toLowerCase(Locale.ROOT))) {
        return false;
      }
    }
    return true;
  }
}
