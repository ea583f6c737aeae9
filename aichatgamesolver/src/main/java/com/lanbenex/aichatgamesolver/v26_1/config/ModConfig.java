package com.lanbenex.aichatgamesolver.v26_1.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Persisted user configuration (one JSON object in the config dir).
 */
public class ModConfig {

    /* ------------------------------------------------------------------ identity */
    public static final String PROVIDER_OPENAI = "OPENAI";
    public static final String PROVIDER_ANTHROPIC = "ANTHROPIC";
    public static final String PROVIDER_GROQ = "GROQ";
    public static final String PROVIDER_GOOGLE = "GOOGLE_AI_STUDIO";
    public static final String PROVIDER_CUSTOM = "CUSTOM_OPENAI_COMPATIBLE";

    /* ------------------------------------------------------------------ general */
    /** Master on/off switch. */
    public boolean masterEnabled = true;
    /** Key code for the custom hotkey. */
    public int customOpenKeyCode = -1;
    /** Verbose debug logging. */
    public boolean debugLogging = false;
    /** Show the mod's on-screen status panel. */
    public boolean hudEnabled = true;
    /** Speed-over-quality preset. */
    public boolean fastMode = true;
    /** Internal: version of the schema these values were saved with (migrations key off it). */
    public int configVersion = 7;

    /* ------------------------------------------------------------------ provider */
    /** Selected provider id (see PROVIDER_* constants). */
    public String provider = PROVIDER_OPENAI;

    public String openaiBaseUrl = "https://api.openai.com/v1";
    public String anthropicBaseUrl = "https://api.anthropic.com/v1";
    public String groqBaseUrl = "https://api.groq.com/openai/v1";
    public String googleBaseUrl = "https://generativelanguage.googleapis.com/v1beta/openai";
    /** Default points at a local OpenAI-compatible server. */
    public String customBaseUrl = "http://localhost:1234/v1";

    /** API key. */
    public String apiKey = "";
    /** Model id. */
    public String model = "gpt-4o-mini";

    public int requestTimeoutMs = 10_000;

    /* ------------------------------------------------------------------ detection (local, no AI) */
    /** If true, AI is only ever called when a chat message matches {@link #keywords}. */
    public boolean keywordOnlyMode = true;
    /** Pre-filter keywords for "this looks like a prompt". Matched case-insensitively. */
    public List<String> keywords = new ArrayList<>(List.of(
            "chat game", "chatgame", "chat-game", "unscramble", "scramble", "reverse",
            "unreverse", "trivia", "riddle", "first to type", "first to answer",
            "first one to type", "guess the", "type this", "quick math", "quick maths",
            "decode", "solve the equation", "answer the question", "word scramble"
    ));
    /** Local quick-detection gating: symbol ratio + minimum burst count. */
    public boolean quickDetect = true;
    public double symbolRatioThreshold = 0.25;
    public int burstCountThreshold = 2;

    /** Quiet window after the last incoming chat line before a solve fires. */
    public int debounceMs = 350;

    /** Rolling buffer of recent chat lines fed to the model. */
    public int chatBufferLines = 20;

    /** Lines containing any of these phrases are ignored (lowercased substring match). */
    public List<String> ignorePhrases = new ArrayList<>(List.of(
            // Achievements / progress
            "you will unlock", "will unlock", "unlocked", "leveled up", "level up", "leveled",
            // Votes, donations and purchases
            "vote for", "voted", "vote party", "donate", "purchased",
            "rank purchased", "discord.gg", "join our",
            // Missed-round announcements
            "time's up", "times up", "time is up", "nobody answered",
            "no one answered",
            "nobody got it",
            // Round reveals / winner announcements
            "answer:", "answer was", "the answer was", "winner:", "won the", "has won"));

    /** Regex patterns matched against the start of an incoming chat line that mark the line as
     *  player chat, not a challenge. */
    public List<String> playerChatPatterns = new ArrayList<>(List.of(
            "^<[^>]{1,16}>\\s",                                                    // <Name> : chat
            "^(?:\\[[^\\]]{1,24}\\]\\s*){1,4}[A-Za-z0-9_]{3,16}(?:\\s*\\[[^\\]]{1,24}\\])*\\s*[»≫]\\s*" // [Rank] Name » : / [Rank] [Rank] Name [Tag] » :
    ));

    /** How many extra lines around a matched line to include as context. */
    public int contextLines = 2;

    /* ------------------------------------------------------------------ number-guessing games */
    /** Automatically play "guess my number" / higher-or-lower games. */
    public boolean numberGuessing = true;
    /** Hard cap on guesses per round. */
    public int maxGuesses = 15;
    /** Milliseconds to wait between guesses. */
    public int guessIntervalMs = 1500;

    /* ------------------------------------------------------------------ server context
     * Notes the player keeps per server (or server-address substring), looked up by
     * serverContextText. */

    public Map<String, ServerContext> serverContexts = new LinkedHashMap<>();

    public static class ServerContext {
        public String note = "";
        /** One memory per element. */
        public List<String> memories = new ArrayList<>();
    }

    /* ------------------------------------------------------------------ solve behavior */
    /** 0..1 confidence required before a reply is produced. */
    public double minConfidence = 0.8;

    /** How long a classification is cached for an identical/similar prompt. */
    public int classificationCacheTtlMs = 20_000;

    /** Force answers to lowercase. */
    public boolean forceLowercaseAnswers = false;
    /** Answers longer than this are retried / dropped. */
    public int maxAnswerLength = 48;

