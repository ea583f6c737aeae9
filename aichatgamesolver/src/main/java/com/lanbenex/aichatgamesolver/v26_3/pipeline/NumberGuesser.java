package com.lanbenex.aichatgamesolver.v26_3.pipeline;

import com.lanbenex.aichatgamesolver.v26_3.chat.ChatLine;
import com.lanbenex.aichatgamesolver.v26_3.compat.Platform;
import com.lanbenex.aichatgamesolver.v26_3.config.ModConfig;
import com.lanbenex.aichatgamesolver.v26_3.hud.StatusHud;
import com.lanbenex.aichatgamesolver.v26_3.solve.AnswerTyper;

import java.util.BitSet;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

/**
 * "Guess the number" bot: when a message mentions a number to guess and a range, it types
 * guesses, narrowing on "higher"/"lower", until the game reports the round over (see
 * {@link QuickDetect}), the guess budget or round time runs out, or no numbers are left.
 */
public final class NumberGuesser {
    /**
     * The lookarounds reject bounds that sit inside longer digit runs or decimals. Each bound has
     * at most six digits and an optional minus, so "-5-5" reads as -5 and 5.
     */
    private static final Pattern RANGE = Pattern.compile(
            "(?i)(?<![\\d.])(-?\\d{1,6})\\s*(?:and|to|-|–|—|~)\\s*(-?\\d{1,6})(?![\\d.])");
    private static final Pattern HIGHER = Pattern.compile("(?i)\\b(?:higher|bigger|greater|too\\s+low|go\\s+up)\\b");
    private static final Pattern LOWER = Pattern.compile("(?i)\\b(?:lower|smaller|less|too\\s+high|go\\s+down)\\b");
    /**
     * Only a number at the very end of the line counts.
     */
    private static final Pattern NUMBER_ONLY = Pattern.compile("(-?\\d{1,6})\\s*$");

    private static final long MAX_ROUND_MS = 90_000;

    private final Minecraft client;
    private final ModConfig config;
    private final Consumer<String> debug;

    private boolean active;
    private int lo;
    private int hi;
    private int guesses;
    /**
     * MIN_VALUE means no guess yet. It can never be a real guess, because ranges are built from at
     * most six digits.
     */
    private int lastGuess = Integer.MIN_VALUE;
    private long nextAtMs;
    private long startedAtMs;
    private long lastGuessAtMs;
    private String server;
    private BitSet tried;
    private int startLo;
    private int size;
    /** True once we've received a "higher"/"lower" hint, which switches guessing to binary search. */
    private boolean narrowed;

    public NumberGuesser(Minecraft client, ModConfig config, Consumer<String> debug) {
        this.client = client;
        this.config = config;
        this.debug = debug;
    }

    public boolean active() { return active; }

