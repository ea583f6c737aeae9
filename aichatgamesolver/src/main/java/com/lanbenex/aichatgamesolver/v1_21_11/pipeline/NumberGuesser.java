package com.lanbenex.aichatgamesolver.v1_21_11.pipeline;

import com.lanbenex.aichatgamesolver.v1_21_11.chat.ChatLine;
import com.lanbenex.aichatgamesolver.v1_21_11.compat.Platform;
import com.lanbenex.aichatgamesolver.v1_21_11.config.ModConfig;
import com.lanbenex.aichatgamesolver.v1_21_11.hud.StatusHud;
import com.lanbenex.aichatgamesolver.v1_21_11.solve.AnswerTyper;

import java.util.BitSet;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;

/**
 * Plays "guess the number" rounds. Until a hint arrives it guesses random untried numbers in
 * the announced range; every number tried by us or another player is remembered. After a
 * "higher"/"lower" hint that answers our own guess, it picks the untried number nearest the
 * middle of the narrowed range.
 */
public final class NumberGuesser {

    // "guess a number within 1 and 500" / "between -10 and 10" / "1-50"
    private static final Pattern RANGE = Pattern.compile(
            "(?i)(?<![\\d.])(-?\\d{1,6})\\s*(?:and|to|-|\u2013|\u2014|~)\\s*(-?\\d{1,6})(?![\\d.])");
    private static final Pattern HIGHER =
            Pattern.compile("(?i)\\b(?:higher|bigger|greater|too\\s+low|go\\s+up)\\b");
    private static final Pattern LOWER =
            Pattern.compile("(?i)\\b(?:lower|smaller|less|too\\s+high|go\\s+down)\\b");
    /** A round is given up after this long. */
    private static final long MAX_ROUND_MS = 90_000;

    /** A number at the end of a chat message. */
    private static final Pattern NUMBER_ONLY = Pattern.compile("(-?\\d{1,6})\\s*$");

    private final class_310 client;
    private final ModConfig config;
    private final Consumer<String> debug;

    private boolean active;
    private int lo, hi, guesses;
    private int lastGuess;
    private long nextAtMs, startedAtMs, lastGuessAtMs;
    private String server;
    private BitSet tried; // tried[i] = (startLo+i) already tested
    private int startLo, size;
    private boolean narrowed;

    public NumberGuesser(class_310 client, ModConfig config, Consumer<String> debug) {
        this.client = client;
        this.config = config;
        this.debug = debug;
    }

    public boolean active() {
        return active;
    }

    /** Called with a whole burst; true when it is a numbers game and we took it over. */
    public boolean tryStart(String burstText) {
        // Only plays when answers are sent automatically.
        if (!config.numberGuessing || config.showOnly || !config.autoSend) return false;
        String lower = burstText.toLowerCase(Locale.ROOT);
        if (!(lower.contains("number") && lower.contains("guess"))) return false;
        Matcher m = RANGE.matcher(burstText);
        if (!m.find()) return false;
        int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(2));
        lo = Math.min(a, b);
        hi = Math.max(a, b);
        long span = (long) hi - lo;
        // the range must span between 1 and 100000
        if (span < 1 || span > 100_000) return false;

        active = true;
        guesses = 0;
        lastGuess = Integer.MIN_VALUE;
        startLo = lo;
        size = (int) span + 1;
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

    /** Chat feed: a number typed by a player is a guess; higher/lower is a hint. */
    public void onLine(ChatLine line) {
        if (!active) return;
        if (!line.fromPlayer() && QuickDetect.isGameOver(line.plain)) {
            stop("round ended");
            return;
        }
        if (line.fromPlayer()) {
            // Someone's number guess: don't repeat it
            Matcher m = NUMBER_ONLY.matcher(line.plain);
            if (m.find()) mark(Integer.parseInt(m.group(1)));
            return;
        }
        // A hint counts only when it comes within a few seconds of our last guess.
        if (lastGuess == Integer.MIN_VALUE || System.currentTimeMillis() - lastGuessAtMs > 4000L) return;
        if (HIGHER.matcher(line.plain).find()) {
            lo = Math.max(lo, lastGuess + 1);
            narrowed = true;
        } else if (LOWER.matcher(line.plain).find()) {
            hi = Math.min(hi, lastGuess - 1);
            narrowed = true;
        }
    }

    public void tick(long now) {
        if (!active || now < nextAtMs) return;
        if (now - startedAtMs > MAX_ROUND_MS || guesses >= config.maxGuesses || lo > hi) {
            stop(guesses >= config.maxGuesses ? "max guesses reached" : "no numbers left");
            return;
        }
        if (client.field_1724 == null || !AnswerTyper.serverTag(client).equals(server)) {
            stop("left the server");
            return;
        }
        int g = pick();
        if (g == Integer.MIN_VALUE) {
            stop("no numbers left");
            return;
        }
        mark(g);
        lastGuess = g;
        lastGuessAtMs = now;
        guesses++;
        // Only ever send plain digits.
        String text = String.valueOf(g);
        if (!text.matches("-?\\d{1,6}")) {
            stop("unsafe");
            return;
        }
        client.field_1724.field_3944.method_45729(text);
        Platform.addRecentChat(client, String.valueOf(g));
        debug.accept("Guess " + guesses + ": " + g + " (range " + lo + "-" + hi + ")");
        nextAtMs = now + Math.max(config.guessIntervalMs, 800) + ThreadLocalRandom.current().nextInt(400);
    }

    private int pick() {
        if (narrowed) {
            int mid = lo + (hi - lo) / 2;
            for (int d = 0; d <= hi - lo; d++) { // nearest untried number on either side of mid
                int up = mid + d, down = mid - d;
                if (down >= lo && !isTried(down)) return down;
                if (up <= hi && !isTried(up)) return up;
            }
            return Integer.MIN_VALUE;
        }
        int free = 0;
        for (int i = lo; i <= hi; i++) if (!isTried(i)) free++;
        if (free == 0) return Integer.MIN_VALUE;
        int k = ThreadLocalRandom.current().nextInt(free);
        for (int i = lo; i <= hi; i++) {
            if (!isTried(i) && k-- == 0) return i;
        }
        return Integer.MIN_VALUE; // unreachable
    }

    private void mark(int n) {
        if (n >= startLo && n - startLo < size) tried.set(n - startLo);
    }

    private boolean isTried(int n) {
        return n >= startLo && n - startLo < size && tried.get(n - startLo);
    }

    private long delay() {
        long min = Math.max(0, config.responseDelayMinMs);
        long max = Math.max(min, config.responseDelayMaxMs);
        return ThreadLocalRandom.current().nextLong(min, max + 1);
    }
}
