package com.lanbenex.aichatgamesolver.v26_1.pipeline;

import com.lanbenex.aichatgamesolver.v26_1.chat.ChatLine;
import com.lanbenex.aichatgamesolver.v26_1.compat.Platform;
import com.lanbenex.aichatgamesolver.v26_1.config.ModConfig;
import com.lanbenex.aichatgamesolver.v26_1.hud.StatusHud;
import com.lanbenex.aichatgamesolver.v26_1.solve.AnswerTyper;

import java.util.BitSet;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

/**
 * Plays "guess the number" games: parses the announced range, then sends
 * guesses until the round ends, the guess limit or time limit is reached,
 * or no numbers are left. Picks are random over untried numbers until a
 * higher/lower hint narrows the range, then they walk outward from the
 * middle of what is left. Numbers other players guess are not tried again.
 */
public final class NumberGuesser {

    // Range like "1 and 1000", "1 to 1000", "1-1000".
    private static final Pattern RANGE = Pattern.compile(
            "(?i)(?<![\\d.])(-?\\d{1,6})\\s*(?:and|to|-|\u2013|\u2014|~)\\s*(-?\\d{1,6})(?![\\d.])");
    // Server hints after a guess.
    private static final Pattern HIGHER = Pattern.compile(
            "(?i)\\b(?:higher|bigger|greater|too\\s+low|go\\s+up)\\b");
    private static final Pattern LOWER = Pattern.compile(
            "(?i)\\b(?:lower|smaller|less|too\\s+high|go\\s+down)\\b");
    // A number at the end of a player's chat line, taken as their guess.
    private static final Pattern NUMBER_ONLY = Pattern.compile(
            "(-?\\d{1,6})\\s*$");
    // Longest a round is played.
    private static final long MAX_ROUND_MS = 90_000L;

    private final Minecraft client;
    private final ModConfig config;
    private final Consumer<String> debug;

    private boolean active;
    private int lo, hi;
    private int guesses;
    private int lastGuess;
    private long nextAtMs;
    private long startedAtMs;
    private long lastGuessAtMs;
    private String server;
    // Tried numbers, stored as offsets from startLo.
    private BitSet tried;
    private int startLo;
    private int size;
    /** False while no hint has narrowed the range and any pick is fair. */
    private boolean narrowed;

    public NumberGuesser(Minecraft client, ModConfig config, Consumer<String> debug) {
        this.client = client;
        this.config = config;
        this.debug = debug;
    }

    public boolean active() { return active; }

    /** Try to parse a burst of chat into a number range and start. */
    public boolean tryStart(String burstText) {
        if (!config.numberGuessing || config.showOnly || !config.autoSend) return false;
        String lower = burstText.toLowerCase(Locale.ROOT);
        // Require the subject, not just the verb — "between x and y" on its
        // own is far too common in ordinary chat.
        if (!(lower.contains("number") && lower.contains("guess"))) return false;
        Matcher m = RANGE.matcher(burstText);
        if (!m.find()) return false;
        int a = Integer.parseInt(m.group(1));
        int b = Integer.parseInt(m.group(2));
        lo = Math.min(a, b);
        hi = Math.max(a, b);
        // Only ranges with a span between 1 and 100000.
        if (hi - lo < 1 || hi - lo > 100_000) return false;
        active = true;
        guesses = 0;
        // MIN_VALUE means no guess yet, so hints are ignored until we have guessed. pick also
        // returns it for "none"; it cannot clash, since parsed values are at least -999999.
        lastGuess = Integer.MIN_VALUE;
        // startLo and size stay fixed for the round. lo and hi narrow, but the tried offsets keep
        // referring to the first range.
        startLo = lo;
        size = hi - lo + 1;
        tried = new BitSet(size);
        narrowed = false;
        startedAtMs = System.currentTimeMillis();
        nextAtMs = startedAtMs + delay();
        // tick compares against this and stops if the player is on another server.
        server = AnswerTyper.serverTag(client);
        debug.accept("Number game " + lo + "-" + hi + ": guessing until someone gets it");
        StatusHud.event("Guess the number " + lo + "-" + hi);
        return true;
    }

    public void stop(String why) {
        if (!active) return;
        active = false;
        debug.accept("Number game stopped: " + why);
        StatusHud.done("Number game over (" + why + ")");
    }

