package com.lanbenex.aichatgamesolver.v26_3.pipeline;

import com.lanbenex.aichatgamesolver.v26_3.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_3.ai.AiCallLimiter;
import com.lanbenex.aichatgamesolver.v26_3.ai.AiMessage;
import com.lanbenex.aichatgamesolver.v26_3.ai.AiProvider;
import com.lanbenex.aichatgamesolver.v26_3.ai.AiProviders;
import com.lanbenex.aichatgamesolver.v26_3.ai.ClassificationResult;
import com.lanbenex.aichatgamesolver.v26_3.chat.ChatLine;
import com.lanbenex.aichatgamesolver.v26_3.chat.OnlinePlayers;
import com.lanbenex.aichatgamesolver.v26_3.chat.SafeText;
import com.lanbenex.aichatgamesolver.v26_3.compat.Platform;
import com.lanbenex.aichatgamesolver.v26_3.config.ModConfig;
import com.lanbenex.aichatgamesolver.v26_3.hud.AiAlert;
import com.lanbenex.aichatgamesolver.v26_3.hud.StatusHud;
import com.lanbenex.aichatgamesolver.v26_3.solve.AnswerTyper;
import com.lanbenex.aichatgamesolver.v26_3.stats.RunRecorder;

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

/**
 * Stage A → Stage B → Stage C, end to end.
 *
 * Stage A is a free, synchronous filter run on every incoming line. Stage B
 * sends one cheap AI call per debounced burst of flagged lines to decide
 * whether it really is a chat game. Stage C solves it with a second call and
 * hands the answer to {@link AnswerTyper}, which types it back.
 */
public final class ChatGamePipeline
{
    /** Stage B: classifying is detection-critical, so it gets a generous, fixed
     * room to think (reasoning models burn tokens before their JSON). */
    private static final int CLASSIFY_MAX_TOKENS = 1000;

    private final Minecraft client;
    private final ModConfig config;
    /** Rolling buffer of recent chat, passed to Stage B as context. */
    private final List<ChatLine> history = new ArrayList<>();
    private final StageAFilter stageA = new StageAFilter();
    private final DebounceGrouper grouper = new DebounceGrouper();
    private final AnswerTyper typer;

    /** Response cache so the same repeated game line doesn't re-call the AI. */
    private final Map<String, CachedClassification> cache = new ConcurrentHashMap<>();

    /**
     * True from the start of a Stage B, fused or Stage C call until its completion runs on the
     * client thread.
     */
    private boolean aiJobRunning;
    /** A burst that went due while a job was running — processed in order. */
    private Burst queuedBurst;

    /**
     * flaggedAtMs is the first flag time, not the release time, so staleness is judged from when
     * the round appeared.
     */
    private record Burst(List<ChatLine> lines, long flaggedAtMs) {}
    /** The chat-game round currently running, and when it last showed. */
    private PendingRound lastRound;
    /** When game-over text last appeared — answers must never send after this. */
    private long roundOverAtMs;

    /** A round the mod may be answering, for learning the reveal afterwards. */
    private record PendingRound(String key, long atMs) {}

    /** Rounds already answered recently: the same question never gets typed twice. */
    private final Map<String, Long> answeredRounds = new HashMap<>();
    /**
     * 2 × 60,000 = 120,000 ms.
     */
    private static final long ANSWERED_MEMORY_MS = 2 * 60_000L;

    /** A server slash command anywhere in the round (e.g. "Stop it: /god"). */
    private static final Pattern COMMAND =
        Pattern.compile("(?:^|[\\s\"'(:])/[a-zA-Z]");

    /** Built-in number-game solver. */
    private final NumberGuesser guesser;

    /** The scrambled word of the round currently running (null otherwise) —
     * used to match the answer's capitalization to the prompt. */
    private String currentScramble;

    /** The round key of the round being answered (for the duplicate check). */
    private String currentRoundKey;

    // ----- stats -----
    public long totalMessages;
    public long flaggedLines;
    public long classifyCalls;
    public long solveCalls;
    public long answersSent;

    /** A cached verdict and when it was produced (expired by {@code classificationCacheTtlMs}). */
    private record CachedClassification(ClassificationResult result, long storedAtMs) {}

    public ChatGamePipeline(Minecraft client, ModConfig config)
    {
        this.client = client;
        this.config = config;
        // debug is passed as a callback so their messages follow the debugLogging setting.
        this.typer = new AnswerTyper(this::debug);
        this.guesser = new NumberGuesser(client, config, this::debug);
    }

    /** Every client tick: drive the typer and number solver, then release due bursts. */
    public void tick()
    {
        long now = System.currentTimeMillis();
        typer.tick(client, config, now);
        try
        {
            // A number-game error stops that game instead of escaping the tick, so burst handling
            // below still runs.
            guesser.tick(now);
        }
        catch (RuntimeException e)
        {
            guesser.stop("error");
            debug("Number game error: " + e);
        }
        // The typer and number solver above keep ticking while disabled. Only burst handling stops
        // here.
        if (!config.masterEnabled)
        {
            // Paused mid-debounce: don't fire a stale burst after re-enabling.
            grouper.clear();
            queuedBurst = null;
            return;
        }
        // A burst held back during the previous job starts before any new one is polled, so bursts
        // reach the AI in arrival order. Only one burst is held, and a second due burst arriving
        // while the job still runs replaces it.
        if (queuedBurst != null && !aiJobRunning)
        {
            Burst b = queuedBurst;
            queuedBurst = null;
            startClassification(b.lines(), b.flaggedAtMs());
        }
        // Read the first flag time before polling releases the burst.
        long flagAt = grouper.firstPendingAtMs();
        List<ChatLine> burst = grouper.pollDue(now);
        if (burst != null)
        {
            if (aiJobRunning)
            {
                // Overwrites any burst already waiting.
                queuedBurst = new Burst(burst, flagAt);
            }
            else
            {
                startClassification(burst, flagAt);
            }
        }
    }

