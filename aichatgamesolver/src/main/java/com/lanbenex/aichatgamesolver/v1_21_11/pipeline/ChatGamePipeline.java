package com.lanbenex.aichatgamesolver.v1_21_11.pipeline;

import com.lanbenex.aichatgamesolver.v1_21_11.AiChatGameSolverClient;
import com.lanbenex.aichatgamesolver.v1_21_11.ai.AiCallLimiter;
import com.lanbenex.aichatgamesolver.v1_21_11.ai.AiMessage;
import com.lanbenex.aichatgamesolver.v1_21_11.ai.AiProvider;
import com.lanbenex.aichatgamesolver.v1_21_11.ai.AiProviders;
import com.lanbenex.aichatgamesolver.v1_21_11.ai.ClassificationResult;
import com.lanbenex.aichatgamesolver.v1_21_11.chat.ChatLine;
import com.lanbenex.aichatgamesolver.v1_21_11.chat.OnlinePlayers;
import com.lanbenex.aichatgamesolver.v1_21_11.chat.SafeText;
import com.lanbenex.aichatgamesolver.v1_21_11.compat.Platform;
import com.lanbenex.aichatgamesolver.v1_21_11.config.ModConfig;
import com.lanbenex.aichatgamesolver.v1_21_11.hud.AiAlert;
import com.lanbenex.aichatgamesolver.v1_21_11.hud.StatusHud;
import com.lanbenex.aichatgamesolver.v1_21_11.solve.AnswerTyper;
import com.lanbenex.aichatgamesolver.v1_21_11.stats.RunRecorder;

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

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * The conductor. Wires Stage A → debounce → Stage B
 * (AI classify) → Stage C (AI solve) → AnswerTyper, and owns the
 * single-flight rule: at most one classification job runs at a time;
 * a burst arriving meanwhile is queued and then released.
 * Lines the player typed are never classified.
 */
public final class ChatGamePipeline {

	/** How long after a round a revealed answer may still be learned. */
	private static final long LEARN_WINDOW_MS = 180_000L;
	/** Output-token budget for the classify and fused calls. */
	private static final int CLASSIFY_MAX_TOKENS = 1000;
	/** Default output-token budget for a solve call when the config sets
	 * none. A safety ceiling only: its job is to stop runaway text, not to
	 * trim the reply. */
	private static final int SOLVE_MAX_TOKENS = 600;

	private final class_310 client;
	private final ModConfig config;

	/** Solve-call token cap: the configured value (or the default when unset),
	 * never below 256, widened further for reasoning models. */
	private int solveTokenCap() {
		// Worked values: unset (0) gives 600, 100 is raised to 256, and 800 stays 800. For a
		// reasoning model, tokenCap then lifts any of these to 2000.
		return tokenCap(Math.max(256, this.config.solveMaxTokens > 0 ? this.config.solveMaxTokens : SOLVE_MAX_TOKENS));
	}

	/** Recent chat (oldest first) — maintained for the context window
	 * included in classify/solve prompts. */
	private final List<ChatLine> history = new ArrayList<>();
	private final StageAFilter stageA;
	private final DebounceGrouper grouper;
	private final AnswerTyper typer;

	private final Map<String, CachedClassification> cache = new ConcurrentHashMap<>();

	/**
	 * Set for classify, fused and solve jobs, so only one runs at a time.
	 */
	private boolean aiJobRunning;
	/** Block waiting for the AI slot (single-flight); null = none. */
	private Burst queuedBurst;

	/**
	 * A queued burst keeps its original flaggedAtMs, so the round gate in deliverAnswer still
	 * measures from when the burst was first flagged.
	 */
	private record Burst(List<ChatLine> lines, long flaggedAtMs) {
	}

	/** The round Stage A flagged (game name + when). When the server then
	 * reveals the word ("The word was: …"), we associate that word with
	 * this round so the same round can be solved locally next time. */
	private record PendingRound(String key, long atMs) {
	}

	private PendingRound lastRound;
	/** When the last game-over line from the server arrived. */
	private long roundOverAtMs;
	/** Rounds we already answered. A spammy game can repost the same
	 * round for several minutes; answering it again every repost
	 * would be rejected/duplicate anyway, so skip it here and only retry
	 * after a while in case it was genuinely dropped. Round → when last
	 * answered. */
	private final Map<String, Long> answeredRounds = new HashMap<>();

	private static final long ANSWERED_MEMORY_MS = 120_000; // 2 min

	/** A slash command (at the start or after a space, quote, parenthesis
	 * or colon, so "3/5" is not one) — never answer such a round, and
	 * never send such an answer. */
	private static final Pattern COMMAND =
			Pattern.compile("(?:^|[\\s\"'(:])/[a-zA-Z]");

	/** Online-number game solver (no AI). */
	private final NumberGuesser guesser;

	/** The raw scramble of the unscramble round being solved, kept so the
	 * answer's letter case can be matched to it for Minecraft names
	 * (null for other rounds). */
	private String currentScramble;
	/** The round key being answered (for the answered-round memory). */
	private String currentRoundKey;

	// Run statistics — cheap counters the pipeline already touches. Plain
	// longs are enough: read/written only on the client thread.
	public long totalMessages;
	public long flaggedLines;
	public long classifyCalls;
	public long solveCalls;
	public long answersSent;

	/** When the last "rate limit reached" toast was shown — the toast is
	 * shown at most once every 2 minutes. */
	private long rateLimitPopupAt;

	private record CachedClassification(ClassificationResult result, long storedAtMs) {
	}

	public ChatGamePipeline(class_310 client, ModConfig config) {
		this.client = client;
		this.config = config;
		this.stageA = new StageAFilter();
		this.grouper = new DebounceGrouper();
		this.typer = new AnswerTyper(this::debug);
		this.guesser = new NumberGuesser(client, config, this::debug);
	}

	// ---- chat input ----

