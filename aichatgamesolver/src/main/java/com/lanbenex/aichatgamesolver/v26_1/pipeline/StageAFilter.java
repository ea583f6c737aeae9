/*
 * Decides for one chat line whether it passes a cheap first-stage check, collecting short reason
 * strings as it goes. A configured ignore phrase found as a whole word rejects the line outright.
 * Otherwise a keyword, a continued non-player burst, or (unless keywordOnlyMode is set) structural
 * cues each add a reason. The line passes when at least one reason was collected.
 */
package com.lanbenex.aichatgamesolver.v26_1.pipeline;

import com.lanbenex.aichatgamesolver.v26_1.chat.ChatLine;
import com.lanbenex.aichatgamesolver.v26_1.config.ModConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class StageAFilter {

    public StageAResult evaluate(ChatLine line, int pendingNonPlayerCount, ModConfig config) {
        List<String> reasons = new ArrayList<>(2);
        String lower = line.plain.toLowerCase(Locale.ROOT);

        for (String phrase : config.ignorePhrases) {
            // Null or blank phrases become empty and are skipped rather than matching everything.
            String p = phrase == null ? "" : phrase.trim().toLowerCase(Locale.ROOT);
            if (!p.isEmpty() && containsPhrase(lower, p)) return StageAResult.fail();
        }

        for (String keyword : config.keywords) {
            String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
            // Plain substring match with no word boundaries, unlike ignore phrases; only the first
            // matching keyword is recorded.
            if (!k.isEmpty() && lower.contains(k)) {
                reasons.add("keyword:'" + k + "'");
                break;
            }
        }

        // The +1 counts this line, so with 2 pending non-player lines the reason reads
        // continuation:3. This applies even in keywordOnlyMode.
        if (!line.fromPlayer() && pendingNonPlayerCount > 0) {
            reasons.add("continuation:" + (pendingNonPlayerCount + 1) + " lines in burst");
        }

        if (!config.keywordOnlyMode) {
            if (line.symbolRatio >= config.symbolRatioThreshold) {
                reasons.add("structural:symbolRatio=" + String.format(Locale.ROOT, "%.2f", line.symbolRatio));
            }
            if (line.styleSegments >= 2) reasons.add("structural:styleSegments=" + line.styleSegments);
            if (line.hasCapsWord) reasons.add("structural:capsWord");
            // Only system lines may trigger on '?' — a player faking a question
            // would otherwise pass just by typing one.
            if (!line.fromPlayer() && lower.contains("?")) reasons.add("source:system-question");
            // A burst needs at least 2 non-player lines, whatever the
            // configured threshold.
            if (!line.fromPlayer() && pendingNonPlayerCount + 1 >= Math.max(2, config.burstCountThreshold)) {
                // With a configured threshold of 1 and nothing pending, 1 >= max(2,1) is false, so
                // no burst reason is added.
                reasons.add("burst:" + (pendingNonPlayerCount + 1) + " lines");
            }
        }

        return reasons.isEmpty() ? StageAResult.fail() : StageAResult.pass(reasons);
    }

    /**
     * Ignore-phrase match requiring word boundaries at both ends, so user
     * phrases like "won" don't silently swallow substrings ("wonder").
     */
    private static boolean containsPhrase(String lowerText, String lowerPhrase) {
        int idx = 0;
        while ((idx = lowerText.indexOf(lowerPhrase, idx)) >= 0) {
            boolean startOk = idx == 0 || !isWordChar(lowerText.charAt(idx - 1));
            int end = idx + lowerPhrase.length();
            boolean endOk = end == lowerText.length() || !isWordChar(lowerText.charAt(end));
            if (startOk && endOk) return true;
            // Advances by one so a later or overlapping occurrence is still tried: in "wonder
            // won", the match at 0 fails its end check and the search goes on to the second "won".
            idx++;
        }
        return false;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
