package com.lanbenex.aichatgamesolver.v1_21_11.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Persisted settings (GSON). All timing/behaviour knobs live here so they can be
 * tuned in the config screen without recompiling.
 */
public class ModConfig {
    // ---- general ----
    /** Master on/off switch. */
    public boolean masterEnabled = true;
    /** Custom key code (-1 = none). */
    public int customOpenKeyCode = -1;
    /** Verbose debug logging. */
    public boolean debugLogging = false;
    /** Show the on-screen HUD. */
    public boolean hudEnabled = true;

    /** Fast mode preset. */
    public boolean fastMode = true;

    /** Config schema version used for in-place migration. */
    public int configVersion = 7;

    // ---- provider / auth ----
    public static final String PROVIDER_OPENAI = "OPENAI";
    /**
     * These ids are the values the provider field stores on disk. Changing one leaves saved
     * configs holding an id that effectiveBaseUrl treats as OpenAI.
     */
    public static final String PROVIDER_ANTHROPIC = "ANTHROPIC";
    public static final String PROVIDER_GROQ = "GROQ";
    public static final String PROVIDER_GOOGLE = "GOOGLE_AI_STUDIO";
    public static final String PROVIDER_CUSTOM = "CUSTOM_OPENAI_COMPATIBLE";

    /** Which AI service to call (one of the PROVIDER_* ids above). */
    public String provider = PROVIDER_OPENAI;

    public String openaiBaseUrl = "https://api.openai.com/v1";
    public String anthropicBaseUrl = "https://api.anthropic.com/v1";
    public String groqBaseUrl = "https://api.groq.com/openai/v1";
    public String googleBaseUrl = "https://generativelanguage.googleapis.com/v1beta/openai";
    public String customBaseUrl = "http://localhost:1234/v1";
    public String apiKey = "";
    /**
     * Matches defaultModelFor(PROVIDER_OPENAI), the default provider.
     */
    public String model = "gpt-4o-mini";
    public int requestTimeoutMs = 10000;

    /** The API base URL appropriate for the selected provider. */
    public String effectiveBaseUrl() {
        // Any unrecognised id uses the OpenAI URL. A null provider throws from the switch, which
        // is why load() replaces null or blank ids first.
        return switch (provider) {
            case PROVIDER_ANTHROPIC -> anthropicBaseUrl;
            case PROVIDER_GROQ -> groqBaseUrl;
            case PROVIDER_GOOGLE -> googleBaseUrl;
            case PROVIDER_CUSTOM -> customBaseUrl;
            default -> openaiBaseUrl;
        };
    }

    /** A sensible default model when a provider is selected for the first time. */
    public static String defaultModelFor(String providerId) {
        // The custom provider and unknown ids get the OpenAI model name. The v6 migration reads
        // the Anthropic entry.
        return switch (providerId) {
            case PROVIDER_ANTHROPIC -> "claude-haiku-5-5";
            case PROVIDER_GROQ -> "openai/gpt-oss-20b";
            case PROVIDER_GOOGLE -> "gemini-2.5-flash";
            default -> "gpt-4o-mini";
        };
    }

    /** Models to suggest in the picker for a provider. */
    public static java.util.List<String> suggestedModelsFor(String providerId) {
        return switch (providerId) {
            case PROVIDER_ANTHROPIC -> java.util.List.of("claude-haiku-5-5", "claude-sonnet-5-5");
            case PROVIDER_GROQ -> java.util.List.of(
                    "openai/gpt-oss-20b", "openai/gpt-oss-120b",
                    "llama-3.3-70b-versatile", "llama-3.1-8b-instant");
            case PROVIDER_GOOGLE -> java.util.List.of(
                    "gemini-2.5-flash", "gemini-2.5-flash-lite", "gemini-2.0-flash");
            case PROVIDER_CUSTOM -> java.util.List.of();
            default -> java.util.List.of("gpt-4o-mini", "gpt-4.1-mini", "gpt-4o");
        };
    }

    // ---- per-server player notes ----
    // Free-text notes and memories per server tag. LinkedHashMap keeps a stable on-disk order.
    public static class ServerContext {
        public String note = "";                       // the player's own notes
        public java.util.List<String> memories = new ArrayList<>();
    }

    /**
     * Iteration order decides which entry wins the partial match in serverContextText.
     */
    public Map<String, ServerContext> serverContexts = new LinkedHashMap<>();

    /** Prompt text for the server's context, or "" if there is none. Falls back to a partial key match. */
    public String serverContextText(String serverTag) {
        if (serverContexts == null || serverTag == null || serverTag.isBlank()) return "";
        ServerContext sc = serverContexts.get(serverTag);
        if (sc == null) {
            // Fallback takes the first entry, in map order, whose lowercased stripped key is
            // contained in the tag or contains it. For example, key "hypixel" matches tag
            // "mc.hypixel.net". The tag itself is not lowercased, so a tag with capitals matches
            // only lowercase keys it literally contains.
            for (Map.Entry<String, ServerContext> e : serverContexts.entrySet()) {
                String k = e.getKey() == null ? "" : e.getKey().toLowerCase(Locale.ROOT).strip();
                if (!k.isEmpty() && (serverTag.contains(k) || k.contains(serverTag))) {
                    sc = e.getValue();
                    break;
                }
            }
        }
        if (sc == null) return "";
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
        // A blank note with only blank memories produces "", not a bare header.
        if (sb.isEmpty()) return "";
        // Example: note "Be polite" and memory "uses /g" give the header line, then "Be polite",
        // then "- uses /g".
        return "SERVER CONTEXT (the player's own notes about this server):\n" + sb.toString().stripTrailing();
    }