	public void onChatLine(ChatLine line) {
		totalMessages++;
		// Context buffer always records the chat so the AI can use it.
		history.add(line);
		// At least 5 lines are always kept, whatever chatBufferLines says. Removing index 0 drops
		// the oldest line.
		int cap = Math.max(5, this.config.chatBufferLines);
		while (history.size() > cap) {
			history.remove(0);
		}

		if (!this.config.masterEnabled) {
			return;
		}
		if (!this.config.isServerAllowed(AnswerTyper.serverTag(this.client))) {
			return;
		}

		// Remember when a round ended, so an answer still being prepared
		// for it is dropped.
		if (!line.fromPlayer() && QuickDetect.isGameOver(line.plain)) {
			// Stamped before the guesser and the cancel check below, so one line can both end the
			// round and cancel a queued answer.
			this.roundOverAtMs = System.currentTimeMillis();
		}

		// The number game can start anywhere on an allowed server, whether
		// or not the AI trigger matches. (Wrapped so a bug here can never
		// break trivia/AI.)
		try {
			this.guesser.onLine(line);
		} catch (RuntimeException e) {
			this.guesser.stop("error");
			debug("Number game error: " + e);
		}

		// A result announcement that arrives while our answer is still
		// queued means the round is decided — don't send it.
		if (this.typer.hasQueuedAnswer() && !line.fromPlayer()
				&& QuickDetect.isGameOver(line.plain)) {
			this.typer.cancelQueued("a result announcement arrived while the answer was queued");
		}

		// Learning: when the server reveals the word after a round ends,
		// remember it for that game so it can be solved locally next time.
		// Only a plausible word right after the round (not chat minutes later).
		if (this.config.learnAnswers && this.lastRound != null && this.lastRound.key() != null && !line.fromPlayer()) {
			// Only reveals within the window — and for unscramble rounds the
			// revealed word must be an anagram of the scramble, which rejects
			// winner announcements ("Bob earned a point!").
			String revealed = LocalSolver.revealedAnswer(line.plain);
			if (revealed != null) {
				// Any reveal line clears lastRound below, whether or not it was learned, so only
				// the first reveal after a round is considered. For a key starting "u:", the rest
				// of the key must equal the revealed word's sorted letters.
				if (System.currentTimeMillis() - this.lastRound.atMs() < LEARN_WINDOW_MS
						&& (!this.lastRound.key().startsWith("u:")
								|| LocalSolver.sortedLetters(revealed)
										.equals(this.lastRound.key().substring(2)))) {
					AnswerMemory.remember(this.lastRound.key(), revealed);
					debug("Learned answer \"" + revealed + "\" (" + AnswerMemory.size() + " saved)");
				}
				this.lastRound = null;
			}
		}

		// Never classify lines the player typed themselves.
		if (line.fromPlayer()) {
			debug("Ignored player-typed line — \"" + abbreviate(line.plain) + "\"");
			return;
		}

		// The number of non-player lines already pending lets Stage A judge this line as part of a
		// burst.
		StageAResult result = this.stageA.evaluate(line, this.grouper.pendingNonPlayerCount(), this.config);
		if (result.passed()) {
			this.flaggedLines++;
			debug("Stage A PASS " + result.reasons() + " — \"" + abbreviate(line.plain) + "\"");
			StatusHud.detected("Possible chat game — watching for more lines…");
			StatusHud.event("Stage A flagged: " + abbreviate(line.plain));
			// The line passed the cheap local filter, so an AI call is likely.
			// Warm up the provider now, during the debounce wait.
			AiProviders.maybeWarmUp(this.config);
			this.grouper.onFlagged(line, System.currentTimeMillis(), this.config.debounceMs);
		} else {
			debug("Stage A fail (no keyword/structural/source/burst signal) — \"" + abbreviate(line.plain) + "\"");
		}
	}

	// ---- per tick: release due bursts ----

	public void tick() {
		long now = System.currentTimeMillis();
		// Typing always runs so a queued answer still finishes.
		this.typer.tick(this.client, this.config, now);
		// The number game is local and no-AI — run it regardless of
		// masterEnabled. A failure here must never stop the typing.
		try {
			this.guesser.tick(now);
		} catch (RuntimeException e) {
			this.guesser.stop("error");
			debug("Number game error: " + e);
		}
		if (!this.config.masterEnabled) {
			// Master off: don't classify, but clear anything queued.
			this.grouper.clear();
			this.queuedBurst = null;
			return;
		}

		// Single-flight: only release the queued burst when the slot is free.
		if (this.queuedBurst != null && !this.aiJobRunning) {
			// The waiting burst is released before the grouper is polled, so a burst that falls
			// due on the same tick finds the slot taken and is queued. Only one burst can wait: a
			// newer due burst replaces any burst still waiting.
			Burst burst = this.queuedBurst;
			this.queuedBurst = null;
			startClassification(burst.lines(), burst.flaggedAtMs());
		}

		// flaggedAtMs = start of this burst's debounce window, read before
		// the burst is handed over.
		long flagAt = this.grouper.firstPendingAtMs();
		List<ChatLine> burst = this.grouper.pollDue(now);
		if (burst != null) {
			if (this.aiJobRunning) {
				this.queuedBurst = new Burst(burst, flagAt);
			} else {
				startClassification(burst, flagAt);
			}
		}
	}

	// ---- Stage B → C → typing ----