    /**
     * Every chat line while active. A game-over line from the server stops the
     * round. A player's number is marked as tried. A higher/lower hint within
     * 4s of our last guess narrows the range.
     */
    public void onLine(ChatLine line) {
        if (!active) return;
        // Only non-player lines can end the round, and they are checked before hints.
        if (!line.fromPlayer() && QuickDetect.isGameOver(line.plain)) {
            stop("round ended");
            return;
        }
        if (line.fromPlayer()) {
            Matcher num = NUMBER_ONLY.matcher(line.plain);
            // Numbers outside the original range are ignored by mark.
            if (num.find()) mark(Integer.parseInt(num.group(1)));
            return;
        }
        // The 4s window ties a hint to our latest guess. Hints only ever shrink the range: last
        // guess 500 with "higher" gives lo = 501.
        if (lastGuess != Integer.MIN_VALUE
                && System.currentTimeMillis() - lastGuessAtMs <= 4000L) {
            if (HIGHER.matcher(line.plain).find()) {
                lo = Math.max(lo, lastGuess + 1);
                narrowed = true;
            } else if (LOWER.matcher(line.plain).find()) {
                hi = Math.min(hi, lastGuess - 1);
                narrowed = true;
            }
        }
    }

    /** Send the next guess when it is due. */
    public void tick(long now) {
        if (!active || now < nextAtMs) return;
        // If hints cross (lo > hi), every remaining number is ruled out and the round stops.
        if (now - startedAtMs > MAX_ROUND_MS || guesses >= config.maxGuesses || lo > hi) {
            stop(guesses >= config.maxGuesses ? "max guesses reached" : "no numbers left");
            return;
        }
        if (client.player == null || !AnswerTyper.serverTag(client).equals(server)) {
            stop("left the server");
            return;
        }
        int guess = pick();
        if (guess == Integer.MIN_VALUE) { stop("no numbers left"); return; }
        // Marked before sending, so this number is never picked again.
        mark(guess);
        lastGuess = guess;
        lastGuessAtMs = now;
        guesses++;
        // Only ever send a plain number.
        String text = String.valueOf(guess);
        if (!text.matches("-?\\d{1,6}")) { stop("unsafe"); return; }
        client.player.connection.sendChat(text);
        Platform.addRecentChat(client, String.valueOf(guess));
        debug.accept("Guess " + guesses + ": " + guess + " (range " + lo + "-" + hi + ")");
        // At least 800ms plus 0-399ms of jitter. With guessIntervalMs 500, the next guess comes
        // after 800-1199ms.
        nextAtMs = now + Math.max(config.guessIntervalMs, 800)
                + ThreadLocalRandom.current().nextInt(400);
    }

    private int pick() {
        if (narrowed) {
            int mid = lo + (hi - lo) / 2;
            // Walks out from the middle, lower side first. With lo=1 and hi=10 the order is 5, 6,
            // 4, 7, 3, … skipping tried numbers.
            for (int offset = 0; offset <= hi - lo; offset++) {
                int up = mid + offset, down = mid - offset;
                if (down >= lo && !isTried(down)) return down;
                if (up <= hi && !isTried(up)) return up;
            }
            return Integer.MIN_VALUE;
        }

        // Uniform over untried numbers: count them, then take the skip-th one in a second pass.
        int free = 0;
        for (int i = lo; i <= hi; i++) if (!isTried(i)) free++;
        if (free == 0) return Integer.MIN_VALUE;
        int skip = ThreadLocalRandom.current().nextInt(free);
        for (int i = lo; i <= hi; i++) {
            if (!isTried(i) && skip-- == 0) return i;
        }
        return Integer.MIN_VALUE;
    }

    private void mark(int value) {
        // Offsets from startLo. Values outside the original range are neither stored nor reported
        // as tried.
        if (value >= startLo && value - startLo < size) tried.set(value - startLo);
    }

    private boolean isTried(int value) {
        return value >= startLo && value - startLo < size && tried.get(value - startLo);
    }

    private long delay() {
        // Negative minimums clamp to 0, and max is at least min. With min 300 and max 100 the
        // delay is always 300ms. nextLong's upper bound is exclusive, hence max + 1.
        long min = Math.max(0, config.responseDelayMinMs);
        long max = Math.max(min, config.responseDelayMaxMs);
        return ThreadLocalRandom.current().nextLong(min, max + 1);
    }
}
