package com.lanbenex.aichatgamesolver.v1_21_11.pipeline;

import com.lanbenex.aichatgamesolver.v1_21_11.chat.ChatLine;
import com.lanbenex.aichatgamesolver.v1_21_11.config.ModConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stage A — cheap, local, per-line filtering. A line passes only if the
 * ignore list does not kill it AND it carries at least one signal
 * (keyword, structural cue, or it is a continuation of a burst already in
 * progress).
 */
public final class StageAFilter {

    public StageAResult evaluate(ChatLine line, int pendingNonPlayerCount, ModConfig config) {
        List<String> reasons = new ArrayList<>(2);
        String lower = line.plain.toLowerCase(Locale.ROOT);

        // 1. Ignore list is an unconditional kill switch.
        for (String phrase : config.ignorePhrases) {
            // Null or blank entries are skipped, so an empty phrase can never kill every line.
            String p = phrase == null ? "" : phrase.trim().toLowerCase(Locale.ROOT);
            // Whole-word match: "vote" kills "vote now" but not "voted".
            if (!p.isEmpty() && containsPhrase(lower, p)) {
                return StageAResult.fail();
            }
        }

        // 2. Keywords — substring match; the first matching keyword is recorded.
        for (String keyword : config.keywords) {
            String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
            if (!k.isEmpty() && lower.contains(k)) {
                reasons.add("keyword:'" + k + "'");
                break;
            }
        }

        // 3. Continuation of a burst already in progress. Bursts are counted
        //    in NON-PLAYER lines only.
        if (!line.fromPlayer() && pendingNonPlayerCount > 0) {
            // The +1 counts this line into the burst.
            reasons.add("continuation:" + (pendingNonPlayerCount + 1) + " lines in burst");
        }

        // In keyword-only mode, only the keyword and continuation signals can pass a line.
        if (!config.keywordOnlyMode) {
            // 4. Structural cues — catch styled announcements that use none of
            //    the configured keywords.
            if (line.symbolRatio >= config.symbolRatioThreshold) {
                reasons.add("structural:symbolRatio=" + String.format(Locale.ROOT, "%.2f", line.symbolRatio));
            }
            if (line.styleSegments >= 2) {
                reasons.add("structural:styleSegments=" + line.styleSegments);
            }
            if (line.hasCapsWord) {
                reasons.add("structural:capsWord");
            }
            // 5. A system line that asks a question plus the burst threshold.
            if (!line.fromPlayer() && lower.contains("?")) {
                reasons.add("source:system-question");
            }
            // The floor of 2 means a lone system line never counts as a burst, even if the
            // threshold is set to 0 or 1.
            if (!line.fromPlayer() && (pendingNonPlayerCount + 1) >= Math.max(2, config.burstCountThreshold)) {
                reasons.add("burst:" + (pendingNonPlayerCount + 1) + " lines");
            }
        }

        // A single reason of any kind is enough to pass.
        return reasons.isEmpty() ? StageAResult.fail() : StageAResult.pass(reasons);
    }

    /** True when {@code lowerText} contains {@code lowerPhrase} with non-word chars (or string edges) on both sides. */
    private static boolean containsPhrase(String lowerText, String lowerPhrase) {
        int idx = 0;
        while ((idx = lowerText.indexOf(lowerPhrase, idx)) >= 0) {
            boolean startOk = idx == 0 || !isWordChar(lowerText.charAt(idx - 1));
            int end = idx + lowerPhrase.length();
            boolean endOk = end == lowerText.length() || !isWordChar(lowerText.charAt(end));
            if (startOk && endOk) return true;
            // Advance by one, not by the phrase length, so an overlapping later occurrence still
            // gets its boundary check.
            idx++;
        }
        return false;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
