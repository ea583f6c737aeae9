package com.lanbenex.aichatgamesolver.v26_1.pipeline;

import com.lanbenex.aichatgamesolver.v26_1.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v26_1.ai.AiCallLimiter;
import com.lanbenex.aichatgamesolver.v26_1.ai.AiMessage;
import com.lanbenex.aichatgamesolver.v26_1.ai.AiProvider;
import com.lanbenex.aichatgamesolver.v26_1.ai.AiProviders;
import com.lanbenex.aichatgamesolver.v26_1.ai.ClassificationResult;
import com.lanbenex.aichatgamesolver.v26_1.chat.ChatLine;
import com.lanbenex.aichatgamesolver.v26_1.chat.OnlinePlayers;
import com.lanbenex.aichatgamesolver.v26_1.chat.SafeText;
import com.lanbenex.aichatgamesolver.v26_1.compat.Platform;
import com.lanbenex.aichatgamesolver.v26_1.config.ModConfig;
import com.lanbenex.aichatgamesolver.v26_1.hud.AiAlert;
import com.lanbenex.aichatgamesolver.v26_1.hud.StatusHud;
import com.lanbenex.aichatgamesolver.v26_1.solve.AnswerTyper;
import com.lanbenex.aichatgamesolver.v26_1.stats.RunRecorder;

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
 * The whole detection pipeline, wired together.
 *
 * HOW A CHAT GAME GETS FOUND (cheapest first):
 *
 *   Stage A - local filtering:
 *       Every server message is remembered. StageAFilter looks for chat-game
 *       signals. Flagged lines are handed to a debounce window so the whole
 *       round becomes one block of text.
 *
 *   Built-in answers:
 *       Custom answers, learned answers and local solvers are tried before
 *       any AI call is made.
 *
 *   Stage B - AI classifier:
 *       The block is shown to the AI, which replies with JSON; solving only
 *       continues if it is a chat game with enough confidence. In fast mode
 *       classification and solving are done in one call.
 *
 *   Stage C - AI solver:
 *       The answer is validated (letters, word count, gaps, commands, player
 *       names) and the AI is asked again with stricter instructions if needed.
 *
 * Progress is reported on the HUD and, with debug logging, in chat and the log.
 */
public final class ChatGamePipeline {

	/** How long a revealed answer may be learned for the last round. */
	private static final long LEARN_WINDOW_MS = 180000L;
	/**
	 * Base budget for classify and fused calls, raised to 2000 for reasoning models.
	 */
	private static final int CLASSIFY_MAX_TOKENS = 1000;
	private static final int SOLVE_MAX_TOKENS = 600;
	private final Minecraft client;
	private final ModConfig config;
	/** Token budget for solve calls: the configured value, or the default, never below 256. */
	private int solveTokenCap() {
		return tokenCap(Math.max(256, config.solveMaxTokens > 0 ? config.solveMaxTokens : (SOLVE_MAX_TOKENS)));
	}
	private final List<ChatLine> history = new ArrayList<>();
	private final StageAFilter stageA = new StageAFilter();
	private final DebounceGrouper grouper = new DebounceGrouper();
	private final AnswerTyper typer;
	private final Map<String, CachedClassification> cache = new ConcurrentHashMap<>();
	/**
	 * Set while a classify, fused or solve call is in flight; only one runs at a time.
	 */
	private boolean aiJobRunning;
	private Burst queuedBurst;
	private PendingRound lastRound;
	/** When the server last announced that a round was over. */
	private long roundOverAtMs;

	public ChatGamePipeline(Minecraft client, ModConfig config) {
		this.client = client;
		this.config = config;
		this.typer = new AnswerTyper(this::debug);
		this.guesser = new NumberGuesser(client, config, this::debug);
	}

	private final Map<String, Long> answeredRounds = new HashMap<>();
	/** How long an answered round is remembered so it is not answered twice. */
	private static final long ANSWERED_MEMORY_MS = 120000L;
	private static final Pattern COMMAND = Pattern.compile("(?:^|[\\s\"'(:])/[a-zA-Z]");
	private final NumberGuesser guesser;
	/**
	 * Both values are overwritten by every new block that gets past the safety checks.
	 * deliverAnswer reads them when an answer is ready, not when its round started.
	 */
	private String currentScramble, currentRoundKey;
	public long totalMessages;
	public long flaggedLines;
	public long classifyCalls;
	public long solveCalls;
	public long answersSent;
	private long rateLimitPopupAt;

	private record CachedClassification(ClassificationResult result, long storedAtMs) { }

	// ------------------------------------------------------------------
	// Entry points
	// ------------------------------------------------------------------

