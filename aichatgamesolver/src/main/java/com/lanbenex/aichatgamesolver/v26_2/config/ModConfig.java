package com.lanbenex.aichatgamesolver.v26_2.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All user-tunable settings, persisted as JSON. Every field has a sane default
 * so the mod works out of the box once an API key is supplied.
 */
public class ModConfig {

    /**
     * These ids are the strings stored in the JSON file. An unrecognised stored id falls through
     * to the OpenAI URL and model below.
     */
    public static final String PROVIDER_OPENAI = "OPENAI";
    public static final String PROVIDER_ANTHROPIC = "ANTHROPIC";
    public static final String PROVIDER_GROQ = "GROQ";
    public static final String PROVIDER_GOOGLE = "GOOGLE_AI_STUDIO";
    public static final String PROVIDER_CUSTOM = "CUSTOM_OPENAI_COMPATIBLE";

    // --- Master & UX -------------------------------------------------------
    public boolean masterEnabled = true;
    /** GLFW key code for the "toggle master switch" keybind (-1 = unbound). */
    public int customOpenKeyCode = -1;
    /** Verbose diagnostic logging (event detection, AI calls, replies). */
    public boolean debugLogging = false;
    /** Show the heads-up display with the live answer and the classifier's decision. */
    public boolean hudEnabled = true;
    /**
     * Fast mode: for active game events the mod answers with AI only — local
     * solvers and custom/learned answers are skipped. Turn off to reuse
     * learned/known answers for repeated puzzles.
     */
    public boolean fastMode = true;
    /**
     * Schema version of this config file, used by the load-time migrations in
     * {@link ConfigManager}.
     */
    public int configVersion = 7;

    // --- Provider / model --------------------------------------------------
    public String provider = PROVIDER_OPENAI;
    public String openaiBaseUrl = "https://api.openai.com/v1";
    public String anthropicBaseUrl = "https://api.anthropic.com/v1";
    public String groqBaseUrl = "https://api.groq.com/openai/v1";
    public String googleBaseUrl = "https://generativelanguage.googleapis.com/v1beta/openai";
    public String customBaseUrl = "http://localhost:1234/v1";
    /** Stored unencrypted in the config file. */
    public String apiKey = "";
    /** OpenAI default model. */
    public String model = "gpt-4o-mini";
    public int requestTimeoutMs = 10000;

    // --- Detection ---------------------------------------------------------
    public boolean keywordOnlyMode = true;
    /**
     * This includes the keywords the version 7 migration adds, so new installs and migrated files
     * end up with the same set.
     */
    public List<String> keywords = new ArrayList<>(List.of(
            "chat game", "chatgame", "chat-game",
            "unscramble", "scramble", "reverse", "unreverse",
            "trivia", "riddle", "first to type", "first to answer", "first one to type",
            "guess the", "type this", "quick math", "quick maths",
            "decode", "solve the equation", "answer the question", "word scramble"
    ));
    public boolean quickDetect = true;
    public double symbolRatioThreshold = 0.25;
    public int burstCountThreshold = 2;
    public int debounceMs = 350;
    /** Size of the rolling chat-line buffer used for context. */
    public int chatBufferLines = 20;
    /**
     * The version 4 migration appends any of these phrases that an older file lacks, so new
     * entries here reach only files below that version.
     */
    public List<String> ignorePhrases = new ArrayList<>(List.of(
            "you will unlock", "will unlock", "unlocked",
            "leveled up", "level up", "leveled",
            "vote for", "voted", "vote party",
            "donate", "purchased", "rank purchased",
            "discord.gg", "join our",
            "time's up", "times up", "time is up", "nobody answered", "no one answered",
            "nobody got it", "answer:", "answer was", "the answer was",
            "winner:", "won the", "has won"
    ));
    /**
     * Regexes matched against the raw incoming message (before stripping) to
     * recognise ordinary player chat. Anything matched is never treated as a
     * game trigger, however game-like it sounds.
     */
    public List<String> playerChatPatterns = new ArrayList<>(List.of(
            "^<[^>]{1,16}>\\s",                            // <PlayerName> message
            "^(?:\\[[^\\]]{1,24}\\]\\s*){1,4}[A-Za-z0-9_]{3,16}(?:\\s*\\[[^\\]]{1,24}\\])*\\s*[»≫]\\s*"   // [Rank] PlayerName » message
    ));
    /** How many messages before the trigger to pass as context. */
    public int contextLines = 2;

