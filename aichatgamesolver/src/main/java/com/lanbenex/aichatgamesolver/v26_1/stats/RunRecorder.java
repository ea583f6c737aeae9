package com.lanbenex.aichatgamesolver.v26_1.stats;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RunRecorder {

    public long flaggedAtMs;
    public long releasedAtMs = -1L;
    public long classifyStartMs = -1L;
    public long classifyEndMs = -1L;
    public long solveStartMs = -1L;
    public long solveEndMs = -1L;
    public long queueAtMs = -1L;
    public long sentAtMs = -1L;

    public String server = "";
    public String gameType = "";
    public String block = "";
    public String prompt = "";
    public String response = "";
    public String answer;
    public String error;
    private volatile String outcome = "PENDING";

    private RunRecorder() {}

    public static RunRecorder start(long flaggedAtMs, String serverTag) {
        RunRecorder r = new RunRecorder();
        r.flaggedAtMs = flaggedAtMs > 0L ? flaggedAtMs : System.currentTimeMillis();
        r.server = serverTag == null ? "" : serverTag;
        return r;
    }

    public void finish(String outcome) {
        this.outcome = outcome;
        StatsManager.record(this);
    }

    public String outcome() {
        return this.outcome;
    }

    public Map<String, Long> steps() {
        LinkedHashMap<String, Long> steps = new LinkedHashMap<>();
        if (this.releasedAtMs >= 0) {
            steps.put("Debounce", Math.max(0L, this.releasedAtMs - this.flaggedAtMs));
        }
        if (this.classifyStartMs >= 0) {
            steps.put("AI classify", Math.max(0L, this.classifyEndMs - this.classifyStartMs));
        }
        if (this.solveStartMs >= 0) {
            steps.put("AI solve", Math.max(0L, this.solveEndMs - this.solveStartMs));
        }
        if (this.queueAtMs >= 0) {
            steps.put("Anti-human delay", Math.max(0L, this.sentAtMs - this.queueAtMs));
        }
        return steps;
    }

    public long totalMs() {
        long end = this.sentAtMs >= 0 ? this.sentAtMs : System.currentTimeMillis();
        return end - this.flaggedAtMs;
    }
}