	private void startClassification(List<ChatLine> burst, long flaggedAtMs) {
		// An empty burst returns before a RunRecorder starts, so it leaves no record.
		if (burst.isEmpty()) {
			return;
		}

		long releasedAt = System.currentTimeMillis(); // debounce release / start of queue exit
		// Context is the burst plus a few history lines around it.
		List<ChatLine> block = withContext(burst);
		StringBuilder sb = new StringBuilder();
		for (ChatLine line : block) {
			// Each line carries its origin tag so the model can tell where every line came from.
			sb.append('[').append(line.originTag()).append("] ").append(line.plain).append('\n');
		}
		String blockText = sb.toString().stripTrailing();
		// The key hashes the whole block, context lines included, so the same burst seen beside
		// different chat gets its own cache entry.
		String key = cacheKey(blockText);
		// One record per detected burst; filled in as each stage runs.
		RunRecorder rec = RunRecorder.start(flaggedAtMs, AnswerTyper.serverTag(this.client));
		rec.releasedAtMs = releasedAt;
		rec.block = blockText;

		// Plain text of the burst lines alone (no context).
		StringBuilder burstSb = new StringBuilder();
		for (ChatLine line : burst) {
			burstSb.append(line.plain).append('\n');
		}
		String burstText = burstSb.toString();
		// The round is already over if a "game over!"-style line is anywhere
		// from this round onward — the server can post the result as part of
		// the same block a moment before the next scramble arrives.
		if (QuickDetect.isGameOver(burstText) || trailingBlockIsGameOver(block, burst)) {
			// The round already ended — nothing to answer, and asking the
			// AI would only invite a guess the server will reject.
			debug("Game-over marker in block — round already decided, ignoring");
			StatusHud.done("Round already over — ignored");
			rec.finish("GAME_OVER");
			return;
		}
		// Info/explainer chatter ABOUT chat games is pure information —
		// never a round to answer.
		if (QuickDetect.isInfoAnnouncement(burstText)) {
			debug("Info/explainer announcement about chat games — nothing to answer, ignoring");
			StatusHud.done("Server info notice — ignored");
			rec.finish("INFO_NOTICE");
			return;
		}
		String unsafe = unsafeRound(burst);
		if (unsafe != null) {
			debug("Not a server chat game (" + unsafe + ") — ignored for safety");
			StatusHud.done("Ignored: " + unsafe);
			rec.finish("UNSAFE");
			return;
		}
		if (COMMAND.matcher(burstText).find() || SafeText.hasCommand(burstText)) {
			debug("Round contains a command — ignored for safety");
			StatusHud.done("Command in message — ignored");
			rec.finish("UNSAFE");
			return;
		}

		// Answered-round memory: don't answer the same round twice when a
		// spammy game reposts it for minutes. After the memory window, retry
		// in case the earlier answer was genuinely dropped.
		this.currentRoundKey = LocalSolver.roundKey(burstText, null);
		// This key is built without the game type, unlike the lastRound key below, so the two can
		// differ for the same burst. A null key skips the duplicate check.
		if (this.currentRoundKey != null
				&& this.answeredRounds.containsKey(this.currentRoundKey)
				&& System.currentTimeMillis() - this.answeredRounds.get(this.currentRoundKey) < ANSWERED_MEMORY_MS) {
			debug("Same round already answered — not answering again");
			rec.finish("DUPLICATE");
			return;
		}

		// Online number game (no AI) — hand it to the guesser first.
		if (this.guesser.tryStart(burstText)) {
			rec.gameType = "guess number";
			rec.finish("ANSWERED");
			return;
		}

		// Recognize the round's format locally (reverse, unscramble, fill gaps, …).
		String quickType = QuickDetect.detect(burstText);
		// The scramble of an unscramble round, for matching the answer's
		// letter case later; null for other rounds.
		this.currentScramble = quickType != null && quickType.contains("unscramble")
				? LocalSolver.scramblePayload(burstText) : null;
		// Remember it so a following "the word was…" line can be learned.
		this.lastRound = new PendingRound(LocalSolver.roundKey(burstText, quickType), System.currentTimeMillis());
		// Answers without AI: custom, learned, built-in math and word games.
		if (builtInAnswer(rec, burstText, quickType)) {
			return;
		}
		if (this.config.quickDetect && quickType != null) {
			debug("Quick-detect: recognized \"" + quickType + "\" format — skipping classification");
			StatusHud.event("Chat game recognized locally (" + quickType + ") — solving…");
			startSolve(rec, blockText, quickType); // type-aware solve
			return;
		}

		CachedClassification cached = this.cache.get(key);
		// Entries older than classificationCacheTtlMs are ignored here, but they are only removed
		// by the size purge.
		if (cached != null && System.currentTimeMillis() - cached.storedAtMs() < this.config.classificationCacheTtlMs) {
			debug("Stage B cache hit (confidence " + cached.result().confidence() + ")");
			if (cached.result().isChatGame() && cached.result().confidence() >= this.config.minConfidence) {
				startSolve(rec, blockText, cached.result().gameType());
			} else {
				rec.finish("NOT_GAME");
			}
			return;
		}

		AiProvider provider;
		try {
			provider = AiProviders.create(this.config);
		} catch (Exception e) {
			fail(rec, "AI unavailable", e.getMessage());
			return;
		}

		// Set only after the provider was created, so a failed create never holds the slot. The
		// cache-hit and quick-detect paths above reach startSolve without taking it.
		this.aiJobRunning = true;
		this.classifyCalls++;
		rec.classifyStartMs = System.currentTimeMillis();
		// Fast mode: classify AND solve in ONE call — 1 round-trip instead of 2.
		if (this.config.fastMode) {
			startFused(rec, provider, blockText, null, 0);
			return;
		}
		StatusHud.thinking("Asking AI to classify the chat block…");
		debug("Stage B AI call #" + this.classifyCalls + " — " + (this.totalMessages - this.flaggedLines) + "/" + this.totalMessages + " lines filtered locally so far");
		rec.prompt = blockText;
		List<AiMessage> messages = List.of(
				// Shared system prompt — any model is instructed identically.
				AiMessage.system(Prompts.classifierSystem()),
				AiMessage.user(serverContextBlock() + "SERVER: " + AnswerTyper.serverTag(this.client) + "\n"
						+ "CANDIDATE CHAT BLOCK (oldest first, each line tagged with its source):\n<<<BLOCK\n" + blockText + "\nBLOCK"));
		// Temperature 0.0 asks for the least random output.
		withRetry(provider, messages, tokenCap(CLASSIFY_MAX_TOKENS), 0.0).thenApply(content -> {
			rec.classifyEndMs = System.currentTimeMillis();
			rec.response = abbreviate(content);
			try {
				return ClassificationResult.parse(content);
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		}).whenComplete((result, error) -> this.client.execute(() -> {
			// This callback runs on whatever thread completed the AI call. client.execute moves
			// the work, including clearing aiJobRunning, onto the client thread, the only thread
			// that touches these fields.
			this.aiJobRunning = false;
			if (error != null) {
				fail(rec, "Stage B failed", rootMessage(error));
				return;
			}
			this.cache.put(key, new CachedClassification(result, System.currentTimeMillis()));
			// There is no per-entry eviction. Past 256 entries the cache is emptied at once, which
			// costs at most one fresh classify per block.
			if (this.cache.size() > 256) {
				this.cache.clear();
			}
			debug("Stage B JSON: " + abbreviate(String.valueOf(result)));
			// Written as a negated >= so that a NaN confidence is also rejected. A confidence
			// exactly equal to minConfidence passes.
			if (!result.isChatGame() || !(result.confidence() >= this.config.minConfidence)) {
				debug("Rejected by AI (confidence " + result.confidence() + " < " + this.config.minConfidence + ")");
				StatusHud.done("Checked — not a chat game");
				rec.finish("NOT_GAME");
				return;
			}
			startSolve(rec, blockText, result.gameType());
		}));
	}

	/** One-call Fast mode: classify + solve together, with the same light
	 * answer validation + retry as Stage C. {@code rejectionNote} is passed on
	 * a retry with "your answer was wrong — recount the scramble" feedback;
	 * {@code retry} counts attempts up to ModConfig.answerRetries. */
	private void startFused(RunRecorder rec, AiProvider provider, String blockText, String rejectionNote, int retry) {
		StatusHud.thinking(rejectionNote != null ? "Solving again with stricter rules…" : "Classifying + solving…");
		debug("AI call #" + this.classifyCalls + (rejectionNote != null ? " (fast retry)" : " (fast mode)"));
		rec.prompt = blockText;
		List<AiMessage> messages = List.of(
				AiMessage.system(rejectionNote == null ? Prompts.fusedSystem() : Prompts.fusedSystem() + rejectionNote),
				AiMessage.user(serverContextBlock() + "SERVER: " + AnswerTyper.serverTag(this.client) + "\n"
						+ "CANDIDATE CHAT BLOCK (oldest first, each line tagged with its source):\n<<<BLOCK\n" + blockText + "\nBLOCK"));
		withRetry(provider, messages, tokenCap(CLASSIFY_MAX_TOKENS), 0.0).thenApply(content -> {
			rec.classifyEndMs = System.currentTimeMillis();
			rec.response = abbreviate(content);
			try {
				return ClassificationResult.parse(content);
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		}).whenComplete((result, error) -> this.client.execute(() -> {
			this.aiJobRunning = false;
			if (error != null) {
				fail(rec, "AI failed", rootMessage(error));
				return;
			}
			// Stored under the same key as a Stage B result, so a later non-fast run on this block
			// gets a cache hit.
			this.cache.put(cacheKey(blockText), new CachedClassification(result, System.currentTimeMillis()));
			if (this.cache.size() > 256) {
				this.cache.clear();
			}
			debug("Fused JSON: " + abbreviate(String.valueOf(result)));
			if (!result.isChatGame() || result.confidence() < this.config.minConfidence) {
				debug("Rejected by AI (confidence " + result.confidence() + " < " + this.config.minConfidence + ")");
				StatusHud.done("Checked — not a chat game");
				rec.finish("NOT_GAME");
				return;
			}
			rec.gameType = result.gameType() == null ? "" : result.gameType();
			// Structural gaps rule: runs for EVERY fused reply (game_type may
			// be absent/wrong), so parrot/echo replies are caught and retried.
			String scrambled = scrambleOrExtract(result.scrambled(), blockText);
			// Order matters here. The reverse override runs after validation, so a rejected reply
			// is still replaced by the local reversal. dictionaryCorrection runs after a
			// rejection, so a known word can stand in for a null answer.
			String answer = validateAnswer(result.answer());
			answer = reverseOverride(answer, blockText);
			String reject = answer == null ? null : answerMismatch(answer, scrambled);
			if (reject == null && answer != null) {
				reject = gapMismatch(answer, blockText); // gaps is structural, no scramble needed
			}
			if (reject != null) {
				answer = null; // treat a wrong-count answer as a failed validation
			}
			answer = dictionaryCorrection(answer, scrambled);
			// With answerRetries 2, fused attempts run with retry 0, 1 and 2, which is two extra
			// calls. A negative setting means no retries.
			if (answer == null && retry < Math.max(0, this.config.answerRetries)) {
				debug("Answer rejected (" + (reject == null ? "validation" : reject) + "); retry " + (retry + 1) + " of " + this.config.answerRetries + " with stricter instructions");
				// whenComplete cleared the flag just above. Setting it again before the retry
				// keeps the slot held for the whole fused job, retries included.
				this.aiJobRunning = true;
				String note = "\n\nIMPORTANT: your previous answer was REJECTED — "
						+ (reject == null ? "it was a placeholder/refusal/too long." : reject + ".")
						+ " Count the letters of the scrambled text, then output the corrected JSON."
						+ dictionaryHint(scrambled)
						+ Prompts.fusedStrictSuffix();
				startFused(rec, provider, blockText, note, retry + 1);
				return;
			}
			if (answer == null) {
				fail(rec, "No usable answer", reject != null ? reject : "the AI's reply failed validation after " + retry + " retries");
				return;
			}
			deliverAnswer(rec, answer, false);
		}));
	}

	/** Answers the round without AI where possible: custom answers, learned
	 * answers, built-in math, word games and mob drops. Returns true when an
	 * answer was delivered. */
	private boolean builtInAnswer(RunRecorder rec, String burstText, String quickType) {
		String source = null;
		// The user's own answers beat everything; remembered answers come next.
		String answer = LocalSolver.custom(this.config.customAnswers, burstText);
		if (answer != null) source = "custom answer";
		if (answer == null && this.config.learnAnswers) {
			answer = AnswerMemory.lookup(LocalSolver.roundKey(burstText, quickType));
			if (answer != null) source = "learned answer";
		}
		if (answer == null && this.config.localMath) {
			answer = LocalSolver.math(burstText);
			if (answer != null) { source = "built-in math"; rec.gameType = "math"; }
		}
		if (answer == null && this.config.localWordGames && quickType != null) {
			if (quickType.equals("reverse")) {
				// Reverse is pure string work, no token spent.
				answer = QuickDetect.localReverse(burstText);
				if (answer == null) answer = LocalSolver.reverse(burstText);
			} else if (quickType.contains("unscramble")) {
				answer = LocalSolver.unscrambleNames(burstText);
				if (answer == null) answer = QuickDetect.localUnscramble(burstText);
				if (answer == null) answer = LocalSolver.unscramble(burstText);
			} else if (quickType.equals("fill gaps")) {
				answer = LocalSolver.fillGaps(burstText);
			}
			if (answer != null) { source = "built-in " + quickType; rec.gameType = quickType; }
		}
		if (answer == null && this.config.localWordGames) {
			answer = LocalSolver.mobDrop(burstText);
			if (answer != null) { source = "built-in mob drops"; rec.gameType = "trivia"; }
		}

		// Local answers, custom ones included, go through the same validation. A custom answer
		// longer than maxAnswerLength, or shaped like a command, is never typed.
		answer = validateAnswer(answer);
		if (answer == null) {
			return false;
		}
		debug("Answered with " + source + ": \"" + answer + "\" — no AI needed");
		StatusHud.event("Solved without AI (" + source + "): " + answer);
		deliverAnswer(rec, answer, true);
		return true;
	}

	/** Queue the answer for typing, unless the round already ended, and
	 * record the round in the answered-round memory. */
	private void deliverAnswer(RunRecorder rec, String answer, boolean builtIn) {
		// Round gate: if the round ended after it was flagged, drop the answer.
		if (this.roundOverAtMs >= rec.flaggedAtMs) {
			// roundOverAtMs starts at 0, so no answer is dropped before the first game-over line.
			// A game-over stamped in the same millisecond as the flag also counts as over.
			debug("Round ended before the answer was ready — not sending \"" + answer + "\"");
			StatusHud.done("Round already over — answer dropped");
			rec.finish("STALE");
			return;
		}
		// Match the answer's letter case to the scramble where the word is
		// a Minecraft name.
		answer = McNames.matchCase(this.currentScramble, answer);
		String key = this.currentRoundKey;
		long now = System.currentTimeMillis();
		// Expired rounds are pruned on every delivery, so the map only holds rounds answered
		// within the last ANSWERED_MEMORY_MS.
		this.answeredRounds.values().removeIf(t -> now - t > ANSWERED_MEMORY_MS);
		if (key != null) {
			this.answeredRounds.put(key, now);
		}
		StatusHud.typing("Answering: \"" + answer + "\"");
		StatusHud.event("Answer queued: " + answer);
		rec.answer = answer;
		rec.queueAtMs = System.currentTimeMillis();
		// Only built-in answers can take the instantLocalAnswers path. AI answers always pass
		// false.
		this.typer.queue(answer, AnswerTyper.serverTag(this.client), this.config, rec.queueAtMs,
				builtIn && this.config.instantLocalAnswers,
				(outcome, queueMs) -> this.client.execute(() -> {
					rec.sentAtMs = System.currentTimeMillis();
					rec.finish(outcome);
				}));
		// Counts answers handed to the typer, not confirmed sends. The real outcome arrives later
		// through the callback.
		this.answersSent++;
	}

	/** Recursive anti-predictive re-check: retry the solve (with stricter
	 * rules) until the answer fits the scramble, or we give up. */
	private CompletableFuture<String> solveRetry(AiProvider provider,
			String userMessage, String scrambled, String reject, int done) {
		// done counts retries already made. With answerRetries 2, calls run at done 0 and 1, and
		// then null is returned so the caller reports failure instead of an exception.
		if (done >= Math.max(0, this.config.answerRetries)) {
			return CompletableFuture.completedFuture(null); // null = give up
		}
		debug("Stage C answer rejected (" + (reject == null ? "validation" : reject)
				+ "); retry " + (done + 1) + " of " + this.config.answerRetries
				+ " with stricter instructions");
		List<AiMessage> retry = List.of(
				AiMessage.system(Prompts.solverSystem()),
				AiMessage.user(userMessage
						+ "\n\nIMPORTANT: your previous answer was REJECTED — "
						+ (reject == null ? "placeholder/refusal/too long."
								: reject + ".") + " Count the letters AND the words of the scrambled "
						+ "text (same number of words, space-separated), then reply with ONLY the "
						+ "JSON described above (\"answer\" = the complete corrected answer, at most " + this.config.maxAnswerLength + " characters, no quotes, no explanation)."
						+ dictionaryHint(scrambled)));
		return withRetry(provider, retry, solveTokenCap(), 0.0).thenCompose(c2 -> {
			ClassificationResult p2 = parseSolveReply(c2);
			String a2 = validateAnswer(p2.answer());
			String why = a2 == null ? null : answerMismatch(a2,
					scrambled != null && !scrambled.isBlank() ? scrambled : p2.scrambled());
			if (why == null && a2 != null) {
				why = gapMismatch(a2, userMessage); // the original block carries the gaps pattern
			}
			if (a2 != null && why == null) {
				return CompletableFuture.completedFuture(a2);
			}
			return solveRetry(provider, userMessage, scrambled, why, done + 1);
		});
	}

	/** Main-thread exit for a failed/aborted run: finish the record with
	 * its reason, then show the user-facing HUD message. */
	private void fail(RunRecorder rec, String hudPrefix, String detail) {
		rec.error = detail;
		rec.finish("ERROR");
		// A rate limit is expected and not an actionable bug — show a clean,
		// distinct message and pop a toast so the in-game chat can't push it away.
		if (AiAlert.isRateLimit(detail)) {
			String model = this.config.model == null ? "" : this.config.model.strip();
			AiAlert.rateLimited(model);
			StatusHud.error("AI rate limit reached for " + model
					+ ". Your AI plan only allows so much use per minute. "
					+ "Wait a minute, or press U > AI provider > Next model to switch to another model.");
			// At most one toast every 2 minutes.
			long now = System.currentTimeMillis();
			// rateLimitPopupAt starts at 0, so the first rate limit always shows a toast. 120_000
			// ms is 2 minutes.
			if (now - this.rateLimitPopupAt > 120_000) {
				this.rateLimitPopupAt = now;
				Platform.showToast(this.client, "AI rate limit reached",
						"Wait a minute, or press U > AI provider > Next model.");
			}
			return;
		}
		// A reasoning model spent its whole output budget on "thinking" and
		// never reached the JSON — point at the fix instead of a dead-end error.
		if (detail != null && detail.contains("token cap")) {
			// Matched by substring on the failure text. It is checked after the rate-limit case,
			// which returns first.
			StatusHud.error("The AI ran out of room before answering (" + this.config.model
					+ " thinks a lot). Press U > AI provider > Next model, or raise Max solve tokens in Answers & typing.");
			return;
		}
		StatusHud.error(hudPrefix + ": " + detail);
	}

	/** Reasoning/thinking models burn far more output tokens writing their
	 * chain-of-thought before the JSON, so the base cap is too small for
	 * them — detect by model name and widen the cap to at least 2000. */
	private int tokenCap(int base) {
		String m = this.config.model == null ? "" : this.config.model.toLowerCase(Locale.ROOT);
		// The o-series pattern needs a word boundary before the "o", then a dash or the end after
		// the digit. "o3-mini" and "openai/o1" match; "gpt-4o" does not.
		boolean reasoning = m.contains("gpt-oss") || m.matches(".*\\bo[134](?:-.*|$)") || m.contains("-r1")
				|| m.contains("qwq") || m.contains("reason") || m.contains("think") || m.contains("gpt-5");
		// The cap is only ever raised: a base of 2500 stays 2500, and a base of 1000 becomes 2000.
		return reasoning ? Math.max(base, 2000) : base;
	}

	private void startSolve(RunRecorder rec, String blockText, String gameType) {
		AiProvider provider;
		try {
			provider = AiProviders.create(this.config);
		} catch (Exception e) {
			fail(rec, "AI unavailable", e.getMessage());
			return;
		}

		this.solveCalls++;
		this.aiJobRunning = true;
		StatusHud.thinking("Solving the game…");
		debug("Stage C solve call (game_type=" + gameType + ")");
		rec.gameType = gameType == null ? "" : gameType;
		rec.prompt = blockText;

		String userMessage = serverContextBlock() + blockText
				+ (gameType != null && !gameType.isBlank()
						? "\n\n(detected game type: " + gameType + ")" : "");
		List<AiMessage> messages = List.of(
				// Shared system prompt — any model is instructed identically.
				AiMessage.system(Prompts.solverSystem()),
				AiMessage.user(userMessage));
		rec.solveStartMs = System.currentTimeMillis();
		withRetry(provider, messages, solveTokenCap(), 0.0).thenCompose(content -> {
			rec.solveEndMs = System.currentTimeMillis();
			rec.response = abbreviate(content);
			ClassificationResult parsed = parseSolveReply(content);
			String scrambled = scrambleOrExtract(parsed.scrambled(), blockText);
			String answer = reverseOverride(validateAnswer(parsed.answer()), blockText);
			// Structural gaps rule: a reply that gave back the pattern with a
			// 2nd "_", or the pattern repeated, fails the validation and is
			// retried (the generic letter-set check is blind to it).
			String reject = answer == null ? null : answerMismatch(answer, scrambled);
			if (reject == null && answer != null) {
				reject = gapMismatch(answer, blockText);
			}
			if (reject != null) {
				answer = null;
			}
			answer = dictionaryCorrection(answer, scrambled);
			if (answer != null) {
				return CompletableFuture.completedFuture(answer);
			}
			return solveRetry(provider, userMessage, scrambled, reject, 0);
		}).thenAccept(answer -> this.client.execute(() -> {
			this.aiJobRunning = false;
			// null here means every retry was rejected.
			if (answer == null) {
				fail(rec, "Stage C: no valid answer", "answer rejected after " + Math.max(0, this.config.answerRetries) + " retries");
				return;
			}
			deliverAnswer(rec, answer, false);
		})).exceptionally(error -> {
			// Catches failures from the first call, from every retry and from the callback above,
			// and reports them on the client thread. Returning null ends the chain.
			this.client.execute(() -> {
				this.aiJobRunning = false;
				fail(rec, "Stage C failed", rootMessage(error));
			});
			return null;
		});
	}

	/** Parse a solve reply; a reply that isn't valid JSON is taken as the
	 * answer itself. */
	private static ClassificationResult parseSolveReply(String content) {
		try {
			return ClassificationResult.parse(content);
		} catch (Exception e) {
			// Any parse failure, not only malformed JSON, makes the raw text the candidate answer.
			// validateAnswer still filters it afterwards.
			return new ClassificationResult(true, 1.0, null, content, null, "");
		}
	}

	private static String answerMismatch(String answer, String scrambled) {
		// Structural word-count check first: a scramble arrives as N
		// space-separated words, and a correct answer is always N words — an
		// answer with a different count is wrong by construction, and on a
		// multi-word scramble (e.g. "kinng dresed driry") a model that
		// MERGES the words passes the letter-multiset check below.
		String shape = wordCountMismatch(answer, scrambled);
		if (shape != null) {
			return shape;
		}
		return letterMismatch(answer, scrambled);
	}

	/** Word-count mismatch between answer and scramble, or null when the
	 * scramble is empty or the counts match. */
	private static String wordCountMismatch(String answer, String scrambled) {
		if (scrambled == null || scrambled.isBlank()) {
			return null;
		}
		// Worked example: the scramble "kinng dresed driry" is 3 words. The answer "kingdressed
		// dirty" is 2 words, so it is rejected with "the scrambled text is 3 words so the answer
		// must also be exactly 3 words separated by spaces".
		int scrambleWords = scrambled.strip().split("\\s+").length;
		int answerWords = answer.strip().split("\\s+").length;
		if (scrambleWords == answerWords) {
			return null;
		}
		return "the scrambled text is " + scrambleWords
				+ " word" + (scrambleWords == 1 ? "" : "s")
				+ " so the answer must also be exactly " + scrambleWords
				+ " word" + (scrambleWords == 1 ? "" : "s")
				+ " separated by spaces";
	}

	/** Reason this burst is not a safe server chat game — a player message,
	 * a private message, or a mention of an online player — "empty" when it
	 * has no text, else null. */
	private String unsafeRound(List<ChatLine> burst) {
		int lines = 0;
		for (ChatLine line : burst) {
			// A null text counts as empty, and a burst whose lines are all blank yields "empty".
			String t = line.plain == null ? "" : line.plain.strip();
			if (t.isEmpty()) continue;
			if (line.fromPlayer() || OnlinePlayers.spokenByPlayer(t)) {
				return "player message";
			}
			if (SafeText.isPrivateMessage(t)) {
				return "private message";
			}
			// A name that is also a known Minecraft word doesn't count as a
			// player mention.
			String name = OnlinePlayers.nameIn(t);
			// Names shorter than 3 characters never count as a mention.
			if (name != null && name.length() >= 3
					&& !McWords.isKnown(name)) {
				return "mentions player " + name;
			}
			lines++;
		}
		return lines < 1 ? "empty" : null;
	}

	/** Structural mismatch for a gaps round (letters are NOT conserved, so
	 * the scramble-letter check can't see it): the answer must fit the
	 * pattern parsed from the block. */
	private static String gapMismatch(String answer, String blockText) {
		// Only "fill gaps" rounds are checked; every other type returns null.
		if (QuickDetect.detect(blockText) == null
				|| !"fill gaps".equals(QuickDetect.detect(blockText))) {
			return null;
		}
		String pattern = LocalSolver.payload(blockText);
		if (McNames.isGapPattern(pattern)
				&& !McNames.fitsGaps(pattern, answer)) {
			return "\"" + answer + "\" does not fit the gaps pattern \""
					+ pattern + "\" — each _ is one missing letter, same "
					+ "number of words, same word lengths, shown letters "
					+ "stay in place";
		}
		return null;
	}

	/** Truth override: a reverse scramble is pure string work, so our own
	 * reversed payload replaces whatever the AI produced. */
	private String reverseOverride(String answer, String blockText) {
		String reversed = QuickDetect.localReverse(blockText);
		if (reversed == null) {
			return answer;
		}
		// The comparison only decides whether to log. The local reversal is returned either way.
		if (answer == null || !answer.equalsIgnoreCase(reversed)) {
			debug("Reverse correction: \"" + reversed + "\" (AI said: "
					+ (answer == null ? "nothing usable" : "\"" + answer + "\"") + ")");
		}
		return reversed;
	}

	/** Dictionary safety net: when the McWords list knows a word made of
	 * exactly this scramble's letters, the AI's answer is kept only if it
	 * fits the scramble and is itself a known word; otherwise the dictionary
	 * word is used instead. */
	private String dictionaryCorrection(String answer, String scrambled) {
		// With no scramble there is nothing to compare against, so the answer passes through
		// unchanged, even when it is null.
		if (scrambled == null || scrambled.isBlank()) {
			return answer;
		}
		List<String> dictMatches = new ArrayList<>();
		// Dictionary words go through the same word-count and letter checks, so only exact
		// anagrams with the right number of words are kept.
		for (String m : McWords.matches(scrambled)) {
			if (answerMismatch(m, scrambled) == null) {
				dictMatches.add(m);
			}
		}
		if (dictMatches.isEmpty()) {
			return answer;
		}
		boolean aiUsable = answer != null
				&& answerMismatch(answer, scrambled) == null
				&& McWords.isKnown(answer);
		if (aiUsable) {
			return answer; // both valid — trust the live model over the frozen list
		}
		String low = answer == null ? "" : answer.toLowerCase(java.util.Locale.ROOT);
		// The AI's own spelling and casing are kept when its lowercase form is among the matches.
		// Otherwise the first match in McWords' order wins.
		String chosen = dictMatches.contains(low) ? answer : dictMatches.get(0);
		debug("Dictionary correction: \"" + scrambled + "\" = \"" + chosen
				+ "\" (AI said: " + (answer == null ? "nothing usable" : "\"" + answer + "\"") + ")");
		return chosen;
	}

	/** Dictionary hint for the retry prompt: when the Minecraft word list
	 * finds an exact anagram of the scramble, name it — the retrying model
	 * then types the known word instead of guessing.
	 * Empty when nothing matches, so non-word scrambles are unaffected. */
	private static String dictionaryHint(String scrambled) {
		if (scrambled == null || scrambled.isBlank()) {
			return "";
		}
		List<String> dictMatches = McWords.matches(scrambled);
		if (dictMatches.isEmpty()) {
			return "";
		}
		return "\n\nHINT: known Minecraft words that use EXACTLY these letters: "
				+ String.join(", ", dictMatches) + ".";
	}

	/** Returns null if letters match, else a human reason describing which
	 * letters the answer gained or lost versus the scramble. */
	private static String letterMismatch(String answer, String scrambled) {
		if (scrambled == null || scrambled.isBlank()) {
			return null;
		}
		// Only a–z are counted after lowercasing, so digits, spaces, punctuation and accented
		// letters never cause a mismatch. Scramble "tca" against "cats" gives "letters not in the
		// scramble: sx1". Scramble "tacs" against "cat" gives "letters missing from the answer:
		// sx1".
		int[] counts = new int[26];
		String s = scrambled.toLowerCase(java.util.Locale.ROOT);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 'a' && c <= 'z') {
				counts[c - 'a']++;
			}
		}
		String a = answer.toLowerCase(java.util.Locale.ROOT);
		for (int i = 0; i < a.length(); i++) {
			char c = a.charAt(i);
			if (c >= 'a' && c <= 'z') {
				counts[c - 'a']--;
			}
		}
		StringBuilder missing = new StringBuilder();
		StringBuilder extra = new StringBuilder();
		for (int i = 0; i < 26; i++) {
			if (counts[i] > 0) {
				missing.append((char) ('a' + i)).append('x').append(counts[i]).append(' ');
			} else if (counts[i] < 0) {
				extra.append((char) ('a' + i)).append('x').append(-counts[i]).append(' ');
			}
		}
		if (missing.length() == 0 && extra.length() == 0) {
			return null;
		}
		String detail = missing.length() > 0
				? "letters missing from the answer: " + missing.toString().strip() : "";
		if (extra.length() > 0) {
			detail = (detail.isEmpty() ? "letters not in the scramble"
					: detail + "; letters not in the scramble") + ": " + extra.toString().strip();
		}
		return detail;
	}

