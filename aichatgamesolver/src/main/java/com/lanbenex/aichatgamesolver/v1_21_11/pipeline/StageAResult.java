package com.lanbenex.aichatgamesolver.v1_21_11.pipeline;

import java.util.List;

/** Stage A verdict: whether a line passed, plus the human-readable reasons. */
public record StageAResult(boolean passed, List<String> reasons) {
    /**
     * Shared fail instance with an empty immutable reasons list. Pass results hold the caller's
     * list.
     */
    private static final StageAResult FAIL = new StageAResult(false, List.of());

    public static StageAResult pass(List<String> reasons) {
        return new StageAResult(true, reasons);
    }

    public static StageAResult fail() {
        return FAIL;
    }
}
