package com.lanbenex.aichatgamesolver.v26_2.stats;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Accumulates the per-phase timings and raw I/O for ONE solve round, then persists
 * it to {@link StatsManager} in {@link #finish}. Timestamps are wall-clock millis;
 * a negative value means that phase never ran (e.g. an early-exit before solving).
 *
 * <p>Phase map:
 * <ul>
 *   <li><b>Debounce</b> — {@code flaggedAtMs → releasedAtMs}.</li>
 *   <li><b>AI classify</b> — {@code classifyStart/EndMs}.</li>
 *   <li><b>AI solve</b> — {@code solveStart/EndMs}.</li>
 *   <li><b>Anti-human delay</b> — {@code queueAtMs → sentAtMs}: the deliberate wait before sending.</li>
 * </ul>
 */
public final class RunRecorder {

    /**
     * Always set by start to a positive value, unlike the phase fields below, which use -1 for
     * "never ran".
     */
    public long flaggedAtMs;
    /** When the debounce wait ended. */
    public long releasedAtMs = -1;
    /**
     * Only the start fields decide whether a phase appears in steps(). An end still at -1 is
     * clamped to 0 ms.
     */
    public long classifyStartMs = -1;
    public long classifyEndMs = -1;
    public long solveStartMs = -1;
    public long solveEndMs = -1;
    /** When the answer was queued for typing (delay timer starts). */
    public long queueAtMs = -1;
    /** When the answer was actually sent / shown. */
    public long sentAtMs = -1;

    public String server = "";
    public String gameType = "";
    public String block = "";
    public String prompt = "";
    public String response = "";
    /**
     * answer and error stay null when absent and are stored that way. The other text fields
     * default to "".
     */
    public String answer;
    public String error;

    /** Final disposition, set by {@link #finish}. Start state is PENDING. */
    private volatile String outcome = "PENDING";

    /**
     * Instances come only from start().
     */
    private RunRecorder() {}

    public static RunRecorder start(long flaggedAtMs, String server) {
        RunRecorder r = new RunRecorder();
        // A non-positive flag time falls back to now.
        r.flaggedAtMs = flaggedAtMs > 0 ? flaggedAtMs : System.currentTimeMillis();
        r.server = server == null ? "" : server;
        return r;
    }

    /** Finalize this round with {@code outcome} and persist it to {@link StatsManager}. */
    public void finish(String outcome) {
        // Each call persists a new record, so calling finish twice counts the round twice.
        this.outcome = outcome;
        StatsManager.record(this);
    }

    public String outcome() {
        return outcome;
    }

    /** Ordered phase→millis map for the phases that actually ran. */
    public Map<String, Long> steps() {
        // Insertion order keeps the phases in pipeline order when serialized.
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
            // If sentAtMs was never set, this phase reports 0.
            steps.put("Anti-human delay", Math.max(0, sentAtMs - queueAtMs));
        }
        return steps;
    }

    /** Total round time: flagged → answer sent (or now if it never got there). */
    public long totalMs() {
        // An unsent round is measured up to the moment record() reads it.
        return (sentAtMs >= 0 ? sentAtMs : System.currentTimeMillis()) - flaggedAtMs;
    }
}