	/** Prefer the AI's echo; fall back to deterministic extraction. */
	private static String scrambleOrExtract(String echoed, String blockText) {
		if (echoed != null && !echoed.isBlank()) {
			return echoed;
		}
		return QuickDetect.extractScramble(blockText);
	}

	/** Anti-predictive + safety validation. Returns the answer if it is
	 * fine, or null → suppress. Rules:
	 * - empty/null or contains a placeholder → reject
	 * - model refusal phrasing → reject
	 * - over the maximum length → reject (models ramble / leak patterns)
	 * - looks like a command → reject
	 * - contains an online player's name → reject */
	private String validateAnswer(String content) {
		if (content == null) {
			return null;
		}
		// Whitespace is stripped before the quotes are removed, so surrounding spaces can't stop
		// the quote check.
		String answer = stripWrappingQuotes(content.strip());
		if (answer.isEmpty()) {
			return null;
		}
		String low = answer.toLowerCase(java.util.Locale.ROOT);
		// Reject placeholders and refusals before anything can reach the chat.
		for (String refusal : new String[] {
				"i cannot", "i can't", "cannot help", "sorry"
		}) {
			// These are substring matches, so any answer containing one of the phrases is dropped,
			// even inside a longer text.
			if (low.contains(refusal)) {
				return null;
			}
		}
		// The same substring rule applies here: an answer containing "something" anywhere is
		// rejected.
		if (low.contains("...") || low.contains("…") || low.contains("[word]")
				|| low.contains("something") || low.contains("unfinished")) {
			return null;
		}
		// Over max length → reject (model ramble / pattern leak).
		if (answer.length() > this.config.maxAnswerLength) {
			// Length is measured after trimming and quote removal, and before lowercasing.
			return null;
		}
		// Prompt injection: the game chat can smuggle words to make the
		// model place a command (/warp …, /pay …). A "command" answer is
		// WRONG in every chat game, so reject by shape — no keyword list.
		if (answer.startsWith("/") || answer.startsWith(".") || answer.startsWith("!")
				|| COMMAND.matcher(answer).find()) {
			// Reached for a leading "/", "." or "!", or for "/" plus a letter after a space,
			// quote, parenthesis or colon. "3/5" passes.
			debug("Blocked answer that looks like a command: \"" + answer + "\"");
			return null;
		}
		String player = OnlinePlayers.nameIn(answer);
		if (player != null) {
			debug("Blocked answer containing a player name (" + player + "): \"" + answer + "\"");
			return null;
		}
		// Force lowercase when the option is on.
		if (this.config.forceLowercaseAnswers) {
			// Lowercasing comes after every check, so the checks see the text as the model wrote
			// it.
			answer = answer.toLowerCase(java.util.Locale.ROOT);
		}
		return answer;
	}