    // --- Number guessing ---------------------------------------------------
    public boolean numberGuessing = true;
    public int maxGuesses = 15;
    public int guessIntervalMs = 1500;

    /**
     * Per-server player memory keyed by the server address (e.g. "play.example.net").
     * Each entry holds free-form notes that get appended to the AI system prompt for
     * that server. Lookups fuzzy-match by containment.
     */
    public Map<String, ServerContext> serverContexts = new LinkedHashMap<>();

    /** One per-server preference block. {@code note} is free text; {@code memories} are bullets. */
    public static class ServerContext {
        /**
         * These fields default to non-null, but a JSON null can still replace them.
         * serverContextText checks both fields for that reason.
         */
        public String note = "";
        public List<String> memories = new ArrayList<>();
    }

    // --- Accuracy ----------------------------------------------------------
    /** Confidence 0.0–1.0 the model reports; below this we skip answering. */
    public double minConfidence = 0.8;
    /** Reuse a classification for the same question within this window. */
    public int classificationCacheTtlMs = 20000;
    public boolean forceLowercaseAnswers = false;
    public int maxAnswerLength = 48;

    // --- Timing & safety ---------------------------------------------------
    /** Token budget for the answer call. */
    public int solveMaxTokens = 600;
    public int responseDelayMinMs = 250;
    public int responseDelayMaxMs = 900;
    public int stalenessLimitMs = 10000;
    public boolean autoSend = true;
    /** Show the suggested answer but never auto-send. */
    public boolean showOnly = false;
    /** 0 = unlimited classification calls per hour. */
    public int maxAiCallsPerHour = 0;

    // --- No-AI shortcuts ---------------------------------------------------
    public boolean localMath = true;
    public boolean localWordGames = true;
    /** Remember AI answers per (server, question) so repeats cost no call. */
    public boolean learnAnswers = true;
    /** User-defined question→answer pairs for the current server. */
    public List<String> customAnswers = new ArrayList<>();
    /** Reply immediately on local/learned answers instead of waiting out the human-like delay. */
    public boolean instantLocalAnswers = false;

    // --- Reliability -------------------------------------------------------
    /** Extra attempts when the AI returns an empty or junk answer. */
    public int answerRetries = 1;
    /** Extra attempts when a call fails with a transient HTTP/network error. */
    public int networkRetries = 1;
    public int retryBackoffMs = 1000;

    // --- Server allow/block list ------------------------------------------
    /** When non-empty, the mod is ONLY active on these servers (substring match). */
    public java.util.List<String> serverAllowList = new java.util.ArrayList<>();
    /** The mod is never active on these servers (substring match). */
    public java.util.List<String> serverBlockList = new java.util.ArrayList<>();

    // --- Derived -----------------------------------------------------------

    /** The base URL for whichever provider is currently selected. */
    public String effectiveBaseUrl() {
        // A null provider makes this switch throw. ConfigManager.load replaces a null or blank
        // provider before this can be reached.
        return switch (provider) {
            case PROVIDER_ANTHROPIC -> anthropicBaseUrl;
            case PROVIDER_GROQ -> groqBaseUrl;
            case PROVIDER_GOOGLE -> googleBaseUrl;
            case PROVIDER_CUSTOM -> customBaseUrl;
            default -> openaiBaseUrl;
        };
    }

    public static String defaultModelFor(String providerId) {
        // The custom provider has no case of its own, so it gets the OpenAI default model. A null
        // id throws.
        return switch (providerId) {
            case PROVIDER_ANTHROPIC -> "claude-haiku-5-5";
            case PROVIDER_GROQ -> "openai/gpt-oss-20b";
            case PROVIDER_GOOGLE -> "gemini-2.5-flash";
            default -> "gpt-4o-mini";
        };
    }

