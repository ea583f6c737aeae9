package com.lanbenex.aichatgamesolver.v26_2.pipeline;

import com.lanbenex.aichatgamesolver.v26_2.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_2.ai.AiCallLimiter;
import com.lanbenex.aichatgamesolver.v26_2.ai.AiMessage;
import com.lanbenex.aichatgamesolver.v26_2.ai.AiProvider;
import com.lanbenex.aichatgamesolver.v26_2.ai.AiProviders;
import com.lanbenex.aichatgamesolver.v26_2.ai.ClassificationResult;
import com.lanbenex.aichatgamesolver.v26_2.chat.ChatLine;
import com.lanbenex.aichatgamesolver.v26_2.chat.OnlinePlayers;
import com.lanbenex.aichatgamesolver.v26_2.chat.SafeText;
import com.lanbenex.aichatgamesolver.v26_2.compat.Platform;
import com.lanbenex.aichatgamesolver.v26_2.config.ModConfig;
import com.lanbenex.aichatgamesolver.v26_2.hud.AiAlert;
import com.lanbenex.aichatgamesolver.v26_2.hud.StatusHud;
import com.lanbenex.aichatgamesolver.v26_2.solve.AnswerTyper;
import com.lanbenex.aichatgamesolver.v26_2.stats.RunRecorder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ChatGamePipeline {
    /**
     * Three minutes, i.e. 180000 ms, measured from when the round was registered.
     */
    private static final long LEARN_WINDOW_MS = 3 * 60 * 1000;
    private static final int SOLVE_MAX_TOKENS = 600;
    private final Minecraft client;
    private final ModConfig config;

    private int solveTokenCap() {
        // A configured value of zero or less falls back to 600, and the floor is 256. Examples: 0
        // gives 600, 100 gives 256, 900 gives 900. A reasoning model is then lifted to at least
        // 2000.
        return tokenCap(Math.max(256, config.solveMaxTokens > 0 ? config.solveMaxTokens : SOLVE_MAX_TOKENS));
    }

    private final List<ChatLine> history = new ArrayList<>();
    private final StageAFilter stageA = new StageAFilter();
    private final DebounceGrouper grouper = new DebounceGrouper();
    private final AnswerTyper typer;
    private final Map<String, CachedClassification> cache = new ConcurrentHashMap<>();
    private boolean aiJobRunning;
    private Burst queuedBurst;
    private PendingRound lastRound;
    private long roundOverAtMs;
    private record Burst(List<ChatLine> lines, long flaggedAtMs) {
    }

    private record PendingRound(String key, long atMs) {
    }

    private final Map<String, Long> answeredRounds = new HashMap<>();
    private static final long ANSWERED_MEMORY_MS = 120000;
    /**
     * A slash followed by a letter, at the start or after whitespace, a quote, "(" or ":". "type
     * /spawn" and "(/warp" match; "1/2" and "and/or" do not.
     */
    private static final Pattern COMMAND = Pattern
            .compile("(?:^|[\\s\"'(:])/[a-zA-Z]");
    private final NumberGuesser guesser;
    private String currentScramble;
    private String currentRoundKey;
    private String currentBurst;
    public long totalMessages;
    public long flaggedLines;
    public long classifyCalls;
    public long solveCalls;
    public long answersSent;
    private long rateLimitPopupAt;

    private record CachedClassification(ClassificationResult result, long storedAtMs) {
    }

    public ChatGamePipeline(Minecraft client, ModConfig config) {
        this.client = client;
        this.config = config;
        this.typer = new AnswerTyper(this::debug);
        this.guesser = new NumberGuesser(client, config, this::debug);
    }

    // ---------------------------------------------------------------- intake
    public void onChatLine(ChatLine line) {
        totalMessages++;
        history.add(line);
        // At least five lines are kept, and the oldest go first. Burst lines already evicted make
        // withContext fall back to the bare burst.
        int cap = Math.max(5, config.chatBufferLines);
        while (history.size() > cap)
            history.remove(0);
        if (!config.masterEnabled || !config.isServerAllowed(AnswerTyper.serverTag(client)))
            return;
        // A server result announcement marks the round as over, so an answer
        // that is still being worked out for it gets dropped.
        if (!line.fromPlayer() && QuickDetect.isGameOver(line.plain))
            roundOverAtMs = System.currentTimeMillis();
        // The number-guessing game watches every chat line.
        try {
            // A failure here stops the number game, keeps the chat handler running, and leaves the
            // rest of the line's processing untouched.
            guesser.onLine(line);
        } catch (RuntimeException e) {
            guesser.stop("error");
            debug("Number game error: " + e);
        }
        // A queued answer whose round the server then declares finished is cancelled.
        if (typer.hasQueuedAnswer() && !line.fromPlayer() && QuickDetect.isGameOver(line.plain))
            typer.cancelQueued("a result announcement arrived while the answer was queued");
        // A server-revealed answer teaches us the round it was given for.
        if (config.learnAnswers && lastRound != null && !line.fromPlayer()) {
            String revealed = LocalSolver.revealedAnswer(line.plain);
            // A new round's own prompt ("Unscramble the word: X") is not a reveal.
            if (revealed != null && !revealed.equals(LocalSolver.payload(line.plain))) {
                // Store only when the reveal plausibly answers the last round: inside
                // the learning window and (for letter-shuffle rounds) an anagram of
                // its scramble.
                if (lastRound.key != null && System.currentTimeMillis() - lastRound.atMs() < LEARN_WINDOW_MS
                        && (!lastRound.key.startsWith("u:")
                                || LocalSolver.sortedLetters(revealed)
                                        .equals(lastRound.key.substring(2)))) {
                    AnswerMemory.remember(lastRound.key, revealed);
                    debug("Learned answer \"" + revealed + "\" (" + AnswerMemory.size() + " saved)");
                }
                // Cleared after any reveal, even one that was not stored, so one reveal is matched
                // to at most one round.
                lastRound = null;
            }
        }
        // Safety: chat the player typed themselves is never classified and
        // never auto-answered.
        if (line.fromPlayer()) {
            debug("Ignored player-typed line — \"" + abbreviate(line.plain) + "\"");
            return;
        }
        StageAResult result = stageA.evaluate(line, grouper.pendingNonPlayerCount(), config);
        if (result.passed()) {
            flaggedLines++;
            debug("Stage A PASS " + result.reasons() + " — \"" + abbreviate(line.plain) + "\"");
            StatusHud.detected("Possible chat game — watching for more lines…");
            StatusHud.event("Stage A flagged: " + abbreviate(line.plain));
            // Warm up the AI provider while the burst is still being gathered.
            AiProviders.maybeWarmUp(config);
            // The burst is released once debounceMs passes without another flagged line.
            grouper.onFlagged(line, System.currentTimeMillis(), config.debounceMs);
        } else {
            debug("Stage A fail (no keyword/structural/source/burst signal) — \""
                    + abbreviate(line.plain) + "\"");
        }
    }

    // --------------------------------------------------------------- pumping
    public void tick() {
        // The typer and the number guesser advance even when the mod is switched off, so work
        // already queued can still finish.
        long now = System.currentTimeMillis();
        typer.tick(client, config, now);
        try {
            guesser.tick(now);
        } catch (RuntimeException e) {
            guesser.stop("error");
            debug("Number game error: " + e);
        }
        if (!config.masterEnabled) {
            // Switching off drops both the bursts still being gathered and the one waiting for the
            // AI.
            grouper.clear();
            queuedBurst = null;
            return;
        }
        // A burst that completed while an AI job was in flight waits its turn
        // here instead of being dropped.
        if (queuedBurst != null && !aiJobRunning) {
            // The waiting burst is started before the newly due one is polled. If it takes the AI
            // slot, the new burst queues behind it. If it is settled locally, both can start on
            // this tick.
            Burst b = queuedBurst;
            queuedBurst = null;
            startClassification(b.lines(), b.flaggedAtMs());
        }
        // Read before pollDue so the recorded flag time belongs to the group being polled.
        long flagAt = grouper.firstPendingAtMs();
        List<ChatLine> burst = grouper.pollDue(now);
        if (burst != null) {
            if (aiJobRunning) {
                // Only one burst can wait. A later burst that completes while a job is still
                // running replaces the one already queued.
                queuedBurst = new Burst(burst, flagAt);
            } else {
                startClassification(burst, flagAt);
            }
        }
    }

    // ------------------------------------------------------ Stage B + C flow
    private void startClassification(List<ChatLine> burst, long flaggedAtMs) {
        if (burst.isEmpty())
            return;
        long releasedAt = System.currentTimeMillis();
        List<ChatLine> block = withContext(burst);
        StringBuilder sb = new StringBuilder();
        for (ChatLine l : block)
            sb.append('[').append(l.originTag()).append("] ").append(l.plain).append('\n');
        String blockText = sb.toString().stripTrailing();
        // The key covers the context lines too, so the same question with different surrounding
        // chat is a cache miss.
        String key = cacheKey(blockText);
        // Run statistics: capture the triggering line + block up front.
        RunRecorder rec = RunRecorder.start(flaggedAtMs, AnswerTyper.serverTag(client));
        rec.releasedAtMs = releasedAt;
        rec.block = blockText;
        // A round the server has already decided about is never ours to answer.
        // Checked on the burst's own lines and what follows them: the context
        // above the burst can hold the previous round's result announcement.
        StringBuilder burstSb = new StringBuilder();
        for (ChatLine l : burst)
            burstSb.append(l.plain).append('\n');
        String burstText = burstSb.toString();
        // The whole-burst text is checked, and so is every block line from the burst's first line
        // on. Context above the burst cannot veto it.
        if (QuickDetect.isGameOver(burstText) || trailingBlockIsGameOver(block, burst)) {
            debug("Game-over marker in block — round already decided, ignoring");
            StatusHud.done("Round already over — ignored");
            rec.finish("GAME_OVER");
            return;
        }
        // Server info / explainer announcements about chat games carry nothing to solve.
        if (QuickDetect.isInfoAnnouncement(burstText)) {
            debug("Info/explainer announcement about chat games — nothing to answer, ignoring");
            StatusHud.done("Server info notice — ignored");
            rec.finish("INFO_NOTICE");
            return;
        }
        // Player chat, private messages and player mentions must never reach the AI.
        String unsafe = unsafeRound(burst);
        if (unsafe != null) {
            debug("Not a server chat game (" + unsafe + ") — ignored for safety");
            StatusHud.done("Ignored: " + unsafe);
            rec.finish("UNSAFE");
            return;
        }
        // A message with a slash-command anywhere is never treated as a round.
        if (COMMAND.matcher(burstText).find() || SafeText.hasCommand(burstText)) {
            debug("Round contains a command — ignored for safety");
            StatusHud.done("Command in message — ignored");
            rec.finish("UNSAFE");
            return;
        }
        // Burst lines alone name the round, so reposts of it can be recognized.
        String roundKey = LocalSolver.roundKey(burstText, null);
        // Set before any answer exists. deliverAnswer reads this field when the answer arrives,
        // not the value from when this run started.
        currentRoundKey = roundKey;
        // The same round may repost its question several times and each copy
        // re-enters the pipeline. A round we already answered inside two
        // minutes is one round, not a new one.
        if (roundKey != null && answeredRounds.containsKey(roundKey)
                && System.currentTimeMillis() - answeredRounds.get(roundKey) < ANSWERED_MEMORY_MS) {
            debug("Same round already answered — not answering again");
            rec.finish("DUPLICATE");
            return;
        }
        // Number-guessing rounds are played locally, without AI.
        if (guesser.tryStart(burstText)) {
            rec.gameType = "guess number";
            rec.finish("ANSWERED");
            return;
        }
        // Remember the scramble of an unscramble round so the answer's case
        // can be matched to it.
        String quickType = QuickDetect.detect(burstText);
        // The gaps check reads the round's own lines, not the context above them.
        currentBurst = burstText;
        // Kept only for unscramble rounds; null otherwise. matchCase then receives null for other
        // rounds.
        currentScramble = quickType != null && quickType.contains("unscramble")
                ? LocalSolver.scramblePayload(burstText) : null;
        // Remember which round this is, so the reveal that follows can be
        // stored as its answer.
        lastRound = new PendingRound(LocalSolver.roundKey(burstText, quickType), System.currentTimeMillis());
        // Built-in knowledge first; no AI call when it already has the answer.
        if (builtInAnswer(rec, burstText, quickType))
            return;
        // Stage B.1 — quick local detection: recognized formats need no AI
        // classification.
        if (config.quickDetect && quickType != null) {
            debug("Quick-detect: recognized \"" + quickType + "\" format — skipping classification");
            StatusHud.event("Chat game recognized locally (" + quickType + ") — solving…");
            startSolve(rec, blockText, quickType);
            return;
        }
        // A hit skips the AI call either way: it solves when the cached verdict passes
        // minConfidence and finishes as NOT_GAME otherwise.
        CachedClassification cached = cache.get(key);
        if (cached != null && System.currentTimeMillis() - cached.storedAtMs() < config.classificationCacheTtlMs) {
            debug("Stage B cache hit (confidence " + cached.result().confidence() + ")");
            if (cached.result().isChatGame() && cached.result().confidence() >= config.minConfidence)
                startSolve(rec, blockText, cached.result().gameType());
            else
                rec.finish("NOT_GAME");
            return;
        }
        AiProvider provider;
        try {
            provider = AiProviders.create(config);
        } catch (Exception e) {
            fail(rec, "AI unavailable", e.getMessage());
            return;
        }
        // Set only once an AI call is certain. Each completion callback clears it on the client
        // thread. The built-in path above never sets it; startSolve sets it for its own call.
        aiJobRunning = true;
        classifyCalls++;
        rec.classifyStartMs = System.currentTimeMillis();
        if (config.fastMode) {
            startFused(rec, provider, blockText, null, 0);
            return;
        }
        StatusHud.thinking("Asking AI to classify the chat block…");
        debug("Stage B AI call #" + classifyCalls + " — "
                + (totalMessages - flaggedLines) + "/" + totalMessages
                + " lines filtered locally so far");
        rec.prompt = blockText;
        List<AiMessage> messages = List.of(
                AiMessage.system(Prompts.classifierSystem()),
                AiMessage.user(serverContextBlock() + "SERVER: " + AnswerTyper.serverTag(client)
                        + "\nCANDIDATE CHAT BLOCK (oldest first, each line tagged with its source):\n"
                        + "<<<BLOCK\n" + blockText + "\nBLOCK"));
        withRetry(provider, messages, tokenCap(1000), 0.0)
                .thenApply(content -> {
                    rec.classifyEndMs = System.currentTimeMillis();
                    rec.response = abbreviate(content);
                    try {
                        // A parse failure is wrapped so whenComplete receives it as an error, not
                        // as a null result.
                        return ClassificationResult.parse(content);
                    } catch (Exception e) {
                        throw new CompletionException(e);
                    }
                })
                .whenComplete((result, error) -> client.execute(() -> {
                    aiJobRunning = false;
                    if (error != null) {
                        fail(rec, "Stage B failed", rootMessage(error));
                        return;
                    }
                    // Negative classifications are cached as well, so the same block within the
                    // TTL is rejected again without a call.
                    cache.put(key, new CachedClassification(result, System.currentTimeMillis()));
                    // There is no eviction order. Past 256 entries the whole cache is emptied.
                    if (cache.size() > 256)
                        cache.clear();
                    debug("Stage B JSON: " + abbreviate(String.valueOf(result)));
                    // The flag is cleared above; startSolve sets it again for the solve call, so
                    // a new burst waits until this solve finishes.
                    if (result.isChatGame() && result.confidence() >= config.minConfidence) {
                        startSolve(rec, blockText, result.gameType());
                    } else {
                        debug("Rejected by AI (confidence " + result.confidence()
                                + " < " + config.minConfidence + ")");
                        StatusHud.done("Checked — not a chat game");
                        rec.finish("NOT_GAME");
                    }
                }));
    }

    /** Fast mode: one call that classifies and solves. */
    private void startFused(RunRecorder rec, AiProvider provider, String blockText,
                            String rejectionNote, int retry) {
        StatusHud.thinking(rejectionNote != null
                ? "Solving again with stricter rules…" : "Classifying + solving…");
        debug("AI call #" + classifyCalls + (rejectionNote != null ? " (fast retry)" : " (fast mode)"));
        rec.prompt = blockText;
        List<AiMessage> messages = List.of(
                AiMessage.system(rejectionNote == null
                        ? Prompts.fusedSystem()
                        : Prompts.fusedSystem() + rejectionNote),
                AiMessage.user(serverContextBlock() + "SERVER: " + AnswerTyper.serverTag(client)
                        + "\nCANDIDATE CHAT BLOCK (oldest first, each line tagged with its source):\n"
                        + "<<<BLOCK\n" + blockText + "\nBLOCK"));
        withRetry(provider, messages, tokenCap(1000), 0.0)
                .thenApply(content -> {
                    rec.classifyEndMs = System.currentTimeMillis();
                    rec.response = abbreviate(content);
                    try {
                        return ClassificationResult.parse(content);
                    } catch (Exception e) {
                        throw new CompletionException(e);
                    }
                })
                .whenComplete((result, error) -> client.execute(() -> {
                    aiJobRunning = false;
                    if (error != null) {
                        fail(rec, "AI failed", rootMessage(error));
                        return;
                    }
                    // The fused result goes in the same cache. A later hit on it goes through
                    // startSolve, even in fast mode.
                    cache.put(cacheKey(blockText), new CachedClassification(result, System.currentTimeMillis()));
                    if (cache.size() > 256)
                        cache.clear();
                    debug("Fused JSON: " + abbreviate(String.valueOf(result)));
                    if (!result.isChatGame() || result.confidence() < config.minConfidence) {
                        debug("Rejected by AI (confidence " + result.confidence()
                                + " < " + config.minConfidence + ")");
                        StatusHud.done("Checked — not a chat game");
                        rec.finish("NOT_GAME");
                        return;
                    }
                    rec.gameType = result.gameType() == null ? "" : result.gameType();
                    // Order matters. The answer is validated, then a detected reverse round
                    // overrides it, then word count, letters and gaps are checked. A rejection
                    // nulls the answer so the dictionary pass can still supply one.
                    String scrambled = scrambleOrExtract(result.scrambled(), blockText);
                    String answer = reverseOverride(validateAnswer(result.answer()), blockText);
                    String reject = answer == null ? null : answerMismatch(answer, scrambled);
                    if (reject == null && answer != null)
                        reject = gapMismatch(answer, currentBurst);
                    if (reject != null)
                        answer = null;
                    // Dictionary pass: a known word with exactly the scrambled letters
                    // replaces a rejected or missing answer.
                    answer = dictionaryCorrection(answer, scrambled);
                    // With answerRetries at 2 there are at most three fused calls. A negative
                    // setting means no retry.
                    if (answer == null && retry < Math.max(0, config.answerRetries)) {
                        debug("Answer rejected (" + (reject == null ? "validation" : reject)
                                + "); retry " + (retry + 1) + " of " + config.answerRetries
                                + " with stricter instructions");
                        // The completion above has just cleared the flag, so it is set again
                        // before the retry is issued.
                        aiJobRunning = true;
                        String note = "\n\nIMPORTANT: your previous answer was REJECTED — "
                                + (reject == null ? "it was a placeholder/refusal/too long."
                                    : reject + ".")
                                + " Count the letters of the scrambled text, then output the corrected JSON."
                                + dictionaryHint(scrambled)
                                + Prompts.fusedStrictSuffix();
                        startFused(rec, provider, blockText, note, retry + 1);
                        return;
                    }
                    if (answer == null) {
                        fail(rec, "No usable answer", reject != null ? reject
                                : "the AI's reply failed validation after " + retry + " retries");
                        return;
                    }
                    deliverAnswer(rec, answer, false);
                }));
    }

    /** Built-in answers for rounds the mod already knows how to solve — the
     *  user's own list, remembered reveals, deterministic math, local word
     *  rules and mob-drop words — delivered without spending an AI call. */
    private boolean builtInAnswer(RunRecorder rec, String burstText, String quickType) {
        // Sources are tried in this fixed order: custom list, learned reveals, math, word games,
        // mob drops. The first non-null answer wins, even if validation then rejects it.
        String source = null;
        String answer = LocalSolver.custom(config.customAnswers, burstText);
        if (answer != null) source = "custom answer";
        if (answer == null && config.learnAnswers) {
            answer = AnswerMemory.lookup(LocalSolver.roundKey(burstText, quickType));
            if (answer != null) source = "learned answer";
        }
        if (answer == null && config.localMath) {
            answer = LocalSolver.math(burstText);
            if (answer != null) {
                source = "built-in math";
                rec.gameType = "math";
            }
        }
        if (answer == null && config.localWordGames && quickType != null) {
            if (quickType.equals("reverse")) {
                answer = QuickDetect.localReverse(burstText);
                if (answer == null) answer = LocalSolver.reverse(burstText);
            } else if (quickType.contains("unscramble")) {
                // Name scrambles first, then the general word unscramblers.
                answer = LocalSolver.unscrambleNames(burstText);
                if (answer == null) answer = QuickDetect.localUnscramble(burstText);
                if (answer == null) answer = LocalSolver.unscramble(burstText);
            } else if (quickType.equals("fill gaps")) {
                answer = LocalSolver.fillGaps(burstText);
            }
            if (answer != null) {
                source = "built-in " + quickType;
                rec.gameType = quickType;
            }
        }
        if (answer == null && config.localWordGames) {
            answer = LocalSolver.mobDrop(burstText);
            if (answer != null) {
                source = "built-in mob drops";
                rec.gameType = "trivia";
            }
        }
        // Built-in answers go through the same length, command, player-name and lowercase rules as
        // AI answers.
        answer = validateAnswer(answer);
        if (answer == null)
            return false;
        debug("Answered with " + source + ": \"" + answer + "\" — no AI needed");
        StatusHud.event("Solved without AI (" + source + "): " + answer);
        deliverAnswer(rec, answer, true);
        return true;
    }

    /** The single exit path for every answer: staleness gate, round memory,
     *  queue + accounting. */
    private void deliverAnswer(RunRecorder rec, String answer, boolean builtIn) {
        // If the round ended while the answer was being worked out, drop it
        // rather than type a stale reply.
        if (roundOverAtMs >= rec.flaggedAtMs) {
            debug("Round ended before the answer was ready — not sending \"" + answer + "\"");
            StatusHud.done("Round already over — answer dropped");
            rec.finish("STALE");
            return;
        }
        // Match the answer's case to the round's scramble.
        answer = McNames.matchCase(currentScramble, answer);
        // Remember the answered round so its duplicate repostings are ignored.
        String key = currentRoundKey;
        long now = System.currentTimeMillis();
        // Entries older than two minutes are pruned only here, when an answer is delivered.
        answeredRounds.values().removeIf(t -> now - t > ANSWERED_MEMORY_MS);
        if (key != null)
            answeredRounds.put(key, now);
        StatusHud.typing("Answering: \"" + answer + "\"");
        StatusHud.event("Answer queued: " + answer);
        rec.answer = answer;
        rec.queueAtMs = System.currentTimeMillis();
        // Only built-in answers can skip the typing delay, and only when instantLocalAnswers is
        // on. The outcome callback records the send time on the client thread.
        typer.queue(answer, AnswerTyper.serverTag(client), config, rec.queueAtMs,
                builtIn && config.instantLocalAnswers,
                (outcome, queueMs) -> client.execute(() -> {
                    rec.sentAtMs = System.currentTimeMillis();
                    rec.finish(outcome);
                }));
        // Counts answers handed to the typer, not answers confirmed as sent.
        answersSent++;
    }

    /** A rejected Stage C answer goes back to the model with the failure named. */
    private java.util.concurrent.CompletableFuture<String> solveRetry(
            AiProvider provider, String userMessage, String scrambled, String reject, int done) {
        // Recurses once per rejected reply. When the retries are used up it completes with null,
        // and the caller reports that as a failure.
        if (done >= Math.max(0, config.answerRetries))
            return java.util.concurrent.CompletableFuture.completedFuture(null);
        debug("Stage C answer rejected (" + (reject == null ? "validation" : reject)
                + "); retry " + (done + 1) + " of " + config.answerRetries
                + " with stricter instructions");
        List<AiMessage> retry = List.of(
                AiMessage.system(Prompts.solverSystem()),
                AiMessage.user(userMessage
                        + "\n\nIMPORTANT: your previous answer was REJECTED — "
                        + (reject == null ? "placeholder/refusal/too long." : reject + ".")
                        + " Count the letters AND the words of the scrambled text"
                        + " (same number of words, space-separated), then reply with ONLY the JSON described above"
                        + " (\"answer\" = the complete corrected answer, at most " + config.maxAnswerLength
                        + " characters, no quotes, no explanation)."
                        + dictionaryHint(scrambled)));
        return withRetry(provider, retry, solveTokenCap(), 0.0)
                .thenCompose(c2 -> {
                    ClassificationResult p2 = parseSolveReply(c2);
                    String a2 = validateAnswer(p2.answer());
                    // Checked against the original scramble when known, else the one echoed in
                    // this reply. When neither is known, the word and letter checks pass.
                    String why = a2 == null ? null : answerMismatch(a2,
                            scrambled != null && !scrambled.isBlank() ? scrambled : p2.scrambled());
                    if (why == null && a2 != null)
                        why = gapMismatch(a2, currentBurst);
                    return a2 != null && why == null
                            ? java.util.concurrent.CompletableFuture.completedFuture(a2)
                            : solveRetry(provider, userMessage, scrambled, why, done + 1);
                });
    }

    private void fail(RunRecorder rec, String hudPrefix, String detail) {
        rec.error = detail;
        rec.finish("ERROR");
        // Rate limits get their own explanation and a toast (at most every two
        // minutes), so they don't read as the mod being broken.
        if (AiAlert.isRateLimit(detail)) {
            String model = config.model == null ? "" : config.model.strip();
            AiAlert.rateLimited(model);
            StatusHud.error("AI rate limit reached for " + model + ". "
                    + "Your AI plan only allows so much use per minute. "
                    + "Wait a minute, or press U > AI provider > Next model to switch to another model.");
            long limitNow = System.currentTimeMillis();
            // Example: a second rate-limit failure 90 s after the last toast updates the HUD but
            // shows no toast.
            if (limitNow - rateLimitPopupAt > 120_000) {
                rateLimitPopupAt = limitNow;
                com.lanbenex.aichatgamesolver.v26_2.compat.Platform.showToast(client,
                        "AI rate limit reached",
                        "Wait a minute, or press U > AI provider > Next model.");
            }
            return;
        }
        // Matched as a substring of the failure text.
        if (detail != null && detail.contains("token cap")) {
            StatusHud.error("The AI ran out of room before answering ("
                    + config.model + " thinks a lot). Press U > AI provider "
                    + "> Next model, or raise Max solve tokens in Answers & typing.");
            return;
        }
        StatusHud.error(hudPrefix + ": " + detail);
    }

    /** Some models (gpt-oss, o1/o3/o4, gpt-5, anything with "reason/think")
     *  spend the token budget on reasoning before writing the answer, so they
     *  get at least 2000 tokens. */
    private int tokenCap(int base) {
        String m = config.model == null ? "" : config.model.toLowerCase(java.util.Locale.ROOT);
        // Matches the whole lowercased name. The o-series check needs a word boundary before "o",
        // then 1, 3 or 4, then a hyphen or the end. "o1", "o3-mini" and "x/o4-mini" match;
        // "gpt-4o" and "o10" do not.
        boolean reasoning = m.contains("gpt-oss") || m.matches(".*\\bo[134](?:-.*|$)") || m.contains("-r1")
                || m.contains("qwq") || m.contains("reason") || m.contains("think") || m.contains("gpt-5");
        // Example: a classify call asks for 1000 tokens, and a reasoning model gets 2000 instead.
        // A base already above 2000 is kept.
        return reasoning ? Math.max(base, 2000) : base;
    }

    private void startSolve(RunRecorder rec, String blockText, String gameType) {
        AiProvider provider;
        try {
            provider = AiProviders.create(config);
        } catch (Exception e) {
            fail(rec, "AI unavailable", e.getMessage());
            return;
        }
        solveCalls++;
        aiJobRunning = true;
        StatusHud.thinking("Solving the game…");
        debug("Stage C solve call (game_type=" + gameType + ")");
        rec.gameType = gameType == null ? "" : gameType;
        rec.prompt = blockText;
        String userMessage = serverContextBlock() + blockText
                + (gameType == null || gameType.isBlank() ? ""
                    : "\n\n(detected game type: " + gameType + ")");
        List<AiMessage> messages = List.of(
                AiMessage.system(Prompts.solverSystem()),
                AiMessage.user(userMessage));
        rec.solveStartMs = System.currentTimeMillis();
        withRetry(provider, messages, solveTokenCap(), 0.0)
                .thenCompose(content -> {
                    rec.solveEndMs = System.currentTimeMillis();
                    rec.response = abbreviate(content);
                    ClassificationResult parsed = parseSolveReply(content);
                    String scrambled = scrambleOrExtract(parsed.scrambled(), blockText);
                    String answer = reverseOverride(validateAnswer(parsed.answer()), blockText);
                    String reject = answer == null ? null : answerMismatch(answer, scrambled);
                    if (reject == null && answer != null)
                        reject = gapMismatch(answer, currentBurst);
                    if (reject != null)
                        answer = null;
                    answer = dictionaryCorrection(answer, scrambled);
                    if (answer != null)
                        return java.util.concurrent.CompletableFuture.completedFuture(answer);
                    return solveRetry(provider, userMessage, scrambled, reject, 0);
                })
                .thenAccept(answer -> client.execute(() -> {
                    aiJobRunning = false;
                    if (answer == null) {
                        fail(rec, "Stage C: no valid answer", "answer rejected after "
                                + Math.max(0, config.answerRetries) + " retries");
                        return;
                    }
                    deliverAnswer(rec, answer, false);
                }))
                .exceptionally(error -> {
                    client.execute(() -> {
                        aiJobRunning = false;
                        fail(rec, "Stage C failed", rootMessage(error));
                    });
                    return null;
                });
    }

    /** Parse a Stage C reply; text that isn't valid JSON is treated as the
     *  answer itself. Refusals are still caught by the answer validation. */
    private static ClassificationResult parseSolveReply(String content) {
        try {
            return ClassificationResult.parse(content);
        } catch (Exception e) {
            // The whole reply becomes the answer, marked as a game at confidence 1.0.
            // validateAnswer still filters refusals and overlong text.
            return new ClassificationResult(true, 1.0, null, content, null, "");
        }
    }

    /** Does the answer match the scrambled text's shape? Word count first,
     *  then the exact letters. Returns what's wrong, or null when the answer
     *  fits. */
    private static String answerMismatch(String answer, String scrambled) {
        String shape = wordCountMismatch(answer, scrambled);
        return shape != null ? shape : letterMismatch(answer, scrambled);
    }

    /** The answer must have as many words as the scramble. Returns the reason
     *  the shape is wrong, or null when right. */
    private static String wordCountMismatch(String answer, String scrambled) {
        if (scrambled != null && !scrambled.isBlank()) {
            // Whitespace runs separate words. For example, "dmiaond pxaikce" is two words, so
            // "diamond pickaxe" passes and "diamondpickaxe" fails.
            int scrambleWords = scrambled.strip().split("\\s+").length;
            int answerWords = answer.strip().split("\\s+").length;
            return scrambleWords == answerWords ? null
                    : "the scrambled text is " + scrambleWords + " word"
                            + (scrambleWords == 1 ? "" : "s")
                            + " so the answer must also be exactly "
                            + scrambleWords + " word" + (scrambleWords == 1 ? "" : "s")
                            + " separated by spaces";
        }
        return null;
    }

    /** Why the burst must not be treated as a server round (player message,
     *  private message, a mentioned player, or no content), or null when it is
     *  safe. */
    private String unsafeRound(List<ChatLine> burst) {
        int lines = 0;
        for (ChatLine line : burst) {
            String t = line.plain == null ? "" : line.plain.strip();
            if (t.isEmpty())
                continue;
            if (line.fromPlayer() || OnlinePlayers.spokenByPlayer(t))
                return "player message";
            if (SafeText.isPrivateMessage(t))
                return "private message";
            String name = OnlinePlayers.nameIn(t);
            // Names shorter than three letters, or names that are also known Minecraft words, do
            // not block the round.
            if (name != null && name.length() >= 3 && !McWords.isKnown(name))
                return "mentions player " + name;
            lines++;
        }
        // Blank lines are skipped, so a burst of only blank lines is reported as "empty".
        return lines < 1 ? "empty" : null;
    }

    /** A "fill gaps" round's payload is a pattern: each shown letter stays in
     *  place, each underscore is one missing letter. Returns why the answer
     *  mismatches, or null when it fits or the round isn't a gaps round. */
    private static String gapMismatch(String answer, String blockText) {
        if (QuickDetect.detect(blockText) == null
                || !"fill gaps".equals(QuickDetect.detect(blockText))) return null;
        String pattern = LocalSolver.payload(blockText);
        if (!McNames.isGapPattern(pattern) || McNames.fitsGaps(pattern, answer)) return null;
        return "\"" + answer + "\" does not fit the gaps pattern \"" + pattern
                + "\" — each _ is one missing letter, same number of words, "
                + "same word lengths, shown letters stay in place";
    }

    /** A detected "reverse" round is answered with the text backwards, whatever
     *  the model said. */
    private String reverseOverride(String answer, String blockText) {
        String reversed = QuickDetect.localReverse(blockText);
        if (reversed == null) {
            return answer;
        }
        // The comparison only decides whether to log. The local reversal is always returned, even
        // in place of a null answer.
        if (answer == null || !answer.equalsIgnoreCase(reversed)) {
            debug("Reverse correction: \"" + reversed + "\" (AI said: "
                    + (answer == null ? "nothing usable" : "\"" + answer + "\"") + ")");
        }
        return reversed;
    }

    /**
     * Local dictionary pass: find real Minecraft words that use exactly the
     * scrambled letters, and correct to one when the model's answer isn't a
     * known fitting word or it produced nothing.
     * @return the corrected answer, or the model's own answer when the
     *         dictionary has no opinion
     */
    private String dictionaryCorrection(String answer, String scrambled) {
        if (scrambled == null || scrambled.isBlank())
            return answer;
        List<String> dictMatches = new ArrayList<>();
        for (String m : McWords.matches(scrambled))
            if (answerMismatch(m, scrambled) == null)
                dictMatches.add(m); // exact letters AND right word count
        if (dictMatches.isEmpty())
            return answer;
        boolean aiUsable = answer != null
                && answerMismatch(answer, scrambled) == null
                && McWords.isKnown(answer);
        if (aiUsable)
            return answer;
        // Keep the model's reply when it is itself a candidate (keeping its casing).
        String low = answer == null ? "" : answer.toLowerCase(java.util.Locale.ROOT);
        // The lowercased reply is compared with the candidates. Otherwise the first dictionary
        // match is used.
        String chosen = dictMatches.contains(low) ? answer : dictMatches.get(0);
        debug("Dictionary correction: \"" + scrambled + "\" = \"" + chosen
                + "\" (AI said: " + (answer == null ? "nothing usable" : "\"" + answer + "\"") + ")");
        return chosen;
    }

    /** Appended to a retry prompt: the known words that match the scrambled
     *  letters exactly. Empty when no known word matches. */
    private static String dictionaryHint(String scrambled) {
        if (scrambled == null || scrambled.isBlank())
            return "";
        List<String> dictMatches = McWords.matches(scrambled);
        return dictMatches.isEmpty() ? ""
                : "\n\nHINT: known Minecraft words that use EXACTLY these letters: "
                    + String.join(", ", dictMatches) + ".";
    }

    /**
     * Does the answer use exactly the scrambled letters? null = fine.
     *
     * @return a human-readable description of the mismatch
     */
    private static String letterMismatch(String answer, String scrambled) {
        if (scrambled == null || scrambled.isBlank())
            return null; // no scramble available to check against
        // Only a to z are counted, so digits, spaces, punctuation and accented letters never cause
        // a mismatch. Example: scramble "tac" with "Cat" gives null; with "cart" it gives "letters
        // not in the scramble: rx1".
        int[] counts = new int[26];
        String s = scrambled.toLowerCase(java.util.Locale.ROOT);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 'a' && c <= 'z')
                counts[c - 'a']++;
        }
        String a = answer.toLowerCase(java.util.Locale.ROOT);
        for (int i = 0; i < a.length(); i++) {
            char c = a.charAt(i);
            if (c >= 'a' && c <= 'z')
                counts[c - 'a']--;
        }
        StringBuilder missing = new StringBuilder();
        StringBuilder extra = new StringBuilder();
        for (int i = 0; i < 26; i++) {
            if (counts[i] > 0)
                missing.append((char) ('a' + i)).append('x').append(counts[i]).append(' ');
            else if (counts[i] < 0)
                extra.append((char) ('a' + i)).append('x').append(-counts[i]).append(' ');
        }
        if (missing.length() == 0 && extra.length() == 0)
            return null;
        String detail = missing.length() > 0
                ? "letters missing from the answer: " + missing.toString().strip() : "";
        if (extra.length() > 0)
            detail += (detail.isEmpty() ? "letters not in the scramble" : "; letters not in the scramble")
                    + ": " + extra.toString().strip();
        return detail;
    }

    /** The scramble echoed by the model, or when it is missing, the one
     *  extracted from the chat block. */
    private static String scrambleOrExtract(String echoed, String blockText) {
        return (echoed != null && !echoed.isBlank())
                ? echoed : QuickDetect.extractScramble(blockText);
    }

    /** null = reject the answer; otherwise the (trimmed) answer. */
    private String validateAnswer(String content) {
        if (content == null)
            return null;
        String answer = stripWrappingQuotes(content.strip());
        if (answer.isEmpty())
            return null;
        String low = answer.toLowerCase(Locale.ROOT);
        // Worded refusals ("I cannot …", "Sorry …") are apologies, not answers.
        String[] refusals = { "i cannot", "i can't", "cannot help", "sorry" };
        for (String refusal : refusals)
            if (low.contains(refusal))
                return null;
        // Placeholders are not answers.
        if (low.contains("...") || low.contains("…") || low.contains("[word]")
                || low.contains("something") || low.contains("unfinished"))
            return null;
        // The length is measured after trimming and quote stripping.
        if (answer.length() > config.maxAnswerLength)
            return null;
        // Never let an answer look like a command.
        if (answer.startsWith("/") || answer.startsWith(".") || answer.startsWith("!")
                || COMMAND.matcher(answer).find()) {
            debug("Blocked answer that looks like a command: \"" + answer + "\"");
            return null;
        }
        // Never type an online player's name as an answer.
        String player = OnlinePlayers.nameIn(answer);
        if (player != null) {
            debug("Blocked answer containing a player name (" + player + "): \"" + answer + "\"");
            return null;
        }
        // Lowercasing comes last, after every check has passed on the original casing.
        return config.forceLowercaseAnswers ? answer.toLowerCase(Locale.ROOT) : answer;
    }

    private static String stripWrappingQuotes(String s) {
        String out = s;
        boolean changed = true;
        // Repeats while the ends form a matching pair, so "'word'" wrapped in double quotes
        // becomes word. The curly pair only strips when it opens with the left mark and closes
        // with the right one.
        while (changed && out.length() >= 2) {
            char first = out.charAt(0);
            char last = out.charAt(out.length() - 1);
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')
                    || (first == '“' && last == '”')) {
                out = out.substring(1, out.length() - 1).strip();
                changed = true;
            } else {
                changed = false;
            }
        }
        return out;
    }

    // --------------------------------------------------------------- AI retry
    private CompletableFuture<String> withRetry(AiProvider provider, List<AiMessage> messages,
                                                int maxTokens, double temperature) {
        return attempt(provider, messages, maxTokens, temperature, 0);
    }

    private CompletableFuture<String> attempt(AiProvider provider, List<AiMessage> messages,
                                              int maxTokens, double temperature, int done) {
        // Every attempt takes a slot, network retries included. Hitting the limit fails at once
        // and is not retried.
        if (!AiCallLimiter.tryAcquire(config.maxAiCallsPerHour))
            return limitReached();
        return provider.complete(messages, maxTokens, temperature)
                .handle((ok, error) -> {
                    if (error == null)
                        return CompletableFuture.completedFuture(ok);
                    if (done >= Math.max(0, config.networkRetries))
                        return CompletableFuture.<String>failedFuture(error);
                    AiChatGameSolverClient.LOGGER.warn("AI request failed; retry {} of {}",
                            done + 1, config.networkRetries);
                    // The wait runs on a delayed executor, not a sleeping thread. With
                    // networkRetries at 2 there are up to three requests, each after
                    // retryBackoffMs.
                    return CompletableFuture.runAsync(() -> { },
                                    CompletableFuture.delayedExecutor(
                                            Math.max(0, config.retryBackoffMs), TimeUnit.MILLISECONDS))
                            .thenCompose(v -> attempt(provider, messages, maxTokens, temperature, done + 1));
                })
                .thenCompose(f -> f);
    }

    private CompletableFuture<String> limitReached() {
        return CompletableFuture.failedFuture(new IllegalStateException(
                "Hourly AI request limit reached (" + config.maxAiCallsPerHour
                + "). Raise it in Answers & typing, or set it to No limit."));
    }

    // ---------------------------------------------------- Stage B.5 context fetch
    private List<ChatLine> withContext(List<ChatLine> burst) {
        if (burst.isEmpty() || history.isEmpty())
            return burst;
        int ctx = Math.max(0, config.contextLines);
        int firstIdx = indexOfByIdentity(burst.get(0));
        int lastIdx = indexOfByIdentity(burst.get(burst.size() - 1));
        if (firstIdx < 0)
            return burst;
        int from = Math.max(0, firstIdx - ctx);
        int to = Math.min(history.size() - 1, lastIdx + ctx);
        List<ChatLine> out = new ArrayList<>(to - from + 1);
        for (int i = from; i <= to; i++)
            out.add(history.get(i));
        return out;
    }

    /** The optional user-written server context for the AI prompts, followed
     *  by a blank line; empty when there is none. */
    private String serverContextBlock() {
        String ctx = config.serverContextText(AnswerTyper.serverTag(client));
        return ctx.isEmpty() ? "" : ctx + "\n\n";
    }

    private int indexOfByIdentity(ChatLine line) {
        return indexOfByIdentity(history, line);
    }

    /**
     * Identity, not equals, so a reposted line with the same text still resolves to its own
     * position.
     */
    private static int indexOfByIdentity(List<ChatLine> list, ChatLine line) {
        for (int i = 0; i < list.size(); i++)
            if (list.get(i) == line)
                return i;
        return -1;
    }

    /** True when a result announcement appears from the burst's first line
     *  onward; a stale result above a new round must not veto it. */
    private static boolean trailingBlockIsGameOver(List<ChatLine> block, List<ChatLine> burst) {
        // Callers pass a non-empty burst; startClassification returns early on an empty one.
        int start = indexOfByIdentity(block, burst.get(0));
        if (start < 0)
            return false;
        for (int i = start; i < block.size(); i++)
            if (QuickDetect.isGameOver(block.get(i).plain))
                return true;
        return false;
    }

    private static String cacheKey(String blockText) {
        // Lowercasing and collapsing whitespace let blocks that differ only in case or spacing
        // share one entry. If SHA-256 is unavailable, String.hashCode is the key.
        String normalized = blockText.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").strip();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(normalized.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (Exception e) {
            return String.valueOf(normalized.hashCode());
        }
    }

    // --------------------------------------------------------------- utilities
    public void debug(String message) {
        // With debug logging off nothing is logged or shown in chat.
        if (!config.debugLogging)
            return;
        AiChatGameSolverClient.LOGGER.info("[ACGS] {}", message);
        Platform.showClientMessage(client, Component.literal("[ACGS] " + message).withStyle(ChatFormatting.GRAY));
    }

    private static String abbreviate(String s) {
        return s.length() <= 80 ? s : s.substring(0, 80) + "…";
    }

    private static String rootMessage(Throwable error) {
        Throwable t = error;
        // Walks to the deepest cause, so the message shown is the provider's own rather than a
        // CompletionException wrapper. The self-cause check stops a loop.
        while (t.getCause() != null && t.getCause() != t)
            t = t.getCause();
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }
}