    /** Called for every incoming chat line. */
    public void onChatLine(ChatLine line)
    {
        // Counted before the pause and server checks, so the stats cover every line.
        totalMessages++;

        // Always remember recent chat, even when paused, so context is there
        // the moment we re-enable.
        history.add(line);
        // At least 5 lines are kept even if chatBufferLines is lower. Example: a setting of 2
        // keeps 5, and the oldest are dropped first.
        int cap = Math.max(5, config.chatBufferLines);
        while (history.size() > cap)
        {
            history.remove(0);
        }

        if (!config.masterEnabled)
        {
            return;
        }
        if (!config.isServerAllowed(AnswerTyper.serverTag(client)))
        {
            return;
        }

        // A result announcement marks the current round as over.
        if (!line.fromPlayer() && QuickDetect.isGameOver(line.plain))
        {
            // Compared in deliverAnswer with each round's first-flag time.
            roundOverAtMs = System.currentTimeMillis();
        }
        try
        {
            // The number solver sees every line, including player-typed ones, before the player
            // filter below.
            guesser.onLine(line);
        }
        catch (RuntimeException e)
        {
            guesser.stop("error");
            debug("Number game error: " + e);
        }

        // The round whose answer is sitting in the queue is over — don't send.
        if (typer.hasQueuedAnswer() && !line.fromPlayer()
            && QuickDetect.isGameOver(line.plain))
        {
            typer.cancelQueued("a result announcement arrived while the answer was queued");
        }

        // Server revealed the answer after our round: remember it.
        if (config.learnAnswers && lastRound != null && lastRound.key() != null && !line.fromPlayer())
        {
            String revealed = LocalSolver.revealedAnswer(line.plain);
            if (revealed != null)
            {
                // Only learn a reveal that comes soon after the round and, for
                // unscramble rounds, uses exactly the round's letters.
                long pendingAge = System.currentTimeMillis() - lastRound.atMs();
                // An unscramble key is "u:" followed by the round's letters, so the reveal's
                // sorted letters are compared with the key after that 2-character prefix.
                boolean sameRound = lastRound.key().startsWith("u:")
                    && LocalSolver.sortedLetters(revealed)
                        .equals(lastRound.key().substring(2));
                // 3 minutes = 180,000 ms. Non-unscramble rounds only need to pass this age check.
                if (pendingAge < 3 * 60_000L
                    && (!lastRound.key().startsWith("u:") || sameRound))
                {
                    AnswerMemory.remember(lastRound.key(), revealed);
                    debug("Learned answer \"" + revealed + "\" (" + AnswerMemory.size() + " saved)");
                }
                // Cleared on any reveal, learned or not, so a round learns at most one reveal.
                lastRound = null;
            }
        }

        // Never react to messages a real player typed into chat.
        if (line.fromPlayer())
        {
            debug("Ignored player-typed line — \"" + abbreviate(line.plain) + "\"");
            return;
        }

        // The count of pending non-player lines lets Stage A use burst size as a signal.
        StageAResult result = stageA.evaluate(line, grouper.pendingNonPlayerCount(), config);
        if (result.passed())
        {
            flaggedLines++;
            debug("Stage A PASS " + result.reasons() + " — \"" + abbreviate(line.plain) + "\"");
            StatusHud.detected("Possible chat game — watching for more lines…");
            StatusHud.event("Stage A flagged: " + abbreviate(line.plain));
            // Start connecting in the background now, so the AI is ready to
            // answer when this round finishes.
            AiProviders.maybeWarmUp(config);
            grouper.onFlagged(line, System.currentTimeMillis(), config.debounceMs);
        }
        else
        {
            debug("Stage A fail (no keyword/structural/source/burst signal) — \"" + abbreviate(line.plain) + "\"");
        }
    }