	/** Strip wrapping straight or smart quotes — models love decorating. */
	private static String stripWrappingQuotes(String s) {
		String out = s;
		boolean changed = true;
		// Stripping repeats and trims whitespace each time, so straight double quotes around
		// single quotes around cat yield cat. Only three pairs are stripped: straight double,
		// straight single, and left/right curly double. Mismatched ends are left as they are.
		while (changed && out.length() >= 2) {
			changed = false;
			char first = out.charAt(0);
			char last = out.charAt(out.length() - 1);
			if ((first == '"' && last == '"')
					|| (first == '\'' && last == '\'')
					|| (first == '\u201C' && last == '\u201D')) {
				out = out.substring(1, out.length() - 1).strip();
				changed = true;
			}
		}
		return out;
	}

	// ---- retry: up to networkRetries extra attempts, retryBackoffMs apart ----

	private CompletableFuture<String> withRetry(AiProvider provider,
			List<AiMessage> messages, int maxTokens, double temperature) {
		return attempt(provider, messages, maxTokens, temperature, 0);
	}

	private CompletableFuture<String> attempt(AiProvider provider,
			List<AiMessage> messages, int maxTokens, double temperature, int done) {
		// Non-blocking gate: a refused slot fails this call with a clear
		// message instead of stalling the thread.
		if (!AiCallLimiter.tryAcquire(this.config.maxAiCallsPerHour)) {
			// The limiter is checked before every attempt, so a refused slot ends the whole chain,
			// pending retries included, with the limit message.
			return limitReached();
		}
		// A failed call becomes either the final failure or a delayed retry future, and the
		// trailing thenCompose flattens the nested future. With networkRetries 2 a call is tried
		// at most three times. Every attempt, retries included, takes its own slot from
		// AiCallLimiter.
		return provider.complete(messages, maxTokens, temperature).handle((ok, error) -> {
			if (error == null) {
				return CompletableFuture.completedFuture(ok);
			}
			if (done >= Math.max(0, this.config.networkRetries)) {
				return CompletableFuture.<String>failedFuture(error);
			}
			AiChatGameSolverClient.LOGGER.warn("AI request failed; retry {} of {}", done + 1, this.config.networkRetries);
			// The wait runs on a delayed executor, so no thread sleeps through the backoff. A
			// negative backoff is clamped to zero.
			return CompletableFuture.runAsync(() -> {
			}, CompletableFuture.delayedExecutor(Math.max(0, this.config.retryBackoffMs), TimeUnit.MILLISECONDS))
					.thenCompose(v -> attempt(provider, messages, maxTokens, temperature, done + 1));
		}).thenCompose(f -> f);
	}

