package com.lanbenex.aichatgamesolver.v26_2.chat;

import com.lanbenex.aichatgamesolver.v26_2.AiChatGameSolverClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Turns incoming chat messages into {@link ChatLine}s and classifies each line's origin.
 *
 * <p>System messages arrive on {@link ClientReceiveMessageEvents#GAME} and default to
 * {@link ChatLine.Origin#SYSTEM}; signed player chat arrives on {@link ClientReceiveMessageEvents#CHAT} as
 * {@link ChatLine.Origin#PLAYER}. A system line that looks like player chat is reclassified as
 * {@link ChatLine.Origin#PLAYER}.
 */
public final class ChatIngestor {
    private ChatIngestor() {
    }

    /** Legacy {@code §}-formatting codes that can survive {@link Component#getString()}. */
    private static final Pattern LEGACY_CODE = Pattern.compile("(?i)§[0-9a-fk-orx]");

    /** A word of four or more consecutive capitals. */
    private static final Pattern CAPS_WORD = Pattern.compile("[A-Z]{4,}");

    /** Compiled form of the configured player-chat patterns; recompiled only when the list instance changes. */
    private static List<String> patternSource;
    /**
     * Starts empty and patternSource starts null, so the first lookup always compiles the
     * configured list.
     */
    private static List<Pattern> compiledPlayerPatterns = List.of();

    public static void register(Consumer<ChatLine> sink) {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (overlay) return; // action-bar text is skipped
            emit(sink, toLine(message, ChatLine.Origin.SYSTEM, ""));
        });
        ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, timestamp) ->
            emit(sink, toLine(message, ChatLine.Origin.PLAYER, sender == null ? "" : sender.name())));
    }

    private static void emit(Consumer<ChatLine> sink, ChatLine line) {
        // toLine returns null for lines that are empty after stripping; those never reach the
        // sink.
        if (line != null) sink.accept(line);
    }

    private static ChatLine toLine(Component message, ChatLine.Origin origin, String senderName) {
        // Codes are removed before strip(), so a line made only of codes and spaces ends up empty
        // and is dropped.
        String plain = LEGACY_CODE.matcher(message.getString()).replaceAll("").strip();
        if (plain.isEmpty()) return null;

        // A system line still counts as player chat if it matches a configured player-chat pattern
        // or opens with an online player's name followed by a separator.
        if (origin == ChatLine.Origin.SYSTEM && (looksLikePlayerChat(plain) || OnlinePlayers.spokenByPlayer(plain))) {
            origin = ChatLine.Origin.PLAYER;
            // A reclassified system line has no known sender, so its originTag is plain "player".
            senderName = "";
        }

        // Digits and whitespace count as neither letters nor symbols.
        int letters = 0, symbols = 0;
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            if (Character.isLetter(c)) letters++;
            else if (!Character.isDigit(c) && !Character.isWhitespace(c)) symbols++;
        }
        // Letters are floored at 1 to avoid dividing by zero: "!!!" gives 3/1 = 3.0, "hi!!" gives
        // 2/2 = 1.0.
        double symbolRatio = (double) symbols / Math.max(1, letters);

        return new ChatLine(System.currentTimeMillis(), plain, origin, senderName,
            countStyleSegments(message), symbolRatio, CAPS_WORD.matcher(plain).find());
    }

    /** True when the text matches any of the configured player-chat patterns (case-insensitive). */
    private static boolean looksLikePlayerChat(String plain) {
        List<String> source = AiChatGameSolverClient.CONFIG.playerChatPatterns;
        // Compared by identity: a config list edited in place is not recompiled; only assigning a
        // new list instance is.
        if (source != patternSource) {
            patternSource = source;
            List<Pattern> compiled = new ArrayList<>(source.size());
            for (String p : source) {
                try {
                    compiled.add(Pattern.compile(p, Pattern.CASE_INSENSITIVE));
                } catch (Exception e) {
                    // An invalid pattern is skipped; the others still apply.
                    AiChatGameSolverClient.LOGGER.warn("Invalid player-chat pattern skipped: {}", p);
                }
            }
            // Invalid patterns are left out, so this list can be shorter than the configured one.
            compiledPlayerPatterns = compiled;
        }
        for (Pattern p : compiledPlayerPatterns) {
            if (p.matcher(plain).find()) return true;
        }
        return false;
    }

    /** Number of runs of identically-styled non-blank leaf components in the message tree. */
    private static int countStyleSegments(Component message) {
        List<Style> leaves = new ArrayList<>();
        collectLeafStyles(message, leaves);
        int count = 0;
        Style last = null;
        for (Style s : leaves) {
            // The first leaf opens a run, and each later leaf whose style differs from the one
            // before opens another: styles A, A, B, A give 3.
            if (count == 0) count = 1;
            else if (!Objects.equals(last, s)) count++;
            last = s;
        }
        return count;
    }

    private static void collectLeafStyles(Component node, List<Style> out) {
        // A node with siblings contributes only through its siblings, even when it carries text of
        // its own.
        if (node.getSiblings().isEmpty()) {
            // Blank leaves are skipped, so spacing with a different style does not split a run.
            if (!node.getString().isBlank()) out.add(node.getStyle());
        } else {
            for (Component sibling : node.getSiblings()) collectLeafStyles(sibling, out);
        }
    }
}