    /** Stage B: send the AI a flagged burst (plus context) for classification. */
    private void startClassification(List<ChatLine> burst, long flaggedAtMs)
    {
        // An empty burst starts no record.
        if (burst.isEmpty())
        {
            return;
        }

        long releasedAt = System.currentTimeMillis();
        // The AI sees the surrounding chat as context, but the round text is
        // ONLY the Stage A-flagged burst.
        List<ChatLine> block = withContext(burst);
        StringBuilder sb = new StringBuilder();
        for (ChatLine l : block)
        {
            sb.append('[').append(l.originTag()).append("] ").append(l.plain).append('\n');
        }
        String blockText = sb.toString().stripTrailing();
        // The key covers the context lines too, so the same round amid different chat gets a
        // separate cache entry.
        String key = cacheKey(blockText);

        // Every return below finishes rec, or hands it to a stage that finishes it.
        RunRecorder rec = RunRecorder.start(flaggedAtMs, AnswerTyper.serverTag(client));
        rec.releasedAtMs = releasedAt;
        rec.block = blockText;

        // Local checks use only the flagged lines, never the context.
        StringBuilder primaryBuilder = new StringBuilder();
        for (ChatLine l : burst)
        {
            primaryBuilder.append(l.plain).append('\n');
        }
        String primary = primaryBuilder.toString();

        // A burst that already contains the game-over announcement is a round
        // that's finished, so answering now can only land in the NEXT round.
        if (QuickDetect.isGameOver(primary) || trailingBlockIsGameOver(block, burst))
        {
            debug("Game-over marker in block — round already decided, ignoring");
            StatusHud.done("Round already over — ignored");
            rec.finish("GAME_OVER");
            return;
        }

        // An explainer about chat games has nothing to answer.
        if (QuickDetect.isInfoAnnouncement(primary))
        {
            debug("Info/explainer announcement about chat games — nothing to answer, ignoring");
            StatusHud.done("Server info notice — ignored");
            rec.finish("INFO_NOTICE");
            return;
        }

        // Never answer on the strength of a player message, a private
        // message, a player name that isn't really a name, or a command.
        String unsafe = unsafeRound(burst);
        if (unsafe != null)
        {
            debug("Not a server chat game (" + unsafe + ") — ignored for safety");
            StatusHud.done("Ignored: " + unsafe);
            rec.finish("UNSAFE");
            return;
        }
        // COMMAND needs a slash at the start or after whitespace, a quote, "(" or ":", followed by
        // a letter. "type /spawn" matches and "3/4" does not.
        if (COMMAND.matcher(primary).find() || SafeText.hasCommand(primary))
        {
            debug("Round contains a command — ignored for safety");
            StatusHud.done("Command in message — ignored");
            rec.finish("UNSAFE");
            return;
        }

        // The same question mirrored into chat again must never be answered twice.
        // (Rounds without a stable key always run.)
        String roundKey = LocalSolver.roundKey(primary, null);
        currentRoundKey = roundKey;
        if (roundKey != null && answeredRounds.containsKey(roundKey))
        {
            if (System.currentTimeMillis() - answeredRounds.get(roundKey) < ANSWERED_MEMORY_MS)
            {
                debug("Same round already answered — not answering again");
                rec.finish("DUPLICATE");
                return;
            }
        }

        // Built-in number game: handled by the number solver.
        if (guesser.tryStart(primary))
        {
            rec.gameType = "guess number";
            rec.finish("ANSWERED");
            return;
        }

        // The round reached answering (safety + duplicate gates passed):
        // remember what it was about so its reveal can be learned —
        // including rounds only a saved answer solves below.
        String quickType = QuickDetect.detect(primary);
        // Only unscramble rounds set a scramble. Any other type clears the previous one.
        currentScramble = quickType != null && quickType.contains("unscramble")
            ? LocalSolver.scramblePayload(primary) : null;
        lastRound = new PendingRound(
            LocalSolver.roundKey(primary, quickType), System.currentTimeMillis());

        // Local sources run before any AI call, even when quickDetect is off.
        if (builtInAnswer(rec, primary, quickType))
        {
            return;
        }

        // Quick-detect: the format was recognized locally, so skip Stage B
        // and solve directly.
        if (config.quickDetect && quickType != null)
        {
            debug("Quick-detect: recognized \"" + quickType + "\" format — skipping classification");
            StatusHud.event("Chat game recognized locally (" + quickType + ") — solving…");
            startSolve(rec, blockText, quickType);
            return;
        }

        CachedClassification cached = cache.get(key);
        if (cached != null && System.currentTimeMillis() - cached.storedAtMs() < config.classificationCacheTtlMs)
        {
            debug("Stage B cache hit (confidence " + cached.result().confidence() + ")");
            if (cached.result().isChatGame() && cached.result().confidence() >= config.minConfidence)
            {
                startSolve(rec, blockText, cached.result().gameType());
            }
            else
            {
                rec.finish("NOT_GAME");
            }
            return;
        }

        AiProvider provider;
        try
        {
            provider = AiProviders.create(config);
        }
        catch (Exception e)
        {
            fail(rec, "AI unavailable", e.getMessage());
            return;
        }

        // Set only once an AI call is certain to start. Every earlier return leaves it false.
        aiJobRunning = true;
        classifyCalls++;
        rec.classifyStartMs = System.currentTimeMillis();

        // The fused call does classify and solve in one, and is counted once as a classify call.
        if (config.fastMode)
        {
            startFused(rec, provider, blockText, null, 0);
            return;
        }

        StatusHud.thinking("Asking AI to classify the chat block…");
        // totalMessages - flaggedLines = lines Stage A filtered out.
        debug("Stage B AI call #" + classifyCalls + " — " + (totalMessages - flaggedLines) + "/" + totalMessages + " lines filtered locally so far");

        rec.prompt = blockText;
        List<AiMessage> messages = List.of(
            AiMessage.system(Prompts.classifierSystem()),
            AiMessage.user(serverContextBlock()
                + "SERVER: " + AnswerTyper.serverTag(client) + "\n"
                + "CANDIDATE CHAT BLOCK (oldest first, each line tagged with its source):\n"
                + "<<<BLOCK\n" + blockText + "\nBLOCK"));

        withRetry(provider, messages, tokenCap(CLASSIFY_MAX_TOKENS), 0.0).thenApply(content ->
        {
            rec.classifyEndMs = System.currentTimeMillis();
            rec.response = abbreviate(content);
            try
            {
                return ClassificationResult.parse(content);
            }
            catch (Exception e)
            {
                // Wrapping keeps a parse failure on the error path of whenComplete.
                throw new CompletionException(e);
            }
        }).whenComplete((result, error) -> client.execute(() ->
        {
                // The callback runs on the client thread via client.execute, and the flag is
                // cleared first so a failure still frees the pipeline.
                aiJobRunning = false;
                if (error != null)
                {
                    fail(rec, "Stage B failed", rootMessage(error));
                    return;
                }
                // Only successful verdicts are cached. A verdict below minConfidence is cached
                // too, so that block stays rejected until the TTL expires.
                cache.put(key, new CachedClassification(result, System.currentTimeMillis()));
                // Above 256 entries the whole cache is dropped at once, not trimmed.
                if (cache.size() > 256)
                {
                    cache.clear();
                }
                debug("Stage B JSON: " + abbreviate(String.valueOf(result)));
                if (result.isChatGame() && result.confidence() >= config.minConfidence)
                {
                    startSolve(rec, blockText, result.gameType());
                }
                else
                {
                    debug("Rejected by AI (confidence " + result.confidence()
                        + " < " + config.minConfidence + ")");
                    StatusHud.done("Checked — not a chat game");
                    rec.finish("NOT_GAME");
                }
        }));
    }