	/** Feed one newly received chat line through the history and Stage A. */
	public void onChatLine(ChatLine line) {
		totalMessages++;
		history.add(line);
		// History is capped at no fewer than 5 lines, with the oldest removed first.
		int maxSizeOfHistory = Math.max(5, config.chatBufferLines);
		while (history.size() > maxSizeOfHistory) {
			history.remove(0);
			}
		// History is kept even while disabled or on a server that is not allowed, so context is
		// already there once answering starts.
		if (!config.masterEnabled || !config.isServerAllowed(AnswerTyper.serverTag(client))) return;
		// The time of the last result announcement is what deliverAnswer compares against the flag
		// time.
		if (!line.fromPlayer() && QuickDetect.isGameOver(line.plain)) roundOverAtMs = System.currentTimeMillis();
		try { guesser.onLine(line); } catch (RuntimeException e) { guesser.stop("error"); debug("Number game error: " + e); }
		// A result announcement means the queued answer would come too late.
		if (typer.hasQueuedAnswer() && !line.fromPlayer() && QuickDetect.isGameOver(line.plain)) typer.cancelQueued("a result announcement arrived while the answer was queued");
		// Learning: a server line revealing the answer of the last round is remembered for that round.
		if (config.learnAnswers && lastRound != null && lastRound.key() != null && !line.fromPlayer()) {
			String revealed = LocalSolver.revealedAnswer(line.plain);
			if (revealed != null) {
				// Unscramble rounds only learn an answer made of the same letters.
				if (System.currentTimeMillis() - lastRound.atMs() < LEARN_WINDOW_MS &&
						(!lastRound.key().startsWith("u:") || LocalSolver.sortedLetters(revealed).equals(lastRound.key().substring(2)))) {
					AnswerMemory.remember(lastRound.key(), revealed);
					debug("Learned answer \"" + revealed + "\" (" + AnswerMemory.size() + " saved)");
				}
				// Any revealed answer consumes the pending round, even one that was too late or
				// did not match the letters.
				lastRound = null;
			}
		}
		if (line.fromPlayer()) {
			// Player-typed lines are never analyzed or answered.
			debug("Ignored player-typed line — \"" + abbreviate(line.plain) + "\"");
			return;
		}
		// The count of pending server lines lets Stage A use the burst as a signal.
		StageAResult result = stageA.evaluate(line, grouper.pendingNonPlayerCount(), config);
		if (result.passed()) {
			flaggedLines++;
			debug("Stage A PASS " + result.reasons() + " — \"" + abbreviate(line.plain) + "\"");
			StatusHud.detected("Possible chat game — watching for more lines…");
			StatusHud.event("Stage A flagged: " + abbreviate(line.plain));
			AiProviders.maybeWarmUp(config);
			grouper.onFlagged(line, System.currentTimeMillis(), config.debounceMs);
		} else {
			debug("Stage A fail (no keyword/structural/source/burst signal) — \"" + abbreviate(line.plain) + "\"");
		}
	}

	/** Called every client tick: drives the typer and number guesser and releases finished debounce windows. */
	public void tick() {
		long now = System.currentTimeMillis();
		typer.tick(client, config, now);
		try { guesser.tick(now); } catch (RuntimeException e) { guesser.stop("error"); debug("Number game error: " + e); }
		// Typer and guesser still tick while disabled. Only the pending and waiting bursts are
		// dropped.
		if (!config.masterEnabled) { grouper.clear(); queuedBurst = null; return; }

		// Only one AI job runs at a time; a waiting burst starts once it is done.
		if (queuedBurst != null && !aiJobRunning) {
			Burst queued = queuedBurst;
			queuedBurst = null;
			startClassification(queued.lines(), queued.flaggedAtMs());
		}

		// The first flag time is read before polling, so it belongs to the block that pollDue may
		// release.
		long flagAt = grouper.firstPendingAtMs();
		java.util.List<ChatLine> block = grouper.pollDue(now);
		if (block != null) {
			// There is a single waiting slot, so a newer block replaces one that is still waiting.
			if (aiJobRunning) queuedBurst = new Burst(block, flagAt);
			else startClassification(block, flagAt);
		}
	}

	private record Burst(List<ChatLine> lines, long flaggedAtMs) { }

	/** The round that was last answered, for learning its revealed answer. */
	private record PendingRound(String key, long atMs) { }

	// ------------------------------------------------------------------
	// Stage B (+C) - classify, then solve
	// ------------------------------------------------------------------