    /** Output-token cap for the answer call. */
    public int solveMaxTokens = 600;

    /** Human-like delay applied randomly within this window before sending. */
    public int responseDelayMinMs = 250;
    public int responseDelayMaxMs = 900;

    /** Drop a solve if the game context is older than this (stale prompt). */
    public int stalenessLimitMs = 10_000;

    /** Send the reply to chat automatically. If false, the answer is only shown (show-only). */
    public boolean autoSend = true;
    /** Show-only mode: display answers but never send. */
    public boolean showOnly = false;
    /** Cap on AI API calls per rolling hour (0 = unlimited). */
    public int maxAiCallsPerHour = 0;

    /** Answer well-formed arithmetic prompts locally instead of calling the AI. */
    public boolean localMath = true;

    /** Answer common word games locally. Unknown game shapes still fall through to the AI path. */
    public boolean localWordGames = true;

    /** Remember answers the server accepted and answer identical prompts with them afterwards. */
    public boolean learnAnswers = true;

    /** User-taught prompt->answer pairs. Each entry is {@code prompt :: answer}. Empty by default. */
    public List<String> customAnswers = new ArrayList<>();

    /** Play stored custom answers without the randomised human-like delay. */
    public boolean instantLocalAnswers = false;

    /** Extra same-provider attempts when the AI answers a prompt with an unusable answer; 0 disables. */
    public int answerRetries = 1;
    /** Extra same-provider attempts on transient request failures/timeouts, with backoff
     *  starting at {@link #retryBackoffMs}. */
    public int networkRetries = 1;
    /** Base backoff between network retries. */
    public int retryBackoffMs = 1000;

    /** Substring allow-list: when non-empty, the mod only runs on servers whose address contains
     *  ANY of these entries (case-insensitive, e.g. "play.example.net"). Empty by default. */
    public List<String> serverAllowList = new ArrayList<>();
    /** Substring block-list: servers whose address contains ANY of these never run the mod
     *  (checked after the allow-list). */
    public List<String> serverBlockList = new ArrayList<>();

    /** Resolved base URL for the active provider. */
    public String effectiveBaseUrl() {
        return switch (provider) {
            case PROVIDER_ANTHROPIC -> anthropicBaseUrl;
            case PROVIDER_GROQ -> groqBaseUrl;
            case PROVIDER_GOOGLE -> googleBaseUrl;
            case PROVIDER_CUSTOM -> customBaseUrl;
            case PROVIDER_OPENAI -> openaiBaseUrl;
            default -> openaiBaseUrl;
        };
    }

    /** Default model for a provider. */
    public static String defaultModelFor(String provider) {
        return switch (provider) {
            case PROVIDER_ANTHROPIC -> "claude-haiku-5-5";
            case PROVIDER_GROQ -> "openai/gpt-oss-20b";
            case PROVIDER_GOOGLE -> "gemini-2.5-flash";
            case PROVIDER_OPENAI -> "gpt-4o-mini";
            default -> "gpt-4o-mini";
        };
    }

    /** Suggested model ids per provider. CUSTOM has no suggestions. */
    public static List<String> suggestedModelsFor(String provider) {
        return switch (provider) {
            case PROVIDER_ANTHROPIC -> List.of(
                    "claude-haiku-5-5",
                    "claude-sonnet-5-5"
            );
            case PROVIDER_GROQ -> List.of(
                    "openai/gpt-oss-20b",
                    "openai/gpt-oss-120b",
                    "llama-3.3-70b-versatile",
                    "llama-3.1-8b-instant"
            );
            case PROVIDER_GOOGLE -> List.of(
                    "gemini-2.5-flash",
                    "gemini-2.5-flash-lite",
                    "gemini-2.0-flash"
            );
            case PROVIDER_CUSTOM -> List.of();
            default -> List.of(
                    "gpt-4o-mini",
                    "gpt-4.1-mini",
                    "gpt-4o"
            );
        };
    }

    /** The context block for a server tag, or "" when none applies. Exact key first, otherwise
     *  the first key (lowercased, empty keys never match) that contains or is contained in the tag.
     *  Rendered as one labelled block ready to drop into a prompt. */
    public String serverContextText(String serverTag) {
        if (serverContexts == null || serverTag == null || serverTag.isBlank()) return "";
        ServerContext sc = serverContexts.get(serverTag); // exact key first
        if (sc == null) {
            for (var e : serverContexts.entrySet()) {
                String k = e.getKey() == null ? "" : e.getKey().toLowerCase(Locale.ROOT).strip();
                if (k.isEmpty()) continue;
                if (serverTag.contains(k) || k.contains(serverTag)) {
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
        if (sb.isEmpty()) return "";
        return "SERVER CONTEXT (the player's own notes about this server):\n"
                + sb.toString().stripTrailing();
    }

    /**
     * Allow/block check for a server address. Entries match case-insensitively as a substring
     * of the address; blank entries are ignored.
     */
    public boolean isServerAllowed(String address) {
        String lowerAddress = (address == null ? "" : address).toLowerCase(Locale.ROOT);
        if (serverAllowList.stream().anyMatch(s -> s != null && !s.isBlank()) && serverAllowList.stream()
                .filter(s -> s != null && !s.isBlank())
                .noneMatch(s -> lowerAddress.contains(s.toLowerCase(Locale.ROOT)))) {
            return false;
        }
        for (String s : serverBlockList) {
            if (s != null && !s.isBlank() && lowerAddress.contains(s.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }
}