    /**
     * Fast mode: ONE call classifies and solves at once, validating the answer
     * before it is typed. On a validation failure the whole call is retried
     * with the failure added, so a bad guess is corrected while the round is
     * still open — one round-trip whenever the first answer is right.
     */
    private void startFused(RunRecorder rec, AiProvider provider, String blockText,
                            String rejectionNote, int retry)
    {
        StatusHud.thinking(rejectionNote != null ? "Solving again with stricter rules…" : "Classifying + solving…");
        debug("AI call #" + classifyCalls + (rejectionNote != null ? " (fast retry)" : " (fast mode)"));

        rec.prompt = blockText;
        List<AiMessage> messages = List.of(
            AiMessage.system(rejectionNote == null
                ? Prompts.fusedSystem()
                : Prompts.fusedSystem() + rejectionNote),
            AiMessage.user(serverContextBlock()
                + "SERVER: " + AnswerTyper.serverTag(client) + "\n"
                + "CANDIDATE CHAT BLOCK (oldest first, each line tagged with its source):\n"
                + "<<<BLOCK\n" + blockText + "\nBLOCK"));

        withRetry(provider, messages, tokenCap(CLASSIFY_MAX_TOKENS), 0.0).thenApply(content ->
        {
            rec.classifyEndMs = System.currentTimeMillis();
            rec.response = abbreviate(content);
            try
            {
                return ClassificationResult.parse(content);
            }
            catch (Exception e)
            {
                throw new CompletionException(e);
            }
        }).whenComplete((result, error) -> client.execute(() ->
        {
            // Cleared before anything else, so even a failed call lets a queued burst start on the
            // next tick.
            aiJobRunning = false;
            if (error != null)
            {
                fail(rec, "AI failed", rootMessage(error));
                return;
            }
            // Recomputed from the same blockText as the Stage B key, so a later cache hit for this
            // block goes straight to startSolve.
            cache.put(cacheKey(blockText), new CachedClassification(result, System.currentTimeMillis()));
            if (cache.size() > 256)
            {
                cache.clear();
            }
            debug("Fused JSON: " + abbreviate(String.valueOf(result)));

            if (!result.isChatGame() || result.confidence() < config.minConfidence)
            {
                debug("Rejected by AI (confidence " + result.confidence()
                    + " < " + config.minConfidence + ")");
                StatusHud.done("Checked — not a chat game");
                rec.finish("NOT_GAME");
                return;
            }

            rec.gameType = result.gameType() == null ? "" : result.gameType();
            String scrambled = scrambleOrExtract(result.scrambled(), blockText);
            // A Reverse round is decoded locally; that result overrides the
            // AI's guess (and any missing/empty one).
            String answer = reverseOverride(validateAnswer(result.answer()), blockText);
            // Wrong word count or wrong letters reject the answer.
            String reject = answer == null ? null : answerMismatch(answer, scrambled);
            if (reject == null && answer != null)
            {
                reject = gapMismatch(answer, blockText);
            }
            if (reject != null)
            {
                answer = null;
            }
            // A real Minecraft word from the dictionary beats the AI's guess.
            answer = dictionaryCorrection(answer, scrambled);
            // retry counts fused calls already retried. Example: answerRetries 2 allows calls at
            // retry 0, 1 and 2, three in total. A negative setting means no retries.
            if (answer == null && retry < Math.max(0, config.answerRetries))
            {
                debug("Answer rejected (" + (reject == null ? "validation" : reject)
                    + "); retry " + (retry + 1) + " of " + config.answerRetries
                    + " with stricter instructions");
                // Set again before recursing so a burst due during the retry is queued, not
                // started in parallel.
                aiJobRunning = true;
                // The note is rebuilt from the latest rejection only. Earlier notes are not
                // carried into the next attempt.
                String note = "\n\nIMPORTANT: your previous answer was REJECTED — "
                    + (reject == null ? "it was a placeholder/refusal/too long." : reject + ".")
                    + " Count the letters of the scrambled text, then output the corrected JSON."
                    + dictionaryHint(scrambled)
                    + Prompts.fusedStrictSuffix();
                startFused(rec, provider, blockText, note, retry + 1);
                return;
            }
            if (answer == null)
            {
                fail(rec, "No usable answer",
                    reject != null ? reject : "the AI's reply failed validation after "
                        + retry + " retries");
                return;
            }

            deliverAnswer(rec, answer, false);
        }));
    }

    /**
     * Run every local (no-AI) answer source against the round text. Fills in
     * the game type, delivers the answer, returns whether it did.
     */
    private boolean builtInAnswer(RunRecorder rec, String burstText, String quickType)
    {
        String answer = null;
        String source = null;
        // The first non-null source wins, in the order custom, learned, math, word games, mob
        // drops.
        if (((answer = LocalSolver.custom(config.customAnswers, burstText)) != null))
        {
            source = "custom answer";
        }
        if (answer == null && config.learnAnswers
            && ((answer = AnswerMemory.lookup(LocalSolver.roundKey(burstText, quickType))) != null))
        {
            source = "learned answer";
        }
        if (answer == null && config.localMath && ((answer = LocalSolver.math(burstText)) != null))
        {
            source = "built-in math";
            rec.gameType = "math";
        }
        if (answer == null && config.localWordGames && quickType != null)
        {
            if (quickType.equals("reverse"))
            {
                answer = QuickDetect.localReverse(burstText);
                if (answer == null)
                {
                    answer = LocalSolver.reverse(burstText);
                }
            }
            else if (quickType.contains("unscramble"))
            {
                answer = LocalSolver.unscrambleNames(burstText);
                if (answer == null)
                {
                    answer = QuickDetect.localUnscramble(burstText);
                }
                if (answer == null)
                {
                    answer = LocalSolver.unscramble(burstText);
                }
            }
            else if (quickType.equals("fill gaps"))
            {
                answer = LocalSolver.fillGaps(burstText);
            }
            if (answer != null)
            {
                source = "built-in " + quickType;
                rec.gameType = quickType;
            }
        }
        // Tried for any round, even when quickType is null.
        if (answer == null && config.localWordGames && ((answer = LocalSolver.mobDrop(burstText)) != null))
        {
            source = "built-in mob drops";
            rec.gameType = "trivia";
        }

        // Local answers pass the same validation as AI ones. A rejected custom answer returns
        // false, and the round goes on to the AI.
        answer = validateAnswer(answer);
        if (answer == null)
        {
            return false;
        }
        debug("Answered with " + source + ": \"" + answer + "\" — no AI needed");
        StatusHud.event("Solved without AI (" + source + "): " + answer);
        deliverAnswer(rec, answer, true);
        return true;
    }

    /** Final delivery gate shared by every answer path; queues the send. */
    private void deliverAnswer(RunRecorder rec, String answer, boolean builtIn)
    {
        // One last freshness check: a signal that landed while the AI was
        // solving or the answer was queuing must still stop the send.
        if (roundOverAtMs >= rec.flaggedAtMs)
        {
            debug("Round ended before the answer was ready — not sending \"" + answer + "\"");
            StatusHud.done("Round already over — answer dropped");
            rec.finish("STALE");
            return;
        }
        // Write the answer the way the prompt writes it.
        answer = McNames.matchCase(currentScramble, answer);
        // Remember the round BEFORE queuing, so a mirrored echo of the same
        // question that arrives during typing is recognized rather than re-run.
        String key = currentRoundKey;
        long now = System.currentTimeMillis();
        // Entries older than 2 minutes are pruned only here.
        answeredRounds.values().removeIf(t -> now - t > ANSWERED_MEMORY_MS);
        if (key != null)
        {
            answeredRounds.put(key, now);
        }
        StatusHud.typing("Answering: \"" + answer + "\"");
        StatusHud.event("Answer queued: " + answer);
        rec.answer = answer;
        rec.queueAtMs = System.currentTimeMillis();
        // Instant typing applies only to built-in answers, and only when instantLocalAnswers is
        // on. The outcome callback finishes the record on the client thread.
        typer.queue(answer, AnswerTyper.serverTag(client), config, rec.queueAtMs,
            builtIn && config.instantLocalAnswers,
            (outcome, queueMs) -> client.execute(() ->
            {
                rec.sentAtMs = System.currentTimeMillis();
                rec.finish(outcome);
            }));
        // Counts queued answers, including ones the typer later cancels.
        answersSent++;
    }