	private CompletableFuture<String> limitReached() {
		return CompletableFuture.failedFuture(new IllegalStateException(
				"Hourly AI request limit reached (" + this.config.maxAiCallsPerHour
						+ "). Raise it in Answers & typing, or set it to No limit."));
	}

	private List<ChatLine> withContext(List<ChatLine> burst) {
		// The burst plus up to contextLines history lines before and after
		// it; the burst alone when it can't be found in history.
		if (burst.isEmpty() || this.history.isEmpty()) {
			return burst;
		}
		int ctx = Math.max(0, this.config.contextLines);
		// An identity lookup: another line with the same text elsewhere in history is never taken
		// for the burst.
		int firstIdx = indexOfByIdentity(burst.get(0));
		int lastIdx = indexOfByIdentity(burst.get(burst.size() - 1));
		// If the first burst line has already been trimmed out of history, the burst is sent
		// without context.
		if (firstIdx < 0) {
			return burst; // can't anchor the round — send it alone
		}
		int from = Math.max(0, firstIdx - ctx);
		int to = Math.min(this.history.size() - 1, lastIdx + ctx);
		List<ChatLine> out = new ArrayList<>(to - from + 1);
		for (int i = from; i <= to; i++) {
			out.add(this.history.get(i));
		}
		return out;
	}