	private void startClassification(List<ChatLine> burst, long flaggedAtMs) {
		if (burst.isEmpty()) return;
		long releasedAtMs = System.currentTimeMillis();

		// The context lines feed the AI prompt and the cache key only. The safety and game-over
		// checks below look at the burst alone (plus trailing context for game-over), so a player
		// line in the context does not block the round.
		List<ChatLine> block = withContext(burst);
		StringBuilder builder = new StringBuilder();
		for (ChatLine line : block) builder.append('[').append(line.originTag()).append("] ").append(line.plain).append('\n');
		String blockPlainText = builder.toString().stripTrailing();
		String blockCacheKey = cacheKey(blockPlainText);
		RunRecorder recorder = RunRecorder.start(flaggedAtMs, AnswerTyper.serverTag(client));
		recorder.releasedAtMs = releasedAtMs;
		recorder.block = blockPlainText;

		// A round whose result is already announced is not answered.
		StringBuilder burstSb = new StringBuilder();
		for (ChatLine line : burst) burstSb.append(line.plain).append('\n');
		String burstText = burstSb.toString();
		// Game-over lines in the context after the burst also count as the round being decided.
		if (QuickDetect.isGameOver(burstText) || trailingBlockIsGameOver(block, burst)) {
			debug("Game-over marker in block — round already decided, ignoring");
			StatusHud.done("Round already over — ignored");
			recorder.finish("GAME_OVER");
			return;
		}

		if (QuickDetect.isInfoAnnouncement(burstText)) {
			debug("Info/explainer announcement about chat games — nothing to answer, ignoring");
			StatusHud.done("Server info notice — ignored");
			recorder.finish("INFO_NOTICE");
			return;
		}

		String unsafe = unsafeRound(burst);
		if (unsafe != null) {
			debug("Not a server chat game (" + unsafe + ") — ignored for safety");
			StatusHud.done("Ignored: " + unsafe);
			recorder.finish("UNSAFE");
			return;
		}

		// Rounds containing a command are never answered.
		if (COMMAND.matcher(burstText).find() || SafeText.hasCommand(burstText)) {
			debug("Round contains a command — ignored for safety");
			StatusHud.done("Command in message — ignored");
			recorder.finish("UNSAFE");
			return;
		}

		currentRoundKey = LocalSolver.roundKey(burstText, null);
		if (currentRoundKey != null && answeredRounds.containsKey(currentRoundKey)
				&& System.currentTimeMillis() - answeredRounds.get(currentRoundKey) < ANSWERED_MEMORY_MS) {
			debug("Same round already answered — not answering again");
			recorder.finish("DUPLICATE");
			return;
		}

		// A number-guessing round is handed entirely to the guesser, with no AI and no other
		// solvers.
		if (guesser.tryStart(burstText)) { recorder.gameType = "guess number"; recorder.finish("ANSWERED"); return; }

		String quickType = QuickDetect.detect(burstText);
		currentScramble = quickType != null && quickType.contains("unscramble")
				? LocalSolver.scramblePayload(burstText) : null;
		// The round is recorded before any answer exists, so a revealed answer can be learned even
		// when solving fails. Note that it uses quickType, while currentRoundKey above uses null,
		// so the two keys can differ.
		lastRound = new PendingRound(LocalSolver.roundKey(burstText, quickType), System.currentTimeMillis());

		// Built-in answers come before quick-detect, the cache and any provider, so they work even
		// when the AI is unavailable.
		if (builtInAnswer(recorder, burstText, quickType)) return;

		// A locally recognized format skips classification and goes straight to solving.
		if (config.quickDetect && quickType != null) {
			debug("Quick-detect: recognized \"" + quickType + "\" format — skipping classification");
			StatusHud.event("Chat game recognized locally (" + quickType + ") — solving…");
			startSolve(recorder, blockPlainText, quickType);
			return;
		}

		CachedClassification cached = cache.get(blockCacheKey);
		// A fresh cache hit uses no AI call and no hourly budget. Only the classification is
		// reused; solving still calls the AI.
		if (cached != null && System.currentTimeMillis() - cached.storedAtMs() < config.classificationCacheTtlMs) {
			debug("Stage B cache hit (confidence " + cached.result().confidence() + ")");
			if (cached.result().isChatGame() && cached.result().confidence() >= config.minConfidence)
				startSolve(recorder, blockPlainText, cached.result().gameType());
			else recorder.finish("NOT_GAME");
			return;
		}

		AiProvider provider;
		try {
			provider = AiProviders.create(config);
		} catch (Exception e) {
			fail(recorder, "AI unavailable", e.getMessage());
			return;
		}

		// The busy flag is set only once the provider exists, so the early returns above never
		// leave it stuck. Every path below clears it in its completion callback.
		aiJobRunning = true;
		classifyCalls++;
		recorder.classifyStartMs = System.currentTimeMillis();

		// Fast mode classifies and solves in a single call.
		if (config.fastMode) {
			startFused(recorder, provider, blockPlainText, null, 0);
			return;
		}

		StatusHud.thinking("Asking AI to classify the chat block…");
		debug("Stage B AI call #" + classifyCalls + " — " + (totalMessages - flaggedLines) + "/" + totalMessages + " lines filtered locally so far");

		recorder.prompt = blockPlainText;
		List<AiMessage> messages = List.of(
				AiMessage.system(Prompts.classifierSystem()),
				AiMessage.user(serverContextBlock() + "SERVER: " + AnswerTyper.serverTag(client) + "\nCANDIDATE CHAT BLOCK (oldest first, each line tagged with its source):\n<<<BLOCK\n" + blockPlainText + "\nBLOCK"));

		withRetry(provider, messages, tokenCap(CLASSIFY_MAX_TOKENS), 0.0)
				.thenApply(content -> {
					recorder.classifyEndMs = System.currentTimeMillis();
					recorder.response = abbreviate(content);
					try {
						return ClassificationResult.parse(content);
					} catch (Exception e) {
						// Parse errors are wrapped so whenComplete receives them as an error.
						// rootMessage later unwraps them to the innermost cause.
						throw new CompletionException(e);
					}
				})
				.whenComplete((result, error) -> client.execute(() -> {
					aiJobRunning = false;
					if (error != null) {
						fail(recorder, "Stage B failed", rootMessage(error));
						return;
					}
					cache.put(blockCacheKey, new CachedClassification(result, System.currentTimeMillis()));
					// The cache is bounded by dropping everything once it passes 256 entries.
					if (cache.size() > 256) cache.clear();
					debug("Stage B JSON: " + abbreviate(String.valueOf(result)));

					if (!(result.isChatGame() && result.confidence() >= config.minConfidence)) {
						debug("Rejected by AI (confidence " + result.confidence() + " < " + config.minConfidence + ")");
						StatusHud.done("Checked — not a chat game");
						recorder.finish("NOT_GAME");
						return;
					}
					startSolve(recorder, blockPlainText, result.gameType());
				}));
	}

