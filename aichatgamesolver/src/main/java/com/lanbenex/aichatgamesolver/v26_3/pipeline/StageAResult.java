/*
 * Pass-or-fail verdict of the heuristic pre-filter, plus the reasons a line passed.
 */
package com.lanbenex.aichatgamesolver.v26_3.pipeline;

import java.util.List;

/** Outcome of the Stage-A heuristic pre-filter. */
public record StageAResult(boolean passed, List<String> reasons) {

    /**
     * One shared failing instance; fail() always returns it, with an empty list.
     */
    private static final StageAResult FAIL = new StageAResult(false, List.of());

    public static StageAResult pass(List<String> reasons) {
        return new StageAResult(true, reasons);
    }

    public static StageAResult fail() {
        return FAIL;
    }
}
