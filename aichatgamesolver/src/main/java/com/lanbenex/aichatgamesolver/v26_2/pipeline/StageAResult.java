package com.lanbenex.aichatgamesolver.v26_2.pipeline;

import java.util.List;

/**
 * Outcome of the local Stage A filter.
 *
 * @param passed  whether the line passed the filter
 * @param reasons the stage-A triggers that fired (keywords / structural cues)
 */
public record StageAResult(boolean passed, List<String> reasons) {
    /**
     * One shared failure instance with an immutable empty list.
     */
    private static final StageAResult FAIL = new StageAResult(false, List.of());

    public static StageAResult pass(List<String> reasons) {
        // The caller's list is stored as given, so later changes to it show through.
        return new StageAResult(true, reasons);
    }

    public static StageAResult fail() {
        return FAIL;
    }
}