    /** Start guessing if this text announces a number game with a usable range. */
    public boolean tryStart(String burstText) {
        // Guessing only runs when answers are sent automatically.
        if (!config.numberGuessing || config.showOnly || !config.autoSend) return false;
        // Require both cue words and a range whose width is between 1 and 100000.
        final String lower = burstText.toLowerCase(Locale.ROOT);
        if (!lower.contains("number") || !lower.contains("guess")) return false;
        final Matcher m = RANGE.matcher(burstText);
        if (!m.find()) return false;
        final int a = Integer.parseInt(m.group(1));
        final int b = Integer.parseInt(m.group(2));
        lo = Math.min(a, b);
        hi = Math.max(a, b);
        // Width must be 1 to 100000, so "5 to 5" is rejected and the tried BitSet holds at most
        // 100001 bits.
        if (hi - lo < 1 || hi - lo > 100_000) return false;
        active = true;
        guesses = 0;
        lastGuess = Integer.MIN_VALUE;
        // The BitSet origin stays fixed at the first range, while lo and hi narrow later.
        startLo = lo;
        size = hi - lo + 1;
        tried = new BitSet(size);
        narrowed = false;
        startedAtMs = System.currentTimeMillis();
        nextAtMs = startedAtMs + delay();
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

    /** Adjust the guessing window from "higher"/"lower" hints, and stop when the game reports it's over. */
    public void onLine(ChatLine line) {
        if (!active) return;
        // Player messages are never treated as a hint or a result.
        if (!line.fromPlayer() && QuickDetect.isGameOver(line.plain)) {        // end check only for non-player messages
            stop("round ended");
            return;
        }
        if (line.fromPlayer()) {
            // A number at the end of a player message counts as already tried.
            final Matcher m = NUMBER_ONLY.matcher(line.plain);
            // Guesses from other players are marked so they are not repeated. Numbers outside the
            // first range are ignored by mark.
            if (m.find()) mark(Integer.parseInt(m.group(1)));
            return;
        }
        // A hint only counts as a reply to the guess we just made, within a short window.
        if (lastGuess == Integer.MIN_VALUE || System.currentTimeMillis() - lastGuessAtMs > 4000) return;
        if (HIGHER.matcher(line.plain).find()) { lo = Math.max(lo, lastGuess + 1); narrowed = true; }
        else if (LOWER.matcher(line.plain).find()) { hi = Math.min(hi, lastGuess - 1); narrowed = true; }
    }

    public void tick(long now) {
        if (!active || now < nextAtMs) return;
        if (now - startedAtMs > MAX_ROUND_MS || guesses >= config.maxGuesses || lo > hi) {
            stop(guesses >= config.maxGuesses ? "max guesses reached" : "no numbers left");
            return;
        }
        // Stops if the player is gone or the server tag changed since the round started.
        if (client.player == null || !AnswerTyper.serverTag(client).equals(server)) {
            stop("left the server");
            return;
        }

        final int g = pick();
        if (g == Integer.MIN_VALUE) {
            stop("no numbers left");
            return;
        }

        // The guess is marked before sending, so pick never offers it again.
        mark(g);
        lastGuess = g;
        lastGuessAtMs = now;
        guesses++;
        // Just a number — well under the message cap, and digits can't inject a command/mention.
        final String text = String.valueOf(g);
        if (!text.matches("-?\\d{1,6}")) {
            stop("unsafe");
            return;                      // can't happen, but keep the module exploit-proof
        }
        client.player.connection.sendChat(text);
        Platform.addRecentChat(client, String.valueOf(g));
        debug.accept("Guess " + guesses + ": " + g + " (range " + lo + "-" + hi + ")");
        // At least 800 ms plus 0–399 ms of jitter. For example, an interval of 500 gives 800–1199
        // ms.
        nextAtMs = now + Math.max(config.guessIntervalMs, 800)
                + ThreadLocalRandom.current().nextInt(400);
    }

    /**
     * Guess inside the current range. After a higher/lower hint, continue the binary search until
     * the range closes. Before that, use a random untried number.
     */
    private int pick() {
        if (narrowed) {
            // Lower midpoint, so lo=1 and hi=10 gives 5.
            final int mid = lo + (hi - lo) / 2;
            // Walk outward from the midpoint to the nearest untried value inside the range.
            for (int d = 0; d <= hi - lo; d++) {
                final int up = mid + d;
                final int down = mid - d;
                // The lower candidate is checked first, so ties go downward.
                if (down >= lo && !isTried(down)) return down;
                if (up <= hi && !isTried(up)) return up;
            }
            return Integer.MIN_VALUE;
        }

        // Two passes: count the untried numbers, then take the k-th one, so each untried number is
        // equally likely. Each pass costs up to the range width every tick.
        int free = 0;
        for (int i = lo; i <= hi; i++) if (!isTried(i)) free++;
        if (free == 0) return Integer.MIN_VALUE;
        int k = ThreadLocalRandom.current().nextInt(free);
        for (int i = lo; i <= hi; i++) if (!isTried(i) && k-- == 0) return i;
        return Integer.MIN_VALUE;
    }

    private void mark(int n) {
        // Numbers outside the first range are ignored.
        if (n >= startLo && n - startLo < size) tried.set(n - startLo);
    }

    private boolean isTried(int n) {
        return n >= startLo && n - startLo < size && tried.get(n - startLo);
    }

    private long delay() {
        final long min = Math.max(0, config.responseDelayMinMs);
        final long max = Math.max(min, config.responseDelayMaxMs);
        // The upper bound is exclusive, so max is included. When min equals max the delay is
        // fixed.
        return ThreadLocalRandom.current().nextLong(min, max + 1);
    }
}
