/*
 * Plays a chat "guess the number" round by sending numbers as chat messages. tryStart reads a
 * numeric range from an announcement and arms the round. onLine records numbers other players type
 * and narrows the range when a server hint follows our own guess. tick, called with the current
 * time, sends one guess each time it is due, until the round ends, the guess cap or the 90-second
 * limit is reached, the player changes server, or no untried number is left. A BitSet offset by
 * the starting low bound records every number seen, so picks skip numbers already tried.
 */
package com.lanbenex.aichatgamesolver.v26_2.pipeline;

import com.lanbenex.aichatgamesolver.v26_2.chat.ChatLine;
import com.lanbenex.aichatgamesolver.v26_2.compat.Platform;
import com.lanbenex.aichatgamesolver.v26_2.config.ModConfig;
import com.lanbenex.aichatgamesolver.v26_2.hud.StatusHud;
import com.lanbenex.aichatgamesolver.v26_2.solve.AnswerTyper;

import java.util.BitSet;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

public final class NumberGuesser {

    /**
     * Two 1 to 6 digit numbers, optionally negative, joined by "and", "to", a dash or a tilde,
     * with no digit or dot directly on either side; "between 1 and 100" gives 1 and 100.
     */
    private static final Pattern RANGE = Pattern.compile(
            "(?i)(?<![\\d.])(-?\\d{1,6})\\s*(?:and|to|-|–|—|~)\\s*(-?\\d{1,6})(?![\\d.])");
    private static final Pattern HIGHER = Pattern.compile("(?i)\\b(?:higher|bigger|greater|too\\s+low|go\\s+up)\\b");
    private static final Pattern LOWER  = Pattern.compile("(?i)\\b(?:lower|smaller|less|too\\s+high|go\\s+down)\\b");
    private static final Pattern NUMBER_ONLY = Pattern.compile("(-?\\d{1,6})\\s*$");

    private static final long MAX_ROUND_MS = 90_000;

    private final Minecraft client;
    private final ModConfig config;
    private final Consumer<String> debug;

    private boolean active;
    /**
     * lo and hi are the current candidate bounds and shrink with hints; lastGuess holds
     * Integer.MIN_VALUE until the first guess is sent.
     */
    private int lo, hi, guesses, lastGuess;
    private long nextAtMs, startedAtMs, lastGuessAtMs;
    private String server;
    private BitSet tried;
    /**
     * Fixed at start, so BitSet offsets stay valid after lo and hi narrow.
     */
    private int startLo, size;
    private boolean narrowed;


    public NumberGuesser(Minecraft client, ModConfig config, Consumer<String> debug) {
        this.client = client;
        this.config = config;
        this.debug = debug;
    }

    public boolean active() {return active;}

    /**
     * The text must contain both "number" and "guess" and a range whose width is 1 to 100000, so
     * "1 to 1" is rejected.
     */
    public boolean tryStart(String burstText) {
        if (!config.numberGuessing || config.showOnly || !config.autoSend) return false;
        String lower = burstText.toLowerCase(Locale.ROOT);
        if (!(lower.contains("number") && lower.contains("guess"))) return false;
        Matcher m = RANGE.matcher(burstText);
        if (!m.find()) return false;
        int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(2));
        lo = Math.min(a, b);
        hi = Math.max(a, b);
        if (hi - lo < 1 || hi - lo > 100000) return false;
        this.active = true;
        this.guesses = 0;
        this.lastGuess = Integer.MIN_VALUE;
        this.startLo = lo;
        this.size = hi - lo + 1;
        this.tried = new BitSet(size);