    /**
     * Keep the AI correcting itself until an answer passes validation: feed
     * each failure back with the specific reason and the letter arithmetic,
     * retrying up to the answer-retries setting.
     */
    private CompletableFuture<String> solveRetry(AiProvider provider, String userMessage,
                                                 String scrambled, String reject, int done)
    {
        // done counts retries already made after the first solve. Example: answerRetries 2 gives
        // two retries. A completed null tells startSolve that no answer was found.
        if (done >= Math.max(0, config.answerRetries))
        {
            return CompletableFuture.completedFuture(null);
        }
        debug("Stage C answer rejected (" + (reject == null ? "validation" : reject)
            + "); retry " + (done + 1) + " of " + config.answerRetries
            + " with stricter instructions");
        // Each retry starts from the original user message plus only the latest rejection.
        List<AiMessage> retry = List.of(
            AiMessage.system(Prompts.solverSystem()),
            AiMessage.user(userMessage
                + "\n\nIMPORTANT: your previous answer was REJECTED — "
                + (reject == null ? "placeholder/refusal/too long." : reject + ".")
                + " Count the letters AND the words of the scrambled text (same number of"
                + " words, space-separated), then reply with ONLY the JSON described above"
                + " (\"answer\" = the complete corrected answer, at most "
                + config.maxAnswerLength + " characters, no quotes, no explanation)."
                + dictionaryHint(scrambled)));
        return withRetry(provider, retry, solveTokenCap(), 0.0).thenCompose(c2 ->
        {
            ClassificationResult p2 = parseSolveReply(c2);
            String a2 = validateAnswer(p2.answer());
            // The retry checks against the original scramble when known, else the one echoed in
            // this reply, without the Reverse override or dictionary correction used on the first.
            String why = a2 == null ? null : answerMismatch(a2,
                scrambled != null && !scrambled.isBlank() ? scrambled : p2.scrambled());
            if (why == null && a2 != null)
            {
                // userMessage contains the block text, so the gaps check sees the same prompt.
                why = gapMismatch(a2, userMessage);
            }
            if (a2 != null && why == null)
            {
                return CompletableFuture.completedFuture(a2);
            }
            return solveRetry(provider, userMessage, scrambled, why, done + 1);
        });
    }

    /** Report a stage failure with an actionable message. */
    private void fail(RunRecorder rec, String hudPrefix, String detail)
    {
        rec.error = detail;
        rec.finish("ERROR");
        // The rate-limit check comes first, so such a failure never gets the generic HUD line.
        if (AiAlert.isRateLimit(detail))
        {
            String model = config.model == null ? "" : config.model.strip();
            AiAlert.rateLimited(model);
            StatusHud.error("AI rate limit reached for " + model
                + ". Your AI plan only allows so much use per minute. Wait a minute, or press U"
                + " > AI provider > Next model to switch to another model.");
            long now = System.currentTimeMillis();
            // At most one toast every 120 s. rateLimitPopupAt starts at 0, so the first one always
            // shows.
            if (now - rateLimitPopupAt > 120_000L)
            {
                rateLimitPopupAt = now;
                Platform.showToast(client,
                    "AI rate limit reached",
                    "Wait a minute, or press U > AI provider > Next model.");
            }
            return;
        }
        if (detail != null && detail.contains("token cap"))
        {
            StatusHud.error("The AI ran out of room before answering (" + config.model
                + " thinks a lot). Press U > AI provider > Next model, or raise Max solve"
                + " tokens in Answers & typing.");
            return;
        }
        StatusHud.error(hudPrefix + ": " + detail);
    }

    /** Rate-limit popups are throttled so they can't flood the screen. */
    private long rateLimitPopupAt;

    /**
     * Reasoning models (gpt-5, gpt-oss, o1/o3/o4, deepseek-r1, qwq) consume
     * much of their output budget on internal reasoning before emitting any
     * content, so a small cap can yield an empty answer. Give them headroom
     * automatically.
     */
    private int tokenCap(int base)
    {
        String m = config.model == null ? "" : config.model.toLowerCase(Locale.ROOT);
        // The o-series pattern needs a word boundary before the "o". "o3", "o1-mini" and
        // "openai/o4-mini" match, but "gpt-4o" and "o2" do not.
        boolean reasoning = m.contains("gpt-oss") || m.matches(".*\\bo[134](?:-.*|$)")
            || m.contains("-r1") || m.contains("qwq") || m.contains("reason")
            || m.contains("think") || m.contains("gpt-5");
        // Reasoning models get at least 2000 tokens. Larger base caps are kept.
        return reasoning ? Math.max(base, 2000) : base;
    }

    /** Token cap for the solve call, scaled for reasoning models via {@link #tokenCap}. */
    private int solveTokenCap()
    {
        // Example: solveMaxTokens 0 or negative gives 600, and 100 gives 256. Either is raised to
        // at least 2000 for a reasoning model.
        return tokenCap(Math.max(256, config.solveMaxTokens > 0 ? config.solveMaxTokens : 600));
    }