	/**
	 * Fast mode: one AI call classifies and solves. A rejected answer is retried
	 * with a note explaining the rejection, up to the configured number of retries.
	 */
	private void startFused(RunRecorder recorder, AiProvider provider, String blockPlainText,
			String rejectionNote, int retry) {
		StatusHud.thinking(rejectionNote != null ? "Solving again with stricter rules…" : "Classifying + solving…");
		debug("AI call #" + classifyCalls + (rejectionNote != null ? " (fast retry)" : " (fast mode)"));
		recorder.prompt = blockPlainText;
		List<AiMessage> messages = List.of(
				AiMessage.system(rejectionNote == null ? Prompts.fusedSystem() : Prompts.fusedSystem() + rejectionNote),
				AiMessage.user(serverContextBlock() + "SERVER: " + AnswerTyper.serverTag(client)
						+ "\nCANDIDATE CHAT BLOCK (oldest first, each line tagged with its source):\n<<<BLOCK\n"
						+ blockPlainText + "\nBLOCK"));
		withRetry(provider, messages, tokenCap(CLASSIFY_MAX_TOKENS), 0.0)
				.thenApply(content -> {
					recorder.classifyEndMs = System.currentTimeMillis();
					recorder.response = abbreviate(content);
					try { return ClassificationResult.parse(content); } catch (Exception e) { throw new CompletionException(e); }
				})
				.whenComplete((result, error) -> client.execute(() -> {
					aiJobRunning = false;
					if (error != null) { fail(recorder, "AI failed", rootMessage(error)); return; }
					// Fast-mode results share the cache with Stage B, so a later identical block
					// skips classification.
					cache.put(cacheKey(blockPlainText), new CachedClassification(result, System.currentTimeMillis()));
					if (cache.size() > 256) cache.clear();
					debug("Fused JSON: " + abbreviate(String.valueOf(result)));
					if (!result.isChatGame() || result.confidence() < config.minConfidence) {
						debug("Rejected by AI (confidence " + result.confidence() + " < " + config.minConfidence + ")");
						StatusHud.done("Checked — not a chat game");
						recorder.finish("NOT_GAME");
						return;
					}
					recorder.gameType = result.gameType() == null ? "" : result.gameType();
					String scrambled = scrambleOrExtract(result.scrambled(), blockPlainText);
					String answer = reverseOverride(validateAnswer(result.answer()), blockPlainText);
					String rejection = answer == null ? null : answerMismatch(answer, scrambled);
					if (rejection == null && answer != null) rejection = gapMismatch(answer, blockPlainText);
					if (rejection != null) answer = null;
					// This runs after a rejection has cleared the answer, so a dictionary match
					// can still supply one. It yields null only when no match fits either.
					answer = dictionaryCorrection(answer, scrambled);
					// A negative retry setting counts as 0. With answerRetries = 2 there are at
					// most three fused calls.
					if (answer == null && retry < Math.max(0, config.answerRetries)) {
						debug("Answer rejected (" + (rejection == null ? "validation" : rejection) + "); retry "
								+ (retry + 1) + " of " + config.answerRetries + " with stricter instructions");
						// The completion callback above already cleared the busy flag, so it is
						// raised again before the retry call. Otherwise a queued burst could start
						// alongside the retry.
						aiJobRunning = true;
						String note = "\n\nIMPORTANT: your previous answer was REJECTED — "
								+ (rejection == null ? "it was a placeholder/refusal/too long." : rejection + ".")
								+ " Count the letters of the scrambled text, then output the corrected JSON."
								+ dictionaryHint(scrambled) + Prompts.fusedStrictSuffix();
						startFused(recorder, provider, blockPlainText, note, retry + 1);
						return;
					}
					if (answer == null) {
						fail(recorder, "No usable answer", rejection != null ? rejection
								: "the AI's reply failed validation after " + retry + " retries");
						return;
					}
					deliverAnswer(recorder, answer, false);
				}));
	}

	// ------------------------------------------------------------------
	// Built-in answers: custom, learned and local solvers, no AI

	/**
	 * Tries custom answers, learned answers, local math, local word games and
	 * mob drops, in that order. Returns true if an answer was delivered.
	 */
	private boolean builtInAnswer(RunRecorder recorder, String burstText, String quickType) {
		String source = null, answer = LocalSolver.custom(config.customAnswers, burstText);
		if (answer != null) source = "custom answer";
		if (answer == null && config.learnAnswers) {
			answer = AnswerMemory.lookup(LocalSolver.roundKey(burstText, quickType));
			if (answer != null) source = "learned answer";
		}
		if (answer == null && config.localMath) {
			answer = LocalSolver.math(burstText);
			if (answer != null) { source = "built-in math"; recorder.gameType = "math"; }
		}
		if (answer == null && config.localWordGames && quickType != null) {
			if (quickType.equals("reverse")) {
				answer = QuickDetect.localReverse(burstText);
				if (answer == null) answer = LocalSolver.reverse(burstText);
			} else if (quickType.contains("unscramble")) {
				// Player names first, then the local unscramblers.
				answer = LocalSolver.unscrambleNames(burstText);
				if (answer == null) answer = QuickDetect.localUnscramble(burstText);
				if (answer == null) answer = LocalSolver.unscramble(burstText);
			} else if (quickType.equals("fill gaps")) answer = LocalSolver.fillGaps(burstText);
			if (answer != null) { source = "built-in " + quickType; recorder.gameType = quickType; }
		}
		if (answer == null && config.localWordGames) {
			answer = LocalSolver.mobDrop(burstText);
			if (answer != null) { source = "built-in mob drops"; recorder.gameType = "trivia"; }
		}
		answer = validateAnswer(answer);
		if (answer == null) return false;
		debug("Answered with " + source + ": \"" + answer + "\" — no AI needed");
		StatusHud.event("Solved without AI (" + source + "): " + answer);
		deliverAnswer(recorder, answer, true);
		return true;
	}

