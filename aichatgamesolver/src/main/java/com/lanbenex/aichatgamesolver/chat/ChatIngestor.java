package com.lanbenex.aichatgamesolver.chat;

import com.lanbenex.aichatgamesolver.AiChatGameSolverClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Converts raw Minecraft chat events into {@link ChatLine}s, extracting the
 * features the prefilter and prompts rely on:
 *
 * <ul>
 *   <li>style-segment count over the component's leaf {@code Style}s</li>
 *   <li>symbol ratio and ALL-CAPS-word flag over the final plain string</li>
 * </ul>
 *
 * <p>Legacy {@code §x} codes are stripped from the plain text. Player-chat vs
 * system classification is server-dependent and configurable via
 * {@code playerChatPatterns}.
 */
public final class ChatIngestor {
    /** Legacy §-codes can still survive in some server plugins. */
    private static final Pattern LEGACY_CODE = Pattern.compile("(?i)§[0-9a-fk-orx]");
    /**
     * Four or more consecutive capitals: "HELLO" matches and "ABC" does not.
     */
    private static final Pattern CAPS_WORD = Pattern.compile("[A-Z]{4,}");

    /**
     * Starts as null, so the first lookup always compiles the patterns.
     */
    private static List<String> patternSource;
    private static List<Pattern> compiledPlayerPatterns = List.of();

    private ChatIngestor() {
    }

    public static void register(Consumer<ChatLine> sink) {
        // System messages arrive as GAME messages, signed player chat as CHAT
        // messages — cover both.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay messages are action-bar text and are never emitted.
            if (overlay) {
                return; // action-bar text is not chat
            }
            emit(sink, toLine(message, ChatLine.Origin.SYSTEM, ""));
        });
        ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, timestamp) -> {
            emit(sink, toLine(message, ChatLine.Origin.PLAYER, sender == null ? "" : sender.name()));
        });
    }

    private static void emit(Consumer<ChatLine> sink, ChatLine line) {
        if (line != null) {
            sink.accept(line);
        }
    }

    private static ChatLine toLine(Component message, ChatLine.Origin origin, String senderName) {
        // Codes are stripped before the empty check, so a line made only of codes or whitespace is
        // dropped.
        String plain = LEGACY_CODE.matcher(message.getString()).replaceAll("").strip();
        if (plain.isEmpty()) {
            return null;
        }
        // Some servers report player chat as a system message; lines matching a
        // configured player-chat pattern are treated as player chat without a sender name.
        if (origin == ChatLine.Origin.SYSTEM && looksLikePlayerChat(plain)) {
            origin = ChatLine.Origin.PLAYER;
            // A name can't be derived from a pattern match, so the sender stays empty and
            // originTag gives "player".
            senderName = "";
        }
        int letters = 0;
        int symbols = 0;
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            if (Character.isLetter(c)) {
                letters++;
            } else if (!Character.isDigit(c) && !Character.isWhitespace(c)) {
                symbols++;
            }
        }
        // The max() keeps lines with no letters finite: "12 !!" gives 2/1 = 2.0, and "a-b!" gives
        // 2/2 = 1.0.
        double symbolRatio = (double) symbols / Math.max(1, letters);
        return new ChatLine(
                System.currentTimeMillis(),
                plain,
                origin,
                senderName,
                countStyleSegments(message),
                symbolRatio,
                CAPS_WORD.matcher(plain).find());
    }

    /**
     * Recompiles the configured player-chat patterns only when the config list
     * instance changes (by identity), keeping the per-line match cheap otherwise.
     */
    private static boolean looksLikePlayerChat(String plain) {
        List<String> source = AiChatGameSolverClient.CONFIG.playerChatPatterns;
        // Lists are compared by identity, so edits made in place to the same list are not noticed
        // until a new list is assigned.
        if (source != patternSource) {
            patternSource = source;
            List<Pattern> compiled = new ArrayList<>(source.size());
            for (String p : source) {
                try {
                    // find() is used below, so a pattern matches anywhere in the line, ignoring
                    // case.
                    compiled.add(Pattern.compile(p, Pattern.CASE_INSENSITIVE));
                } catch (Exception e) {
                    // A bad pattern is logged and skipped, and the remaining patterns are still
                    // used.
                    AiChatGameSolverClient.LOGGER.warn("Invalid player-chat pattern skipped: {}", p);
                }
            }
            compiledPlayerPatterns = compiled;
        }
        for (Pattern p : compiledPlayerPatterns) {
            if (p.matcher(plain).find()) {
                return true;
            }
        }
        return false;
    }

    /** Number of maximal runs of component leaves sharing one style. */
    private static int countStyleSegments(Component message) {
        List<Style> leaves = new ArrayList<>();
        collectLeafStyles(message, leaves);
        // Leaf styles A, A, B, A give 3 segments. A message with no non-blank leaves gives 0.
        int count = 0;
        Style last = null;
        for (Style style : leaves) {
            if (count == 0) {
                count = 1;
            } else if (!Objects.equals(last, style)) {
                count++;
            }
            last = style;
        }
        return count;
    }

    private static void collectLeafStyles(Component node, List<Style> out) {
        // A node that has siblings contributes only its children's styles, not its own.
        if (node.getSiblings().isEmpty()) {
            // Blank leaves, such as spacer text, are skipped so they don't split a run.
            if (!node.getString().isBlank()) {
                out.add(node.getStyle());
            }
        } else {
            for (Component child : node.getSiblings()) {
                collectLeafStyles(child, out);
            }
        }
    }
}