    /**
     * Stage C: one solve call, then the validation retry loop in solveRetry. It always finishes
     * rec, either by delivery or through fail.
     */
    private void startSolve(RunRecorder rec, String blockText, String gameType)
    {
        AiProvider provider;
        try
        {
            provider = AiProviders.create(config);
        }
        catch (Exception e)
        {
            fail(rec, "AI unavailable", e.getMessage());
            return;
        }

        solveCalls++;
        aiJobRunning = true;
        StatusHud.thinking("Solving the game…");
        debug("Stage C solve call (game_type=" + gameType + ")");

        rec.gameType = gameType == null ? "" : gameType;
        rec.prompt = blockText;
        String userMessage = serverContextBlock()
            + blockText
            + (gameType == null || gameType.isBlank() ? "" : "\n\n(detected game type: " + gameType + ")");
        List<AiMessage> messages = List.of(
            AiMessage.system(Prompts.solverSystem()),
            AiMessage.user(userMessage));

        rec.solveStartMs = System.currentTimeMillis();
        // Stage C owns the answer-validation retry loop: the retried request
        // carries the failure reason so the model can correct itself.
        withRetry(provider, messages, solveTokenCap(), 0.0).thenCompose(content ->
        {
            rec.solveEndMs = System.currentTimeMillis();
            rec.response = abbreviate(content);
            // A bare-text reply still goes through the same checks.
            ClassificationResult parsed = parseSolveReply(content);
            String scrambled = scrambleOrExtract(parsed.scrambled(), blockText);
            String answer = reverseOverride(validateAnswer(parsed.answer()), blockText);
            String reject = answer == null ? null : answerMismatch(answer, scrambled);
            if (reject == null && answer != null)
            {
                reject = gapMismatch(answer, blockText);
            }
            if (reject != null)
            {
                answer = null;
            }
            // A real Minecraft word from the dictionary beats the AI's guess.
            answer = dictionaryCorrection(answer, scrambled);
            if (answer != null)
            {
                return CompletableFuture.completedFuture(answer);
            }
            // Retries start at done = 0.
            return solveRetry(provider, userMessage, scrambled, reject, 0);
        }).thenAccept(answer -> client.execute(() ->
        {
            aiJobRunning = false;
            if (answer == null)
            {
                fail(rec, "Stage C: no valid answer",
                    "answer rejected after " + Math.max(0, config.answerRetries) + " retries");
                return;
            }
            deliverAnswer(rec, answer, false);
        })).exceptionally(error ->
        {
            client.execute(() ->
            {
                aiJobRunning = false;
                fail(rec, "Stage C failed", rootMessage(error));
            });
            return null;
        });
    }

    /**
     * The answer a solve reply carries, accepting replies WITHOUT a JSON
     * object: a bare text reply is treated as answer-only, so the
     * word-count/letter validation can accept or reject it like any other
     * answer.
     */
    private static ClassificationResult parseSolveReply(String content)
    {
        try
        {
            return ClassificationResult.parse(content);
        }
        catch (Exception e)
        {
            // An unparsable reply becomes a chat-game verdict at confidence 1.0 whose answer is
            // the whole reply text, so validation still decides.
            return new ClassificationResult(true, 1.0, null, content, null, "");
        }
    }

    /**
     * Why the answer is wrong for this scramble, or null when it isn't.
     * Shape first (word count), then the letter arithmetic — one shared
     * check for the fast path, the retry loop, and the Stage C validation.
     */
    private static String answerMismatch(String answer, String scrambled)
    {
        String shape = wordCountMismatch(answer, scrambled);
        return shape != null ? shape : letterMismatch(answer, scrambled);
    }

    /**
     * Why the answer has the wrong number of WORDS, or null when it matches
     * (or there is no scramble to check against).
     */
    private static String wordCountMismatch(String answer, String scrambled)
    {
        if (scrambled == null || scrambled.isBlank())
        {
            return null;
        }
        // Example: scramble "kabe olc" is 2 words, so "bake cool" passes and "bakecool" is
        // rejected.
        int scrambleWords = scrambled.strip().split("\\s+").length;
        int answerWords = answer.strip().split("\\s+").length;
        if (scrambleWords == answerWords)
        {
            return null;
        }
        return "the scrambled text is " + scrambleWords + " word"
            + (scrambleWords == 1 ? "" : "s") + " so the answer must also be exactly "
            + scrambleWords + " word" + (scrambleWords == 1 ? "" : "s")
            + " separated by spaces";
    }

    /**
     * Why this round must not be answered, or null when it looks safe:
     * a player-typed message, a private message, or a line that speaks of
     * a real player. Only plain, automated, server-style announcements
     * (like a server's scramble or trivia bot) are answered.
     */
    private String unsafeRound(List<ChatLine> burst)
    {
        int lines = 0;
        for (ChatLine line : burst)
        {
            // Blank lines are skipped and not counted, so a burst of only blank lines is "empty".
            String t = line.plain == null ? "" : line.plain.strip();
            if (t.isEmpty())
            {
                continue;
            }
            if (line.fromPlayer() || OnlinePlayers.spokenByPlayer(t))
            {
                return "player message";
            }
            if (SafeText.isPrivateMessage(t))
            {
                return "private message";
            }
            String name = OnlinePlayers.nameIn(t);
            // A player name in an automated line is a player mention —
            // unless it is also a known Minecraft word.
            if (name != null && name.length() >= 3 && !McWords.isKnown(name))
            {
                return "mentions player " + name;
            }
            lines++;
        }
        return lines < 1 ? "empty" : null;
    }

    /**
     * Why this answer does not fit a Fill the gaps prompt, or null when it
     * fits (or the prompt is not a gaps puzzle / has no pattern on screen).
     */
    private static String gapMismatch(String answer, String blockText)
    {
        if (!"fill gaps".equals(QuickDetect.detect(blockText)))
        {
            return null;
        }
        // When the payload is not a gap pattern, the answer is accepted.
        String pattern = LocalSolver.payload(blockText);
        if (!McNames.isGapPattern(pattern) || McNames.fitsGaps(pattern, answer))
        {
            return null;
        }
        return "\"" + answer + "\" does not fit the gaps pattern \"" + pattern
            + "\" — each _ is one missing letter, same number of words, same word lengths,"
            + " shown letters stay in place";
    }

    /**
     * A Reverse round's answer can be decoded locally from the block. Null
     * decode (not a Reverse round) keeps the AI's answer; otherwise the local
     * decode overrides it.
     */
    private String reverseOverride(String answer, String blockText)
    {
        String reversed = QuickDetect.localReverse(blockText);
        if (reversed == null)
        {
            return answer;
        }
        // Only logged when the answers differ ignoring case. The local decode is returned either
        // way, so its casing wins.
        if (answer == null || !answer.equalsIgnoreCase(reversed))
        {
            debug("Reverse correction: \"" + reversed + "\" (AI said: "
                + (answer == null ? "nothing usable" : "\"" + answer + "\"") + ")");
        }
        return reversed;
    }

