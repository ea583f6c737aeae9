package com.lanbenex.aichatgamesolver.stats;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mutable timing + metadata collector for one solve attempt (one flagged block through to its
 * final answer/stale/error). Threaded through the pipeline so each stage can stamp its phase;
 * {@link #finish} hands the recorder to {@link StatsManager#record} to persist the round.
 *
 * <p>Every stamp is a plain long-ms marker; phases are derived as differences at the end
 * ({@link #steps()}, {@link #totalMs()}). An unstamped phase stays {@code -1} and is skipped, so a
 * failure partway through still yields whatever was captured.
 */
public final class RunRecorder {
	public long flaggedAtMs;
	// Phase marks (ms epoch); -1 = phase never reached.
	public long releasedAtMs = -1L;
	public long classifyStartMs = -1L;
	public long classifyEndMs = -1L;
	public long solveStartMs = -1L;
	public long solveEndMs = -1L;
	public long queueAtMs = -1L;
	public long sentAtMs = -1L;
	// Captured round detail
	public String server = "";
	public String gameType = "";
	public String block = "";
	public String prompt = "";
	public String response = "";
	public String answer;
	public String error;
	private volatile String outcome = "PENDING";

	private RunRecorder() {
	}

	public static RunRecorder start(long flaggedAtMs, String server) {
		RunRecorder r = new RunRecorder();
		r.flaggedAtMs = flaggedAtMs > 0 ? flaggedAtMs : System.currentTimeMillis();
		r.server = server == null ? "" : server;
		return r;
	}

	/** Stamp the terminal outcome and persist. */
	public void finish(String outcome) {
		this.outcome = outcome;
		StatsManager.record(this);
	}

	public String outcome() {
		return outcome;
	}

	/** Ordered phase durations (ms), skipping phases never reached. */
	public Map<String, Long> steps() {
		LinkedHashMap<String, Long> steps = new LinkedHashMap<>();
		if (releasedAtMs >= 0) {
			steps.put("Debounce", Math.max(0, releasedAtMs - flaggedAtMs));
		}
		if (classifyStartMs >= 0) {
			steps.put("AI classify", Math.max(0, classifyEndMs - classifyStartMs));
		}
		if (solveStartMs >= 0) {
			steps.put("AI solve", Math.max(0, solveEndMs - solveStartMs));
		}
		if (queueAtMs >= 0) {
			steps.put("Anti-human delay", Math.max(0, sentAtMs - queueAtMs));
		}
		return steps;
	}

	/** Total wall time this round spent, from the flag to now (or to the send). */
	public long totalMs() {
		long end = sentAtMs >= 0 ? sentAtMs : System.currentTimeMillis();
		return end - flaggedAtMs;
	}
}
