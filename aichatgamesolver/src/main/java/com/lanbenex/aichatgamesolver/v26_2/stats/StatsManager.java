/*
 * Keeps solve-round history in static state and saves it as JSON in the loader's config directory.
 * RunRecorder.finish calls record, which copies the recorder into a SolveRecord with shortened
 * text and hands it to store. store updates the bounded recent list, today's counters and the
 * lifetime totals, then schedules a background write of the whole state. load reads the same three
 * JSON sections back and skips any that are missing or have the wrong shape. The read methods
 * return copies taken under the class lock.
 */
package com.lanbenex.aichatgamesolver.v26_2.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbenex.aichatgamesolver.v26_2.AiChatGameSolverClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Local persistence + in-memory model for solve rounds. Keeps the newest
 * {@link #MAX_RECENT} rounds in detail (each with the per-phase timing map and
 * the truncated prompt/response) plus a per-day rollup of at most {@link #MAX_DAYS}
 * days, and lifetime totals. Written to
 * {@code config/aichatgamesolver_stats.json}.
 */
public final class StatsManager {
    private StatsManager() {}

    /** One solve round, as recorded by {@link #record}. */
    public static final class SolveRecord {
        public long at;
        public String server = "";
        public String gameType = "";
        public String question = "";
        public String answer;
        /** Final outcome of the round, e.g. "ANSWERED" or "ERROR". */
        public String outcome = "";
        /** Flagged → answer sent, in millis. */
        public long totalMs;
        /** Phase → millis the round spent there (only phases that ran). */
        public Map<String, Long> steps = new LinkedHashMap<>();
        /** Prompt sent to the solving model (truncated). */
        public String prompt = "";
        /** Model response (truncated). */
        public String response = "";
        /** Error message when the round errored. */
        public String error;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int MAX_RECENT = 400;
    private static final int MAX_DAYS = 800;
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("aichatgamesolver_stats.json");

    /**
     * Oldest round at the head, newest at the tail; store appends at the tail and trims from the
     * head.
     */
    private static final ArrayDeque<SolveRecord> RECENT = new ArrayDeque<>();
    /** Per-day counters; index: 0 = solved, 1 = total rounds, 2 = errors. */
    private static final LinkedHashMap<String, long[]> DAILY = new LinkedHashMap<>();
    /**
     * Lifetime counters kept apart from DAILY, so they outlive the day entries that get evicted.
     */
    private static long totalSolved;
    private static long totalRounds;
    private static long totalErrors;

    public static synchronized void load() {
        try {
            if (!Files.exists(FILE)) {
                return;
            }
            // Parse errors and a non-object root throw here and end up in the catch below, leaving
            // whatever state was already loaded.
            JsonObject root = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
            if (root.has("recent") && root.get("recent").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("recent")) {
                    SolveRecord r = GSON.fromJson(el, SolveRecord.class);
                    // Records are appended in file order, which is oldest-first as saveNow writes
                    // them.
                    if (r != null) RECENT.addLast(r);
                }
            }
            if (root.has("daily") && root.get("daily").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("daily").entrySet()) {
                    // A daily entry is kept only if it has exactly three counters, matching the
                    // solved/rounds/errors layout that store indexes into.
                    if (e.getValue().isJsonArray() && e.getValue().getAsJsonArray().size() == 3) {
                        DAILY.put(e.getKey(), GSON.fromJson(e.getValue(), long[].class));
                    }
                }
            }
            if (root.has("totals") && root.get("totals").isJsonArray()) {
                long[] t = GSON.fromJson(root.get("totals"), long[].class);
                if (t != null && t.length == 3) {
                    totalSolved = t[0];
                    totalRounds = t[1];
                    totalErrors = t[2];
                }
            }
        } catch (Exception e) {
            AiChatGameSolverClient.LOGGER.error("Failed to load solve stats", e);
        }
    }

    /**
     * Not synchronized itself: it only reads the recorder and builds a new object, and the shared
     * state is touched in store under the lock.
     */
    public static void record(RunRecorder rec) {
        SolveRecord r = new SolveRecord();
        r.at = rec.flaggedAtMs;
        r.server = rec.server;
        r.gameType = rec.gameType == null ? "" : rec.gameType;
        r.question = truncate(rec.block, 400);
        r.answer = rec.answer;
        r.outcome = rec.outcome();
        r.totalMs = rec.totalMs();
        r.steps = rec.steps();
        r.prompt = truncate(rec.prompt, 400);
        r.response = truncate(rec.response, 400);
        r.error = rec.error;
        store(r);
    }

    /**
     * Every call counts one round; an outcome other than "ANSWERED" or "ERROR", such as "STALE",
     * raises only the round counters.
     */
    private static synchronized void store(SolveRecord r) {
        RECENT.addLast(r);
        while (RECENT.size() > MAX_RECENT) {
            RECENT.removeFirst();
        }
        // The key is today's ISO date in the system's default time zone, so a round is filed by
        // when it was stored, not by its flagged time.
        long[] d = DAILY.computeIfAbsent(LocalDate.now().toString(), k -> new long[3]);
        d[1]++;
        if ("ANSWERED".equals(r.outcome)) {
            d[0]++;
            totalSolved++;
        }
        if ("ERROR".equals(r.outcome)) {
            d[2]++;
            totalErrors++;
        }
        totalRounds++;
        // DAILY keeps insertion order, so this evicts the earliest-added day; with 801 keys, one
        // is removed and 800 remain.
        while (DAILY.size() > MAX_DAYS) {
            DAILY.remove(DAILY.keySet().iterator().next());
        }
        saveAsync();
    }

    private static void saveAsync() {
        // Runs saveNow on the common fork-join pool, so the caller does not wait on disk I/O;
        // failures are only logged there.
        CompletableFuture.runAsync(StatsManager::saveNow);
    }

    /**
     * Synchronized on the same class lock as store and clearAll, so a snapshot is never taken
     * while those methods are changing the collections.
     */
    private static synchronized void saveNow() {
        try {
            Files.createDirectories(FILE.getParent());
            JsonObject root = new JsonObject();

            JsonArray recent = new JsonArray();
            for (SolveRecord r : RECENT) {
                recent.add(GSON.toJsonTree(r));
            }
            root.add("recent", recent);

            JsonObject daily = new JsonObject();
            for (Map.Entry<String, long[]> e : DAILY.entrySet()) {
                daily.add(e.getKey(), GSON.toJsonTree(e.getValue()));
            }
            root.add("daily", daily);

            root.add("totals", GSON.toJsonTree(new long[]{totalSolved, totalRounds, totalErrors}));
            // The whole file is rewritten on each save, from the full current state.
            Files.writeString(FILE, GSON.toJson(root));
        } catch (Exception e) {
            AiChatGameSolverClient.LOGGER.error("Failed to save solve stats", e);
        }
    }

    /** Newest-first copy of the detailed recent rounds. */
    public static synchronized List<SolveRecord> recentNewestFirst() {
        // Copies under the lock so callers can iterate while store keeps appending.
        List<SolveRecord> out = new ArrayList<>(RECENT);
        Collections.reverse(out);
        return out;
    }

    /**
     * Order matches the "totals" array in the file: solved, rounds, errors.
     */
    public static synchronized long[] totals() {
        return new long[]{totalSolved, totalRounds, totalErrors};
    }

    /** Copy of the per-day map, ISO date → {@code [solved, rounds, errors]}, oldest-first. */
    public static synchronized LinkedHashMap<String, long[]> dailySnapshot() {
        return new LinkedHashMap<>(DAILY);
    }

    /**
     * The save is still scheduled, so the file is overwritten with empty sections rather than left
     * with old data.
     */
    public static synchronized void clearAll() {
        RECENT.clear();
        DAILY.clear();
        totalSolved = totalRounds = totalErrors = 0;
        saveAsync();
    }

    private static String truncate(String s, int max) {
        if (s == null) return "";
        // With max 400, a 500-character string becomes its first 400 characters plus "…" (401
        // characters); one of exactly 400 is returned unchanged.
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
