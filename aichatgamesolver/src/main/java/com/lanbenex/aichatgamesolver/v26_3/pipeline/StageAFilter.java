package com.lanbenex.aichatgamesolver.v26_3.pipeline;

import com.lanbenex.aichatgamesolver.v26_3.chat.ChatLine;
import com.lanbenex.aichatgamesolver.v26_3.config.ModConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stage A — local heuristic pre-filter. Kept deliberately cheap because it sees
 * every chat line. A line matching an ignore phrase fails outright; otherwise any
 * matching signal passes it on with the list of reasons.
 */
public final class StageAFilter {

    public StageAResult evaluate(ChatLine line,
                                        int pendingNonPlayerCount,
                                        ModConfig config) {
        List<String> reasons = new ArrayList<>(2);
        String lower = line.plain.toLowerCase(Locale.ROOT);

        // Ignore phrases are checked first and act as a veto: a hit fails the line even when a
        // keyword or structural signal would pass it. Null and blank entries are skipped.
        for (String phrase : config.ignorePhrases) {
            String p = phrase == null ? "" : phrase.trim().toLowerCase(Locale.ROOT);
            if (!p.isEmpty() && containsPhrase(lower, p)) {
                return StageAResult.fail();
            }
        }

        // The first matching keyword is enough.
        for (String keyword : config.keywords) {
            String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
            if (!k.isEmpty() && lower.contains(k)) {
                reasons.add("keyword:'" + k + "'");
                break;
            }
        }

        // The count includes the current line, so 2 pending lines give "3 lines in burst".
        if (!line.fromPlayer() && pendingNonPlayerCount > 0) {
            reasons.add("continuation:" + (pendingNonPlayerCount + 1) + " lines in burst");
        }

        // keywordOnlyMode turns off only the signals below, while the ignore phrases, keywords and
        // continuation still apply.
        if (!config.keywordOnlyMode) {
            if (line.symbolRatio >= config.symbolRatioThreshold) {
                reasons.add("structural:symbolRatio="
                        + String.format(Locale.ROOT, "%.2f", line.symbolRatio));
            }
            if (line.styleSegments >= 2) {
                reasons.add("structural:styleSegments=" + line.styleSegments);
            }
            if (line.hasCapsWord) {
                reasons.add("structural:capsWord");
            }
            if (!line.fromPlayer() && lower.contains("?")) {
                reasons.add("source:system-question");
            }
            // The threshold has a floor of 2, so a configured 0 or 1 cannot mark a lone system
            // line as a burst. With a threshold of 3, 2 pending lines plus this one pass.
            if (!line.fromPlayer() && pendingNonPlayerCount + 1 >= Math.max(2, config.burstCountThreshold)) {
                reasons.add("burst:" + (pendingNonPlayerCount + 1) + " lines");
            }
        }

        return reasons.isEmpty() ? StageAResult.fail() : StageAResult.pass(reasons);
    }

    /** Substring match that respects word boundaries on both ends, so an ignore phrase
     *  like "token" can't suppress lines that merely contain it inside a longer word
     *  ("tokens"). */
    private static boolean containsPhrase(String lowerText, String lowerPhrase) {
        // Stepping one past each hit lets later hits be tried. In "tokens token", the first hit
        // fails on the trailing 's' and the second is accepted. An empty phrase never reaches
        // here.
        for (int idx = 0; (idx = lowerText.indexOf(lowerPhrase, idx)) >= 0; idx++) {
            boolean startOk = idx == 0 || !isWordChar(lowerText.charAt(idx - 1));
            int end = idx + lowerPhrase.length();
            boolean endOk = end == lowerText.length() || !isWordChar(lowerText.charAt(end));
            if (startOk && endOk) return true;
        }
        return false;
    }

    private static boolean isWordChar(char c) {
        // letters, digits and '_' count as word characters
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