    /**
     * A dictionary word that fits the scrambled letters beats the AI's guess;
     * the letter check is the judge between dictionary entries. Returns the
     * AI's answer when it fits and is a known word, otherwise the best fitting
     * dictionary word, or the AI's answer unchanged when no dictionary word
     * fits.
     */
    private String dictionaryCorrection(String answer, String scrambled)
    {
        if (scrambled == null || scrambled.isBlank())
        {
            return answer;
        }
        List<String> dictMatches = new ArrayList<>();
        for (String m : McWords.matches(scrambled))
        {
            // Dictionary entries must pass the same word-count and letter check as AI answers.
            if (answerMismatch(m, scrambled) == null)
            {
                dictMatches.add(m);
            }
        }
        if (dictMatches.isEmpty())
        {
            return answer;
        }
        // The AI's answer already fits and is a known word
        boolean aiUsable = answer != null && answerMismatch(answer, scrambled) == null
            && McWords.isKnown(answer);
        if (aiUsable)
        {
            return answer;
        }
        // Multiple dictionary matches: trust the AI's word when it is among them
        String low = answer == null ? "" : answer.toLowerCase(Locale.ROOT);
        // The AI's answer is compared lowercased against the dictionary entries. A match keeps the
        // AI's casing, otherwise the first entry wins, even when the AI gave nothing.
        String chosen = dictMatches.contains(low) ? answer : dictMatches.get(0);
        debug("Dictionary correction: \"" + scrambled + "\" = \"" + chosen
            + "\" (AI said: " + (answer == null ? "nothing usable" : "\"" + answer + "\"") + ")");
        return chosen;
    }

    /** The dictionary's answers for retry/Stage C prompts (no fit check —
     * the prompt already states which error was just made). */
    private static String dictionaryHint(String scrambled)
    {
        if (scrambled == null || scrambled.isBlank())
        {
            return "";
        }
        // No fit check here, unlike dictionaryCorrection.
        List<String> dictMatches = McWords.matches(scrambled);
        if (dictMatches.isEmpty())
        {
            return "";
        }
        return "\n\nHINT: known Minecraft words that use EXACTLY these letters: "
            + String.join(", ", dictMatches) + ".";
    }