        this.narrowed = false;
        this.startedAtMs = System.currentTimeMillis();
        // The first guess waits a random response delay instead of going out on the next tick.
        this.nextAtMs = startedAtMs + delay();
        this.server = AnswerTyper.serverTag(client);
        debug.accept("Number game " + lo + "-" + hi + ": guessing until someone gets it");
        StatusHud.event("Guess the number " + lo + "-" + hi);
        return true;
    }

    public void stop(String why) {
        if (!active) {return;}
        this.active = false;
        debug.accept("Number game stopped: " + why);
        StatusHud.done("Number game over (" + why + ")");
    }

    public void onLine(ChatLine line) {
        if (!active) return;
        // Only a non-player game-over line ends the round, so a player typing such words does not
        // stop it.
        if (!line.fromPlayer() && QuickDetect.isGameOver(line.plain)) {stop("round ended"); return;}
        // Numbers typed by players are marked as tried
        if (line.fromPlayer()) {
            Matcher m = NUMBER_ONLY.matcher(line.plain);
            if (m.find()) mark(Integer.parseInt(m.group(1)));
            return;
        }
        // Server hints shortly after our own guess narrow the range
        if (lastGuess == Integer.MIN_VALUE || System.currentTimeMillis() - lastGuessAtMs > 4000) return;
        // Higher is tested first, so a line with both hint words raises the bound; e.g. lastGuess
        // 50 and "higher" sets lo to 51.
        if (HIGHER.matcher(line.plain).find()) { lo = Math.max(lo, lastGuess + 1); narrowed = true; }
        else if (LOWER.matcher(line.plain).find()) {hi = Math.min(hi, lastGuess - 1); narrowed = true; }
    }

    public void tick(long now) {
        if (!active || now < nextAtMs) return;
        // A timeout and an empty range both report "no numbers left".
        if (now - startedAtMs > MAX_ROUND_MS || guesses >= config.maxGuesses || lo > hi) {
            stop(guesses >= config.maxGuesses ? "max guesses reached" : "no numbers left");
            return;
        }
        // The server tag recorded at start must still match, so a guess is never sent to a
        // different server.
        if (client.player == null || !AnswerTyper.serverTag(client).equals(server)) {
            stop("left the server");
            return;
        }
        int g = pick();
        if (g == Integer.MIN_VALUE) {
            stop("no numbers left");
            return;
        }
        // Marked before sending, so the number is never picked again even if the hint is missed.
        mark(g);
        lastGuess = g;
        lastGuessAtMs = now;
        guesses++;
        String text = String.valueOf(g);
        if (!text.matches("-?\\d{1,6}")) {stop("unsafe"); return;}
        client.player.connection.sendChat(text);
        Platform.addRecentChat(client, String.valueOf(g));
        debug.accept("Guess " + guesses + ": " + g + " (range " + lo + "-" + hi + ")");
        // The next guess comes at least 800 ms later plus 0 to 399 ms of random spread.
        nextAtMs = now + Math.max(config.guessIntervalMs, 800) + ThreadLocalRandom.current().nextInt(400);
    }

    // Once narrowed, search outward from the middle; otherwise pick a random untried number
    private int pick() {
        // With lo 51 and hi 100 the middle is 75, and the order is 75, 74, 76, 73 and so on,
        // skipping tried numbers.
        if (narrowed){
            int mid = lo + ((hi - lo) / 2);
            for (int d = 0; d <= (hi - lo); d++) {
                int up = mid + d, down = mid - d;
                if (down >= lo && !isTried(down)) return down;
                if (up <= hi && !isTried(up)) return up;
            }
            return Integer.MIN_VALUE;
        }

        // Counts the untried numbers, then walks to the k-th one, so each untried number is
        // equally likely.
        int free = 0;
        for (int i = lo; i <= hi; i++) if (!isTried(i)) free++;
        if (free == 0) return Integer.MIN_VALUE;
        int k = ThreadLocalRandom.current().nextInt(free);
        for (int i = lo; i <= hi; i++) {
            if (!isTried(i) && k-- == 0) return i;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Numbers outside the starting range are ignored; with startLo 1 and size 100, 150 is not
     * stored.
     */
    private void mark(int n) {
        if (n >= startLo && n - startLo < size) {tried.set(n - startLo);}
    }

    private boolean isTried(int n) {return n >= startLo && n - startLo < size && tried.get(n - startLo);}

    /**
     * Uniform in min to max inclusive; a negative minimum is treated as 0 and a maximum below the
     * minimum is raised to it.
     */
    private long delay() {
        long min = Math.max(0, config.responseDelayMinMs);
        long max = Math.max(min, config.responseDelayMaxMs);
        return ThreadLocalRandom.current().nextLong(min, max + 1);
    }
}
