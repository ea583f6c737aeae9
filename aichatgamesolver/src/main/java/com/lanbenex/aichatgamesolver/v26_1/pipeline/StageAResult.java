/*
 * Carries whether a line passed the first-stage filter and why; fail() always returns one shared
 * instance whose reason list is empty and immutable.
 */
package com.lanbenex.aichatgamesolver.v26_1.pipeline;

import java.util.List;

public record StageAResult(boolean passed, List<String> reasons) {
    private static final StageAResult FAIL = new StageAResult(false, List.of());

    public static StageAResult pass(List<String> reasons) {
        return new StageAResult(true, reasons);
    }

    public static StageAResult fail() {
        return FAIL;
    }
}