	/** The configured context text for this server followed by a blank
	 * line, or "" when none. */
	private String serverContextBlock() {
		String ctx = this.config.serverContextText(AnswerTyper.serverTag(this.client));
		return ctx.isEmpty() ? "" : ctx + "\n\n";
	}

	private int indexOfByIdentity(ChatLine line) {
		return indexOfByIdentity(this.history, line);
	}

	/** Identity scan: the burst lines ARE the same instances as in history. */
	private static int indexOfByIdentity(List<ChatLine> list, ChatLine line) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == line) {
				return i;
			}
		}
		return -1;
	}

	/** True when a game-over marker sits in the block anywhere at or after
	 * the burst's first line — the server can post the result of the round
	 * right before the next scramble. */
	private static boolean trailingBlockIsGameOver(List<ChatLine> block, List<ChatLine> burst) {
		// When the block is the burst alone, start is 0 and only the burst's own lines are
		// scanned.
		int start = indexOfByIdentity(block, burst.get(0));
		if (start < 0) {
			return false;
		}
		for (int i = start; i < block.size(); i++) {
			if (QuickDetect.isGameOver(block.get(i).plain)) {
				return true;
			}
		}
		return false;
	}

	private static String cacheKey(String blockText) {
		// Lowercasing and collapsing whitespace first makes blocks that differ only in case or
		// spacing share one entry. The SHA-256 hex key is always 64 characters long.
		String normalized = blockText.toLowerCase(java.util.Locale.ROOT).replaceAll("\\s+", " ").strip();
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(digest.digest(normalized.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			// Fallback key when the digest cannot be produced. It is a 32-bit hash, so unrelated
			// blocks can share it.
			return String.valueOf(normalized.hashCode());
		}
	}

	// ---- debug chat (only when debugLogging) ----

	public void debug(String message) {
		if (!this.config.debugLogging) {
			return;
		}
		AiChatGameSolverClient.LOGGER.info("[ACGS] {}", message);
		Platform.showClientMessage(this.client,
				class_2561.method_43470("[ACGS] " + message).method_27692(class_124.field_1080));
	}

	private static String abbreviate(String s) {
		// Example: a 100-character line is cut to its first 80 characters plus "…".
		return s.length() <= 80 ? s : s.substring(0, 80) + "…";
	}

	private static String rootMessage(Throwable error) {
		Throwable t = error;
		// Walks to the innermost cause, so the CompletionException wrappers from the future chain
		// don't hide the real message. A cause that points to itself stops the walk.
		while (t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		// An exception with no message is shown by its class name.
		return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
	}
}