	/** Queue a ready answer for typing, unless the round has already ended. */
	private void deliverAnswer(RunRecorder recorder, String answer, boolean builtIn) {
		// Any game-over line seen at or after the first flag drops the answer. For example, a
		// round flagged at 10000 ms that is followed by a result line at 10400 ms is never typed.
		// The field starts at 0, so nothing is stale before the first announcement.
		if (roundOverAtMs >= recorder.flaggedAtMs) {
			debug("Round ended before the answer was ready — not sending \"" + answer + "\"");
			StatusHud.done("Round already over — answer dropped");
			recorder.finish("STALE");
			return;
		}
		// currentScramble is null for rounds that are not unscramble rounds.
		answer = McNames.matchCase(currentScramble, answer);
		String round = currentRoundKey;
		long nowMs = System.currentTimeMillis();
		// Old entries are purged here, on each delivery, before the new round is stored.
		answeredRounds.values().removeIf(t -> nowMs - t > ANSWERED_MEMORY_MS);
		if (round != null) answeredRounds.put(round, nowMs);

		StatusHud.typing("Answering: \"" + answer + "\"");
		StatusHud.event("Answer queued: " + answer);
		recorder.answer = answer;
		recorder.queueAtMs = System.currentTimeMillis();
		typer.queue(answer, AnswerTyper.serverTag(client), config, recorder.queueAtMs,
				builtIn && config.instantLocalAnswers,
				(outcome, queueMs) -> client.execute(() -> {
					recorder.sentAtMs = System.currentTimeMillis();
					recorder.finish(outcome);
				}));
		// This counts answers queued for typing, not answers confirmed as sent.
		answersSent++;
	}

	/** Asks the solver again with stricter instructions; completes with null once the retries are used up. */
	private CompletableFuture<String> solveRetry(AiProvider provider, String userMessage, String scrambled, String reject, int done) {
		// done counts retries already made. A null result means they are used up, and the caller
		// turns it into a failure.
		if (done >= Math.max(0, config.answerRetries)) return CompletableFuture.completedFuture(null);
		debug("Stage C answer rejected (" + (reject == null ? "validation" : reject)
				+ "); retry " + (done + 1) + " of " + config.answerRetries + " with stricter instructions");
		List<AiMessage> retry = List.of(AiMessage.system(Prompts.solverSystem()),
				AiMessage.user(userMessage + "\n\nIMPORTANT: your previous answer was REJECTED — "
						+ (reject == null ? "placeholder/refusal/too long." : reject + ".")
						+ " Count the letters AND the words of the scrambled text (same number of words,"
						+ " space-separated), then reply with ONLY the JSON described above (\"answer\" = the"
						+ " complete corrected answer, at most " + config.maxAnswerLength + " characters, no"
						+ " quotes, no explanation)." + dictionaryHint(scrambled)));
		return withRetry(provider, retry, solveTokenCap(), 0.0).thenCompose(c2 -> {
			ClassificationResult p2 = parseSolveReply(c2);
			String a2 = validateAnswer(p2.answer());
			String why = a2 == null ? null : answerMismatch(a2,
					scrambled != null && !scrambled.isBlank() ? scrambled : p2.scrambled());
			if (why == null && a2 != null) why = gapMismatch(a2, userMessage);
			if (a2 != null && why == null) return CompletableFuture.completedFuture(a2);
			return solveRetry(provider, userMessage, scrambled, why, done + 1);
		});
	}

	private void fail(RunRecorder recorder, String hudPrefix, String detail) {
		recorder.error = detail;
		recorder.finish("ERROR");
		if (AiAlert.isRateLimit(detail)) {
			String model = config.model == null ? "" : config.model.strip();
			AiAlert.rateLimited(model);
			StatusHud.error("AI rate limit reached for " + model
					+ ". Your AI plan only allows so much use per minute. "
					+ "Wait a minute, or press U > AI provider > Next model "
					+ "to switch to another model.");
			// The toast is shown at most once every two minutes.
			long now = System.currentTimeMillis();
			// The toast is throttled to once every 120000 ms, while the HUD message is updated on
			// every rate-limit failure.
			if (now - rateLimitPopupAt > 120000L) {
				rateLimitPopupAt = now;
				Platform.showToast(client, "AI rate limit reached",
						"Wait a minute, or press U > AI provider > Next model.");
			}
		} else if (detail != null && detail.contains("token cap")) {
			StatusHud.error("The AI ran out of room before answering (" + config.model
					+ " thinks a lot). Press U > AI provider > Next model, or raise "
					+ "Max solve tokens in Answers & typing.");
		} else {
			StatusHud.error(hudPrefix + ": " + detail);
		}
	}

	/** Reasoning models get at least 2000 tokens, others the given base. */
	private int tokenCap(int base) {
		String model = config.model == null ? "" : config.model.toLowerCase(Locale.ROOT);
		// Examples: "o3-mini" and "openai/o1" count as reasoning, "gpt-4o" does not, since \b
		// needs a non-word character before the o.
		boolean reasoning = model.contains("gpt-oss") || model.matches(".*\\bo[134](?:-.*|$)")
				|| model.contains("-r1") || model.contains("qwq") || model.contains("reason")
				|| model.contains("think") || model.contains("gpt-5");
		// With base 1000, a reasoning model gets 2000; with base 2000 or more, the base is kept.
		return reasoning ? Math.max(base, 2000) : base;
	}