    // ---- guards ----
    /** Keyword-only mode: a keyword hit is enough to treat a message as a game. Default ON. */
    public boolean keywordOnlyMode = true;
    /** Chat-game trigger phrases. */
    public List<String> keywords = new ArrayList<>(List.of(
            "chat game", "chatgame", "chat-game",
            "unscramble", "scramble", "reverse", "unreverse",
            "trivia", "riddle", "first to type", "first to answer", "first one to type",
            "guess the", "type this", "quick math", "quick maths", "decode",
            "solve the equation", "answer the question", "word scramble"));
    /** Quick local symbol-ratio / recent-burst detectors. Default ON. */
    public boolean quickDetect = true;
    public double symbolRatioThreshold = 0.25;
    public int burstCountThreshold = 2;
    /**
     * For config files without a configVersion, load() resets debounceMs and both response delays
     * to these defaults. Changing these values therefore changes those files too.
     */
    public int debounceMs = 350;
    /** Rolling chat lines kept to provide context around a detection. */
    public int chatBufferLines = 20;
    /** Substrings of chat lines that are never game prompts. */
    public List<String> ignorePhrases = new ArrayList<>(List.of(
            "you will unlock", "will unlock", "unlocked",
            "leveled up", "level up", "leveled",
            "vote for", "voted", "vote party", "donate",
            "purchased", "rank purchased", "discord.gg", "join our",
            // Lines announcing that a round is over or its answer is out.
            "time's up", "times up", "time is up", "nobody answered", "no one answered",
            "nobody got it", "answer:", "answer was", "the answer was",
            "winner:", "won the", "has won"));
    /** Regexes marking player chat lines. */
    public List<String> playerChatPatterns = new ArrayList<>(List.of(
            // Plain player chat: <Name> message.
            "^<[^>]{1,16}>\\s",
            // Ranked chat: up to 4 leading [tags], the name, optional trailing [tags], then » or ≫.
            "^(?:\\[[^\\]]{1,24}\\]\\s*){1,4}[A-Za-z0-9_]{3,16}(?:\\s*\\[[^\\]]{1,24}\\])*\\s*[»≫]\\s*"));
    /** Extra recent lines to include for context (along with the trigger line). */
    public int contextLines = 2;
    /** Target-the-Number games: answer with guesses instead of AI text. Default ON. */
    public boolean numberGuessing = true;
    /** How many consecutive guesses the Target-the-Number bot will attempt before giving up. */
    public int maxGuesses = 15;
    /** Delay between Target-the-Number guesses (ms). */
    public int guessIntervalMs = 1500;

    /** 0–1; answers below this are skipped. */
    public double minConfidence = 0.8;
    /** Local classification-cache TTL (ms) for a repeated question. */
    public int classificationCacheTtlMs = 20000;
    /** Lowercase the final answer (many chat games are case-insensitive). */
    public boolean forceLowercaseAnswers = false;
    /** Maximum answer length. */
    public int maxAnswerLength = 48;
    /** Max output tokens for the solve request. */
    public int solveMaxTokens = 600;

    // ---- send reliability ----
    public int responseDelayMinMs = 250;
    public int responseDelayMaxMs = 900;
    public int stalenessLimitMs = 10000;
    /** ON = send the guess automatically. OFF = only populate the chat bar. */
    public boolean autoSend = true;
    /** Show-only mode: never populate or send the answer. */
    public boolean showOnly = false;
    /** Hourly AI-call cap (0 = unlimited). */
    public int maxAiCallsPerHour = 0;

    // ---- local solvers ----
    /** Solve math games locally before any model call. */
    public boolean localMath = true;
    /** Answer word games locally. */
    public boolean localWordGames = true;
    /** Learn answers to reduce repeat provider calls. */
    public boolean learnAnswers = true;
    /** User-provided question/answer entries. */
    public java.util.List<String> customAnswers = new java.util.ArrayList<>();
    /** Emit the instant local answer before the AI answer arrives. */
    public boolean instantLocalAnswers = false;
    public int answerRetries = 1;
    /** Extra attempts for network failures. */
    public int networkRetries = 1;
    public int retryBackoffMs = 1000;

    // ---- servers (allow/block lists) ----
    /** Address substrings that MUST match to activate; empty = allow every server. */
    public java.util.List<String> serverAllowList = new java.util.ArrayList<>();
    /** Address substrings that block the mod entirely; takes precedence over the allow list. */
    public java.util.List<String> serverBlockList = new java.util.ArrayList<>();

    /** True if a server address passes the allow/block lists. Blank entries are ignored. */
    public boolean isServerAllowed(String address) {
        // A null address becomes "". That fails any allow list with a non-blank entry and passes
        // when the allow list has none.
        String addr = address == null ? "" : address.toLowerCase(java.util.Locale.ROOT);
        // The allow list counts as active only when it holds a non-blank entry.
        if (serverAllowList.stream().anyMatch(s -> s != null && !s.isBlank())) {
            boolean any = serverAllowList.stream().filter(s -> s != null && !s.isBlank())
                    .anyMatch(s -> addr.contains(s.toLowerCase(java.util.Locale.ROOT)));
            if (!any) return false;
        }
        // Block entries are checked after the allow list and veto a match. For example, allow
        // "foo" with block "test" rejects "test.foo.net".
        for (String s : serverBlockList) {
            if (s != null && !s.isBlank() && addr.contains(s.toLowerCase(java.util.Locale.ROOT))) return false;
        }
        return true;
    }

}
