package com.lanbenex.aichatgamesolver.v1_21_11.chat;

import com.lanbenex.aichatgamesolver.v1_21_11.AiChatGameSolverClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_2561;
import net.minecraft.class_2583;

/**
 * Bridges client-side chat events into {@link ChatLine}s and hands them to a sink. Text is taken
 * from the {@code getString()} traversal and {@code §} color/format codes are stripped.
 */
public final class ChatIngestor {

    /**
     * Removes a § together with the single code character after it, in either case; nothing else
     * in the text is touched.
     */
    private static final Pattern LEGACY_CODE = Pattern.compile("(?i)§[0-9a-fk-orx]");
    /**
     * Four or more consecutive uppercase ASCII letters anywhere in the line; this sets
     * hasCapsWord.
     */
    private static final Pattern CAPS_WORD = Pattern.compile("[A-Z]{4,}");

    private ChatIngestor() {
    }

    /**
     * Registers receivers that forward each message to {@code sink}.
     */
    public static void register(Consumer<ChatLine> sink) {
        // GAME = system messages, which may also carry server-relayed player chat. Overlay
        // messages (action bar) are skipped.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Action-bar messages never become chat lines.
            if (overlay) return;
            emit(sink, toLine(message, ChatLine.Origin.SYSTEM, ""));
        });
        // CHAT = signed player chat.
        ClientReceiveMessageEvents.CHAT.register((message, signed, sender, parameters, timestamp) ->
                emit(sink, toLine(message, ChatLine.Origin.PLAYER,
                        sender == null ? "" : sender.name())));
    }

    private static void emit(Consumer<ChatLine> sink, ChatLine line) {
        // toLine returns null for lines that are blank once codes are stripped; those are dropped
        // here instead of reaching the sink.
        if (line != null) sink.accept(line);
    }

    private static ChatLine toLine(class_2561 message, ChatLine.Origin origin, String senderName) {
        // Codes are removed before strip(), so a line made only of codes and spaces ends up empty.
        String plain = LEGACY_CODE.matcher(message.getString()).replaceAll("").strip();
        if (plain.isEmpty()) return null;
        // Relayed player chat can arrive as a system message rather than on the signed CHAT
        // channel; promote it to PLAYER when it matches a configured player-chat pattern or an
        // online player's name appears before a chat separator.
        if (origin == ChatLine.Origin.SYSTEM
                && (looksLikePlayerChat(plain) || OnlinePlayers.spokenByPlayer(plain))) {
            origin = ChatLine.Origin.PLAYER;
            // Promoted lines carry no signed sender, so their originTag is "player" rather than
            // "player:<name>".
            senderName = "";
        }

        // Digits and whitespace count as neither letters nor symbols.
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
        // The denominator is at least 1, so a line with no letters gives its raw symbol count:
        // "!!!" gives 3.0 and "ab!!" gives 1.0.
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

    // Compiled cache for the player-chat patterns, rebuilt only when the config list changes.
    private static List<String> patternSource;
    private static List<Pattern> compiledPlayerPatterns = List.of();

    // True when the plain line matches one of the configured player-chat patterns.
    private static boolean looksLikePlayerChat(String plain) {
        // The cache is keyed on list identity. Assigning a new list triggers a recompile, but
        // editing the same list in place does not.
        List<String> source = AiChatGameSolverClient.CONFIG.playerChatPatterns;
        if (source != patternSource) {
            patternSource = source;
            List<Pattern> compiled = new ArrayList<>(source.size());
            for (String p : source) {
                try {
                    compiled.add(Pattern.compile(p, Pattern.CASE_INSENSITIVE));
                } catch (Exception e) {
                    AiChatGameSolverClient.LOGGER.warn("Invalid player-chat pattern skipped: {}", p);
                }
            }
            compiledPlayerPatterns = compiled;
        }
        for (Pattern p : compiledPlayerPatterns) {
            if (p.matcher(plain).find()) return true;
        }
        return false;
    }

    // Distinct formatting runs over the non-blank leaves (consecutive identical-style leaves
    // count once).
    private static int countStyleSegments(class_2561 message) {
        List<class_2583> leaves = new ArrayList<>();
        collectLeafStyles(message, leaves);
        // A style counts again only when it differs from the leaf just before it. With leaf styles
        // A, A, B, A the result is 3, and with no non-blank leaves it is 0.
        int count = 0;
        class_2583 last = null;
        for (class_2583 style : leaves) {
            if (count == 0) {
                count = 1;
            } else if (!Objects.equals(last, style)) {
                count++;
            }
            last = style;
        }
        return count;
    }

    private static void collectLeafStyles(class_2561 node, List<class_2583> out) {
        // A node with an empty list is a leaf. Blank leaves are skipped, so whitespace-only pieces
        // neither add nor split segments.
        if (node.method_10855().isEmpty()) {
            if (!node.getString().isBlank()) {
                out.add(node.method_10866());
            }
        } else {
            for (class_2561 child : node.method_10855()) {
                collectLeafStyles(child, out);
            }
        }
    }
}