	/** Stage C: asks the AI for the answer, validates it and retries if needed. */
	private void startSolve(RunRecorder recorder, String blockPlainText, String gameType) {
		AiProvider provider;
		try {
			provider = AiProviders.create(config);
		} catch (Exception e) {
			fail(recorder, "AI unavailable", e.getMessage());
			return;
		}

		solveCalls++;
		aiJobRunning = true;
		StatusHud.thinking("Solving the game…");
		debug("Stage C solve call (game_type=" + gameType + ")");

		recorder.gameType = gameType == null ? "" : gameType;
		recorder.prompt = blockPlainText;
		String userMessage = serverContextBlock() + blockPlainText
				+ (gameType == null || gameType.isBlank() ? "" : "\n\n(detected game type: " + gameType + ")");
		List<AiMessage> messages = List.of(
				AiMessage.system(Prompts.solverSystem()),
				AiMessage.user(userMessage));

		recorder.solveStartMs = System.currentTimeMillis();
		withRetry(provider, messages, solveTokenCap(), 0.0)
				.thenCompose(content -> {
					recorder.solveEndMs = System.currentTimeMillis();
					recorder.response = abbreviate(content);
					ClassificationResult parsed = parseSolveReply(content);
					String scrambled = scrambleOrExtract(parsed.scrambled(), blockPlainText);
					String answer = reverseOverride(validateAnswer(parsed.answer()), blockPlainText);
					String rejection = answer == null ? null : answerMismatch(answer, scrambled);
					if (rejection == null && answer != null) rejection = gapMismatch(answer, blockPlainText);
					if (rejection != null) answer = null;
					answer = dictionaryCorrection(answer, scrambled);
					if (answer != null) return CompletableFuture.completedFuture(answer);
					return solveRetry(provider, userMessage, scrambled, rejection, 0);
				})
				.thenAccept(answer -> client.execute(() -> {
					aiJobRunning = false;
					if (answer == null) {
						fail(recorder, "Stage C: no valid answer",
								"answer rejected after " + Math.max(0, config.answerRetries) + " retries");
						return;
					}
					deliverAnswer(recorder, answer, false);
				}))
				.exceptionally(error -> {
					client.execute(() -> {
						aiJobRunning = false;
						fail(recorder, "Stage C failed", rootMessage(error));
					});
					return null;
				});
	}

	/** Parses the solver's JSON; a reply that is not JSON is taken as the answer itself. */
	private static ClassificationResult parseSolveReply(String content) {
		try {
			return ClassificationResult.parse(content);
		} catch (Exception ignored) {
			// A reply that is not JSON becomes a full-confidence chat game whose answer is the
			// whole reply. validateAnswer still applies its length and content checks to it.
			return new ClassificationResult(true, 1.0, null, content, null, "");
		}
	}

	/** Why the answer does not fit the scramble (word count, then letters), or null if it fits. */
	private static String answerMismatch(String answer, String scrambled) {
		String shape = wordCountMismatch(answer, scrambled);
		if (shape != null) return shape;
		return letterMismatch(answer, scrambled);
	}

	/** Rejects an answer whose word count differs from the scramble's. */
	private static String wordCountMismatch(String answer, String scrambled) {
		if (scrambled == null || scrambled.isBlank()) return null;
		// Example: "tca god" is 2 words, so "cat" would be rejected as 1 word.
		int scrambleWords = scrambled.strip().split("\\s+").length;
		int answerWords = answer.strip().split("\\s+").length;
		if (scrambleWords == answerWords) return null;
		return "the scrambled text is " + scrambleWords + " word" + (scrambleWords == 1 ? "" : "s")
				+ " so the answer must also be exactly " + scrambleWords + " word"
				+ (scrambleWords == 1 ? "" : "s") + " separated by spaces";
	}

	/**
	 * Safety check: returns why the burst is not a plain server chat game
	 * (player message, private message, mention of an online player, empty), or null.
	 */
	private String unsafeRound(List<ChatLine> burst) {
		int lines = 0;
		for (ChatLine line : burst) {
			String t = line.plain == null ? "" : line.plain.strip();
			if (t.isEmpty()) continue;
			// A line passes only if it came from the server and does not look like a player
			// speaking. The name check ignores names shorter than 3 and names that are known
			// Minecraft words, so a common word used as a player name does not block a round.
			if (!line.fromPlayer() && !OnlinePlayers.spokenByPlayer(t)) {
				if (SafeText.isPrivateMessage(t)) return "private message";
				String name = OnlinePlayers.nameIn(t);
				// Only the first online-player name found in the line is checked.
				if (name != null && name.length() >= 3 && !McWords.isKnown(name)) return "mentions player " + name;
				lines++;
				continue;
			}
			return "player message";
		}
		// A burst made only of blank lines counts as empty.
		return lines < 1 ? "empty" : null;
	}

	/** For fill-gaps rounds, rejects an answer that does not fit the gap pattern. */
	private static String gapMismatch(String answer, String blockText) {
		// Only rounds quick-detected as fill gaps are checked, and only when the payload really is
		// a gap pattern.
		if (QuickDetect.detect(blockText) == null || !"fill gaps".equals(QuickDetect.detect(blockText))) return null;
		String pattern = LocalSolver.payload(blockText);
		if (McNames.isGapPattern(pattern) && !McNames.fitsGaps(pattern, answer))
			return "\"" + answer + "\" does not fit the gaps pattern \"" + pattern + "\" "
					+ "— each _ is one missing letter, same number of words, same word lengths, shown letters stay in place";
		return null;
	}

