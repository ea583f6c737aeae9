package com.lanbenex.aichatgamesolver.v1_21_11.stats;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mutable record of one solve run: the phase timings the detection/solve path
 * captures, plus the terminal outcome. Finished by calling {@link #finish},
 * which hands it to {@link StatsManager}.
 */
public final class RunRecorder {

    // Phase timestamps in System.currentTimeMillis(); -1 means "phase never ran".
    public long flaggedAtMs;          // instant the run was flagged
    public long releasedAtMs = -1L;   // debounce released the run
    public long classifyStartMs = -1L;
    public long classifyEndMs = -1L;
    public long solveStartMs = -1L;
    public long solveEndMs = -1L;
    public long queueAtMs = -1L;      // answer reached the anti-human delay
    public long sentAtMs = -1L;       // answer was typed/sent/shown

    public String server = "";
    public String gameType = "";
    public String block = "";
    public String prompt = "";
    public String response = "";
    public String answer;
    public String error;

    private volatile String outcome = "PENDING";

    private RunRecorder() {}

    /** Starts a run at the flag instant; {@code flagEpochMs} 0 or less means "now". */
    public static RunRecorder start(long flagEpochMs, String server) {
        RunRecorder r = new RunRecorder();
        r.flaggedAtMs = flagEpochMs > 0 ? flagEpochMs : System.currentTimeMillis();
        r.server = server == null ? "" : server;
        return r;
    }

    /** Terminates the run and hands it to {@link StatsManager}. */
    public void finish(String outcome) {
        this.outcome = outcome;
        StatsManager.record(this);
    }

    public String outcome() {
        return outcome;
    }

    /**
     * Step durations in pipeline order. Only steps that actually ran are
     * included.
     */
    public java.util.Map<String, Long> steps() {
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

    /** Flag-to-end wall time: to the send if one happened, otherwise to now. */
    public long totalMs() {
        long end = sentAtMs >= 0 ? sentAtMs : System.currentTimeMillis();
        return end - flaggedAtMs;
    }
}