    /**
     * Hardcoded model suggestions per provider. {@link #PROVIDER_CUSTOM}
     * returns an empty list because the option depends on the user's own server.
     */
    public static java.util.List<String> suggestedModelsFor(String providerId) {
        // Every branch returns an immutable list, so callers must copy it before changing it.
        return switch (providerId) {
            case PROVIDER_ANTHROPIC -> java.util.List.of(
                    "claude-haiku-5-5",
                    "claude-sonnet-5-5"
            );
            case PROVIDER_GROQ -> java.util.List.of(
                    "openai/gpt-oss-20b",
                    "openai/gpt-oss-120b",
                    "llama-3.3-70b-versatile",
                    "llama-3.1-8b-instant"
            );
            case PROVIDER_GOOGLE -> java.util.List.of(
                    "gemini-2.5-flash",
                    "gemini-2.5-flash-lite",
                    "gemini-2.0-flash"
            );
            case PROVIDER_CUSTOM -> java.util.List.of();
            default -> java.util.List.of(
                    "gpt-4o-mini",
                    "gpt-4.1-mini",
                    "gpt-4o"
            );
        };
    }

    /**
     * Returns the per-server context block to append to the system prompt, or
     * an empty string if no entry matches. Tries an exact key first, then a
     * fuzzy lookup: the lowercased key is matched in either direction (address
     * contains key, or key contains address).
     */
    public String serverContextText(String serverTag) {
        if (serverContexts == null || serverTag == null || serverTag.isBlank()) return "";
        // The exact lookup uses the tag as given, so its case must match the stored key.
        ServerContext sc = serverContexts.get(serverTag);
        if (sc == null) {
            for (Map.Entry<String, ServerContext> e : serverContexts.entrySet()) {
                // Only the key is lowercased and stripped, not the tag, so the fuzzy match works
                // only for lowercase tags. Example: key " Alpha " becomes "alpha" and matches tag
                // "lobby-alpha".
                String k = e.getKey() == null ? "" : e.getKey().toLowerCase(java.util.Locale.ROOT).strip();
                if (k.isEmpty()) continue;
                // Matching runs both ways, so a very short key can match many servers. The first
                // hit in the map's iteration order wins.
                if (serverTag.contains(k) || k.contains(serverTag)) {
                    sc = e.getValue();
                    break;
                }
            }
        }
        if (sc == null) return "";
        StringBuilder sb = new StringBuilder();
        if (sc.note != null && !sc.note.isBlank()) sb.append(sc.note.strip()).append('\n');
        if (sc.memories != null) {
            for (String m : sc.memories) {
                if (m == null || m.isBlank()) continue;
                sb.append("- ").append(m.strip()).append('\n');
            }
        }
        // An entry whose note and memories are all blank yields "", the same as no match, so no
        // empty header is sent.
        if (sb.isEmpty()) return "";
        return "SERVER CONTEXT (the player's own notes about this server):\n" + sb.toString().stripTrailing();
    }

    /**
     * Allow/block list check. Returns {@code true} if the mod should be active
     * on {@code address}: passes if the allow list is empty OR matches; fails
     * if the block list matches. Substring, case-insensitive.
     */
    public boolean isServerAllowed(String address) {
        // A null address becomes "", which contains no non-blank entry. It is therefore rejected
        // whenever the allow list has non-blank entries.
        String a = address == null ? "" : address.toLowerCase(java.util.Locale.ROOT);
        // Blank entries are ignored, so an allow list holding only blanks allows every server.
        if (serverAllowList.stream().anyMatch(s -> s != null && !s.isBlank())) {
            boolean ok = serverAllowList.stream()
                    .filter(s -> s != null && !s.isBlank())
                    .anyMatch(s -> a.contains(s.toLowerCase(java.util.Locale.ROOT)));
            if (!ok) return false;
        }
        // The block list is checked after the allow list, so a server on both lists is rejected.
        for (String b : serverBlockList) {
            if (b == null || b.isBlank()) continue;
            if (a.contains(b.toLowerCase(java.util.Locale.ROOT))) return false;
        }
        return true;
    }
}