	/** For reverse rounds the locally reversed text replaces the AI's answer. */
	private String reverseOverride(String answer, String blockText) {
		// When the block is recognized as a reverse round, the local result always wins, even over
		// a matching AI answer.
		String reversed = QuickDetect.localReverse(blockText);
		if (reversed == null) return answer;
		if (answer == null || !answer.equalsIgnoreCase(reversed))
			debug("Reverse correction: \"" + reversed + "\" (AI said: "
					+ (answer == null ? "nothing usable" : "\"" + answer + "\"") + ")");
		return reversed;
	}

	/** Lists known Minecraft words with exactly the scramble's letters, for the retry prompt. */
	private static String dictionaryHint(String scrambled) {
		if (scrambled == null || scrambled.isBlank()) return "";
		List<String> dictMatches = McWords.matches(scrambled);
		if (dictMatches.isEmpty()) return "";
		return "\n\nHINT: known Minecraft words that use EXACTLY these letters: "
				+ String.join(", ", dictMatches) + ".";
	}

	/**
	 * If known Minecraft words fit the scramble, the AI's answer is kept only when
	 * it fits and is a known word; otherwise a dictionary match is used.
	 */
	private String dictionaryCorrection(String answer, String scrambled) {
		if (scrambled == null || scrambled.isBlank()) return answer;
		List<String> dictMatches = new ArrayList<>();
		for (String m : McWords.matches(scrambled))
			if (answerMismatch(m, scrambled) == null) dictMatches.add(m);
		if (dictMatches.isEmpty()) return answer;
		boolean aiUsable = answer != null
				&& answerMismatch(answer, scrambled) == null
				&& McWords.isKnown(answer);
		if (aiUsable) return answer;
		String low = answer == null ? "" : answer.toLowerCase(Locale.ROOT);
		// An AI answer equal to a dictionary match ignoring case keeps its own casing. Otherwise
		// the first match is used.
		String chosen = dictMatches.contains(low) ? answer : dictMatches.get(0);
		debug("Dictionary correction: \"" + scrambled + "\" = \"" + chosen
				+ "\" (AI said: " + (answer == null ? "nothing usable" : "\"" + answer + "\"") + ")");
		return chosen;
	}

