package com.lanbenex.aichatgamesolver.v26_2.pipeline;

import com.lanbenex.aichatgamesolver.v26_2.chat.ChatLine;
import com.lanbenex.aichatgamesolver.v26_2.config.ModConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The local filter (Stage A). Pure and cheap: runs on every incoming line.
 */
public final class StageAFilter {

    /**
     * Evaluate a single buffered chat line.
     *
     * @param line                the newly arrived line
     * @param pendingNonPlayerCount system/unattributed lines already pending in
     *                            the open burst — a non-player line following
     *                            them is a multi-line block continuation
     * @param config              current user config (thresholds + word lists)
     * @return pass/fail with the triggering reasons
     */
    public StageAResult evaluate(ChatLine line, int pendingNonPlayerCount, ModConfig config) {
        List<String> reasons = new ArrayList<>(2);
        String lower = line.plain.toLowerCase(Locale.ROOT);

        // muted phrases veto everything
        for (String phrase : config.ignorePhrases) {
            // Null and blank entries are skipped. A muted phrase returns fail before any reason is
            // gathered, so it beats every keyword. The match is whole-word, so a muted "spam" does
            // not veto "spammer".
            String p = phrase == null ? "" : phrase.trim().toLowerCase(Locale.ROOT);
            if (!p.isEmpty() && containsPhrase(lower, p)) return StageAResult.fail();
        }

        // the first matching keyword is the trigger
        for (String keyword : config.keywords) {
            // Keywords use plain substring matching, unlike muted phrases, so "game" also fires on
            // "games". Only the first hit is recorded.
            String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
            if (!k.isEmpty() && lower.contains(k)) {
                reasons.add("keyword:'" + k + "'");
                break;
            }
        }

        // This runs even in keyword-only mode. The count includes this line, so 2 pending lines
        // gives "3 lines".
        if (!line.fromPlayer() && pendingNonPlayerCount > 0) {
            reasons.add("continuation:" + (pendingNonPlayerCount + 1) + " lines in burst");
        }

        // Structural cues are skipped entirely in keyword-only mode.
        if (!config.keywordOnlyMode) {
            if (line.symbolRatio >= config.symbolRatioThreshold) {
                reasons.add("structural:symbolRatio=" + String.format(Locale.ROOT, "%.2f", line.symbolRatio));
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
            // The floor of 2 means a burstCountThreshold of 0 or 1 can never fire on a lone line.
            // With a threshold of 3 and 2 pending lines, 3 >= 3 fires.
            if (!line.fromPlayer() && (pendingNonPlayerCount + 1) >= Math.max(2, config.burstCountThreshold)) {
                reasons.add("burst:" + (pendingNonPlayerCount + 1) + " lines");
            }
        }

        // The line passes exactly when at least one reason fired.
        return reasons.isEmpty() ? StageAResult.fail() : StageAResult.pass(reasons);
    }

    /** Word-boundary-ish phrase containment. */
    private static boolean containsPhrase(String lowerText, String lowerPhrase) {
        int idx = 0;
        while ((idx = lowerText.indexOf(lowerPhrase, idx)) >= 0) {
            // Letters, digits and underscore count as word characters on either side of the hit.
            boolean startOk = idx == 0 || !isWordChar(lowerText.charAt(idx - 1));
            int end = idx + lowerPhrase.length();
            boolean endOk = end == lowerText.length() || !isWordChar(lowerText.charAt(end));
            if (startOk && endOk) return true;
            // Stepping one character on finds later hits. For "ban" in "banana ban", the first hit
            // fails the end check and the one at index 7 passes.
            idx++;
        }
        return false;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