    /**
     * Compares the a-z letters of the answer with those of the scramble.
     * Returns a human description of missing and extra letters for the
     * correction prompt, or null when the letters match exactly (or there is
     * no scramble to check against).
     */
    private static String letterMismatch(String answer, String scrambled)
    {
        if (scrambled == null || scrambled.isBlank())
        {
            return null;
        }
        int[] counts = new int[26];
        String s = scrambled.toLowerCase(Locale.ROOT);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c >= 'a' && c <= 'z')
            {
                counts[c - 'a']++;
            }
        }
        String a = answer.toLowerCase(Locale.ROOT);
        for (int i = 0; i < a.length(); i++)
        {
            char c = a.charAt(i);
            if (c >= 'a' && c <= 'z')
            {
                counts[c - 'a']--;
            }
        }
        // Compare per letter; characters outside a-z are ignored.
        StringBuilder missing = new StringBuilder();
        StringBuilder extra = new StringBuilder();
        // Example: scramble "tca" and answer "cart" leave r at -1, giving "letters not in the
        // scramble: rx1". Answer "ca" leaves t at +1, giving "letters missing from the answer:
        // tx1".
        for (int i = 0; i < 26; i++)
        {
            if (counts[i] > 0)
            {
                missing.append((char) ('a' + i)).append('x').append(counts[i]).append(' ');
            }
            else if (counts[i] < 0)
            {
                extra.append((char) ('a' + i)).append('x').append(-counts[i]).append(' ');
            }
        }
        if (missing.length() == 0 && extra.length() == 0)
        {
            return null;
        }
        String detail = missing.length() > 0
            ? "letters missing from the answer: " + missing.toString().strip() : "";
        if (extra.length() > 0)
        {
            // When both kinds occur, the result reads "letters missing from the answer: ...;
            // letters not in the scramble: ...".
            detail = (detail.isEmpty() ? "letters not in the scramble"
                : detail + "; letters not in the scramble") + ": " + extra.toString().strip();
        }
        return detail;
    }

    /** Fall back to a letter-run pulled from the block when the AI omitted "scrambled". */
    private static String scrambleOrExtract(String echoed, String blockText)
    {
        if (echoed != null && !echoed.isBlank())
        {
            return echoed;
        }
        return QuickDetect.extractScramble(blockText);
    }

    /** Reject empty/refusal/ellipsis placeholders that must never be typed. */
    private String validateAnswer(String content)
    {
        if (content == null)
        {
            return null;
        }
        String answer = content.strip();
        // Models sometimes wrap the answer in quotes despite the prompt.
        answer = stripWrappingQuotes(answer);
        if (answer.isEmpty())
        {
            return null;
        }
        String low = answer.toLowerCase(Locale.ROOT);
        // Substring match, so any answer containing "sorry" anywhere is refused.
        for (String bad : new String[]{"i cannot", "i can't", "cannot help", "sorry"})
        {
            if (low.contains(bad))
            {
                return null;
            }
        }
        if (low.contains("...") || low.contains("…") || low.contains("[word]") || low.contains("something") || low.contains("unfinished"))
        {
            return null;
        }
        // Checked after quote stripping, in characters.
        if (answer.length() > config.maxAnswerLength)
        {
            return null;
        }
        // Never relay an answer that looks like a slash command: the AI could
        // be tricked by a poisoned chat block into emitting one, and typing it
        // would run a command.
        if (answer.startsWith("/") || answer.startsWith(".") || answer.startsWith("!")
            || COMMAND.matcher(answer).find())
        {
            debug("Blocked answer that looks like a command: \"" + answer + "\"");
            return null;
        }
        // Never relay an answer that mentions a player: answers are words,
        // not names.
        String player = OnlinePlayers.nameIn(answer);
        if (player != null)
        {
            debug("Blocked answer containing a player name (" + player + "): \"" + answer + "\"");
            return null;
        }
        // Opt-in lowercase; otherwise the model's casing is kept.
        if (config.forceLowercaseAnswers)
        {
            answer = answer.toLowerCase(Locale.ROOT);
        }
        return answer;
    }

    /** Strip matching wrapping quotes (straight or curly), layer by layer. */
    private static String stripWrappingQuotes(String s)
    {
        String out = s;
        boolean changed = true;
        // Peels layer by layer and strips inside each time. Example: "\" 'lake' \"" becomes lake.
        // Curly quotes only count as a left-open, right-close pair.
        while (changed && out.length() >= 2)
        {
            changed = false;
            char first = out.charAt(0);
            char last = out.charAt(out.length() - 1);
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')
                || (first == '\u201C' && last == '\u201D'))
            {
                out = out.substring(1, out.length() - 1).strip();
                changed = true;
            }
        }
        return out;
    }

    // ----- provider call with retry (network retries are configurable) -----

    private CompletableFuture<String> withRetry(AiProvider provider, List<AiMessage> messages, int maxTokens, double temperature)
    {
        return attempt(provider, messages, maxTokens, temperature, 0);
    }

    private CompletableFuture<String> attempt(AiProvider provider, List<AiMessage> messages, int maxTokens, double temperature, int done)
    {
        // The limiter is asked on every attempt, network retries included, so each retry counts
        // toward the hourly cap.
        if (!AiCallLimiter.tryAcquire(config.maxAiCallsPerHour))
        {
            return limitReached();
        }

        // handle() yields a nested future (immediate result, failure, or delayed retry), and
        // thenCompose(f -> f) flattens it.
        return provider.complete(messages, maxTokens, temperature).handle((ok, error) ->
        {
            if (error == null)
            {
                return CompletableFuture.completedFuture(ok);
            }
            // Example: networkRetries 2 allows up to 3 attempts. A negative setting means no
            // retries.
            if (done >= Math.max(0, config.networkRetries))
            {
                return CompletableFuture.<String>failedFuture(error);
            }
            AiChatGameSolverClient.LOGGER.warn("AI request failed; retry {} of {}",
                done + 1, config.networkRetries);
            // The wait happens on the delayed executor, so no thread is blocked during backoff. A
            // negative backoff is treated as 0.
            return CompletableFuture.runAsync(() -> {},
                CompletableFuture.delayedExecutor(Math.max(0, config.retryBackoffMs), TimeUnit.MILLISECONDS))
                .thenCompose(v -> attempt(provider, messages, maxTokens, temperature, done + 1));
        }).thenCompose(f -> f);
    }

    private CompletableFuture<String> limitReached()
    {
        return CompletableFuture.<String>failedFuture(new IllegalStateException(
            "Hourly AI request limit reached (" + config.maxAiCallsPerHour
                + "). Raise it in Answers & typing, or set it to No limit."));
    }

    // ----- helpers -----

    /**
     * Context lines for the classifier, bounded by {@code contextLines} on each
     * side of the flagged burst: at most that many lines BEFORE the first
     * flagged line and that many AFTER the last. Falls back to the raw burst
     * when its lines are no longer in the buffer (identity check, not content
     * match, so a spammed duplicate still finds where the real burst sits).
     */
    private List<ChatLine> withContext(List<ChatLine> burst)
    {
        if (burst.isEmpty() || history.isEmpty())
        {
            return burst;
        }
        int ctx = Math.max(0, config.contextLines);

        // Lines are matched by identity, so an identical spammed copy elsewhere in the buffer
        // cannot be mistaken for the burst.
        int firstIdx = indexOfByIdentity(burst.get(0));
        // History only ever drops its oldest lines, so once the first burst line is still present,
        // every later burst line is present too.
        int lastIdx = indexOfByIdentity(burst.get(burst.size() - 1));
        if (firstIdx < 0)
        {
            // The burst fell out of the chat buffer; its lines are all we have.
            return burst;
        }
        int from = Math.max(0, firstIdx - ctx);
        // Example: contextLines 3 with the burst at indices 10 to 12 of a 14-line buffer copies
        // indices 7 to 13. The end is clamped to the last index and the start to 0.
        int to = Math.min(history.size() - 1, lastIdx + ctx);
        List<ChatLine> out = new ArrayList<>(to - from + 1);
        for (int i = from; i <= to; i++)
        {
            out.add(history.get(i));
        }
        return out;
    }

    /** The {@code server_context} prompt block ("" when none configured). */
    private String serverContextBlock()
    {
        String ctx = config.serverContextText(AnswerTyper.serverTag(client));
        // A non-empty context is followed by a blank line before the block.
        return ctx.isEmpty() ? "" : ctx + "\n\n";
    }

    /** Index of the exact line instance in the chat buffer, or -1. */
    private int indexOfByIdentity(ChatLine line)
    {
        return indexOfByIdentity(history, line);
    }

    private static int indexOfByIdentity(List<ChatLine> list, ChatLine line)
    {
        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i) == line)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when any line from the round's first line to the end of the block
     * announces that the game is over. Bounded to the trailing part of the
     * block, so an earlier announcement above the round doesn't count.
     */
    private static boolean trailingBlockIsGameOver(List<ChatLine> block, List<ChatLine> burst)
    {
        // burst is never empty here because startClassification returned early on an empty one.
        int start = indexOfByIdentity(block, burst.get(0));
        if (start < 0)
        {
            return false;
        }
        for (int i = start; i < block.size(); i++)
        {
            if (QuickDetect.isGameOver(block.get(i).plain))
            {
                return true;
            }
        }
        return false;
    }

    private static String cacheKey(String blockText)
    {
        // Lowercasing and collapsing whitespace let blocks differing only in case or spacing share
        // one entry.
        String normalized = blockText.toLowerCase(Locale.ROOT)
            .replaceAll("\\s+", " ").strip();
        try
        {
            // Every Java platform must provide SHA-256, so the hashCode fallback is not expected
            // to run.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(normalized.getBytes(StandardCharsets.UTF_8)));
        }
        catch (Exception e)
        {
            // Fall back to the text's hash code if hashing is unavailable.
            return String.valueOf(normalized.hashCode());
        }
    }

    // ----- debug chat output -----

    public void debug(String message)
    {
        if (!config.debugLogging)
        {
            return;
        }
        AiChatGameSolverClient.LOGGER.info("[ACGS] {}", message);
        // Debug text is also echoed into the player's own chat in gray.
        Platform.showClientMessage(client, Component.literal("[ACGS] " + message).withStyle(ChatFormatting.GRAY));
    }

    private static String abbreviate(String s)
    {
        // Truncates at 80 characters and appends an ellipsis.
        return s.length() <= 80 ? s : s.substring(0, 80) + "…";
    }

    private static String rootMessage(Throwable error)
    {
        Throwable t = error;
        // Walks to the deepest cause, unwrapping CompletionException layers. The self-cause test
        // stops a loop.
        while (t.getCause() != null && t.getCause() != t)
        {
            t = t.getCause();
        }
        // Falls back to the class name when the root has no message.
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }
}