	/** Compares letter counts of answer and scramble; returns the missing and extra letters, or null if they match. */
	private static String letterMismatch(String answer, String scrambled) {
		if (scrambled == null || scrambled.isBlank()) return null;
		// Only a–z are counted, so spaces, digits and accented letters never cause a mismatch.
		// Example: scramble "tca" with answer "cart" gives "letters not in the scramble: rx1".
		int[] counts = new int[26];
		String s = scrambled.toLowerCase(Locale.ROOT);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 'a' && c <= 'z') counts[c - 'a']++;
		}
		String a = answer.toLowerCase(Locale.ROOT);
		for (int i = 0; i < a.length(); i++) {
			char c = a.charAt(i);
			if (c >= 'a' && c <= 'z') counts[c - 'a']--;
		}
		StringBuilder missing = new StringBuilder();
		StringBuilder extra = new StringBuilder();
		for (int i = 0; i < 26; i++) {
			if (counts[i] > 0) missing.append((char) ('a' + i)).append('x').append(counts[i]).append(' ');
			else if (counts[i] < 0) extra.append((char) ('a' + i)).append('x').append(-counts[i]).append(' ');
		}
		if (missing.length() == 0 && extra.length() == 0) return null;
		String detail = missing.length() > 0 ? "letters missing from the answer: " + missing.toString().strip() : "";
		if (extra.length() > 0)
			detail = (detail.isEmpty() ? "letters not in the scramble" : detail + "; letters not in the scramble")
					+ ": " + extra.toString().strip();
		return detail;
	}

	/** The scramble echoed by the AI, or else the one extracted from the block. */
	private static String scrambleOrExtract(String echoed, String blockText) {
		if (echoed != null && !echoed.isBlank()) return echoed;
		return QuickDetect.extractScramble(blockText);
	}

	/**
	 * Cleans an answer and rejects refusals, placeholders, overlong answers,
	 * anything that looks like a command and answers containing a player name.
	 */
	private String validateAnswer(String content) {
		if (content == null) return null;
		String answer = stripWrappingQuotes(content.strip());
		if (answer.isEmpty()) return null;

		String low = answer.toLowerCase(Locale.ROOT);
		// These are plain substring checks, so any answer containing "sorry" is rejected.
		for (String refusal : new String[] {"i cannot", "i can't", "cannot help", "sorry"}) {
			if (low.contains(refusal)) return null;
		}
		// Placeholders instead of a real answer.
		if (low.contains("...") || low.contains("\u2026") || low.contains("[word]")
				|| low.contains("something") || low.contains("unfinished")) return null;

		if (answer.length() > config.maxAnswerLength) return null;
		// Leading '/', '.' or '!' is refused outright. The pattern also catches a slash command
		// after whitespace, a quote, '(' or ':'.
		if (answer.startsWith("/") || answer.startsWith(".") || answer.startsWith("!")
				|| COMMAND.matcher(answer).find()) {
			debug("Blocked answer that looks like a command: \"" + answer + "\"");
			return null;
		}
		String player = OnlinePlayers.nameIn(answer);
		if (player != null) {
			debug("Blocked answer containing a player name (" + player + "): \"" + answer + "\"");
			return null;
		}
		if (config.forceLowercaseAnswers) {
			answer = answer.toLowerCase(Locale.ROOT);
		}
		return answer;
	}

	/** Removes matching quotes around the whole answer, repeatedly. */
	private static String stripWrappingQuotes(String s) {
		String out = s;
		boolean changed = true;
		// Example: "\"'word'\"" becomes word. Curly quotes are removed only as an opening–closing
		// pair in that order.
		while (changed && out.length() >= 2) {
			char first = out.charAt(0), last = out.charAt(out.length() - 1);
			if ((first == '"' && last == '"') || (first == '\'' && last == '\'')
					|| (first == '\u201C' && last == '\u201D')) {
				out = out.substring(1, out.length() - 1).strip();
			} else {
				changed = false;
			}
		}
		return out;
	}

	// ------------------------------------------------------------------

	/** Sends an AI request, retrying failed requests after a backoff up to the configured number of times. */
	private CompletableFuture<String> withRetry(AiProvider provider, List<AiMessage> messages, int maxTokens, double temperature) {
		return attempt(provider, messages, maxTokens, temperature, 0);
	}

	private CompletableFuture<String> attempt(AiProvider provider, List<AiMessage> messages, int maxTokens, double temperature, int done) {
		// The hourly limiter is consulted for every attempt, network retries included. Each retry
		// therefore uses one call of the budget.
		if (!AiCallLimiter.tryAcquire(config.maxAiCallsPerHour)) {
			return limitReached();
		}
		return provider.complete(messages, maxTokens, temperature).handle((ok, error) -> {
			if (error == null) return CompletableFuture.completedFuture(ok);
			// A negative setting means no retries; otherwise there are networkRetries + 1 attempts
			// in total. The wait is the same fixed backoff each time.
			if (done >= Math.max(0, config.networkRetries)) return CompletableFuture.<String>failedFuture(error);

			AiChatGameSolverClient.LOGGER.warn("AI request failed; retry {} of {}", done + 1, config.networkRetries);
			// The delayed executor schedules the next attempt without blocking a thread.
			return CompletableFuture.runAsync(() -> {}, CompletableFuture.delayedExecutor(Math.max(0, config.retryBackoffMs), TimeUnit.MILLISECONDS))
					.thenCompose(v -> attempt(provider, messages, maxTokens, temperature, done + 1));
		}).thenCompose(f -> f);
	}

	private CompletableFuture<String> limitReached() {
		return CompletableFuture.failedFuture(new IllegalStateException(
				"Hourly AI request limit reached (" + config.maxAiCallsPerHour + "). "
						+ "Raise it in Answers & typing, or set it to No limit."));
	}

	/** The burst plus up to contextLines lines of history before and after it. */
	private List<ChatLine> withContext(List<ChatLine> burst) {
		if (burst.isEmpty() || history.isEmpty()) return burst;
		int ctx = Math.max(0, config.contextLines);

		int first = indexOfByIdentity(burst.get(0));
		int last = indexOfByIdentity(burst.get(burst.size() - 1));
		// If the burst's first line has already dropped out of the capped history, the burst is
		// used without context.
		if (first < 0) return burst;

		int from = Math.max(0, first - ctx);
		int to = Math.min(history.size() - 1, last + ctx);

		List<ChatLine> out = new ArrayList<>(to - from + 1);
		for (int i = from; i <= to; i++) out.add(history.get(i));
		return out;
	}

	/** The per-server context text followed by a blank line, or empty if there is none. */
	private String serverContextBlock() {
		String context = config.serverContextText(AnswerTyper.serverTag(client));
		return context.isEmpty() ? "" : context + "\n\n";
	}

	private int indexOfByIdentity(ChatLine line) {
		return indexOfByIdentity(history, line);
	}

	private static int indexOfByIdentity(List<ChatLine> list, ChatLine line) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == line) return i;
		}
		return -1;
	}

	/** True if any block line from the burst's first line onwards is a game-over announcement. */
	private static boolean trailingBlockIsGameOver(List<ChatLine> block, List<ChatLine> burst) {
		int start = indexOfByIdentity(block, burst.get(0));
		if (start < 0) return false;
		for (int i = start; i < block.size(); i++) {
			if (QuickDetect.isGameOver(block.get(i).plain)) return true;
		}
		return false;
	}

	/** SHA-256 of the normalized block text, or its hash code if hashing fails. */
	private static String cacheKey(String blockText) {
		// Case and runs of whitespace are ignored, so blocks differing only in those share one
		// cache entry. Origin tags are part of the text.
		String normalized = blockText.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").strip();
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(digest.digest(normalized.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			// The fallback hash is much shorter, so unrelated blocks may collide.
			return String.valueOf(normalized.hashCode());
		}
	}

	// ------------------------------------------------------------------

	/** Logs a debug message and shows it in chat, if debug logging is enabled. */
	public void debug(String message) {
		if (!config.debugLogging) return;
		AiChatGameSolverClient.LOGGER.info("[ACGS] {}", message);
		Platform.showClientMessage(client, Component.literal("[ACGS] " + message).withStyle(ChatFormatting.GRAY));
	}

	private static String abbreviate(String s) {
		// Longer text is cut to its first 80 characters plus an ellipsis.
		return s.length() <= 80 ? s : s.substring(0, 80) + "\u2026";
	}

	private static String rootMessage(Throwable error) {
		Throwable t = error;
		while (t.getCause() != null && t.getCause() != t) t = t.getCause();
		// Errors without a message are reported by their simple class name.
		return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
	}
}
