package com.lanbenex.aichatgamesolver.v1_21_11.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbenex.aichatgamesolver.v1_21_11.AiChatGameSolverClient;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Persistent solve statistics plus the in-memory list of recent runs.
 *
 * <p><b>Storage</b> lives in aichatgamesolver_stats.json in the config
 * directory: a capped list of the most recent {@link SolveRecord}s plus a
 * per-local-day aggregate (answered / questions / errors) and lifetime
 * totals. Writes are asynchronous; file errors are only logged.
 *
 * <p><b>In-memory bounds:</b> the newest {@value MAX_RECENT} records and
 * last {@value MAX_DAYS} days.
 *
 * <p><b>Threading:</b> {@link #record} and the accessors are synchronized and
 * cheap; file writes run on the common async pool.
 */
public final class StatsManager {

    /** One completed solve run. Also the persisted JSON shape. */
    public static final class SolveRecord {
        public long at;                                  // epoch ms (flag time)
        public String server = "";
        public String gameType = "";
        public String question = "";                     // truncated block text
        public String answer;
        public String outcome = "";                      // RunRecorder outcome
        public long totalMs;                             // flag -> end
        public Map<String, Long> steps = new LinkedHashMap<>();
        public String prompt = "";                       // truncated prompt
        public String response = "";                     // truncated response text
        public String error;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int MAX_RECENT = 400;
    private static final int MAX_DAYS = 800;
    private static final java.nio.file.Path FILE = net.fabricmc.loader.api.FabricLoader.getInstance()
            .getConfigDir().resolve("aichatgamesolver_stats.json");

    private static final java.util.ArrayDeque<SolveRecord> RECENT = new java.util.ArrayDeque<>();
    // local date -> {answered, questions, errors}; LinkedHashMap keeps oldest first.
    private static final LinkedHashMap<String, long[]> DAILY = new LinkedHashMap<>();
    private static long totalSolved;
    private static long totalRounds;
    private static long totalErrors;

    private StatsManager() {}

    /** Loads the stats file on the calling thread, adding to what is in memory. */
    public static synchronized void load() {
        try {
            if (!java.nio.file.Files.exists(FILE)) {
                return;
            }
            JsonObject root = JsonParser.parseString(java.nio.file.Files.readString(FILE)).getAsJsonObject();
            if (root.has("recent") && root.get("recent").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("recent")) {
                    SolveRecord r = GSON.fromJson(el, SolveRecord.class);
                    if (r != null) {
                        RECENT.addLast(r);
                    }
                }
            }
            if (root.has("daily") && root.get("daily").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("daily").entrySet()) {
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

    /** Converts a finished {@link RunRecorder} into a stored record. Any thread. */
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

    private static synchronized void store(SolveRecord r) {
        RECENT.addLast(r);
        while (RECENT.size() > MAX_RECENT) {
            RECENT.removeFirst();
        }

        String day = LocalDate.now().toString();
        long[] d = DAILY.computeIfAbsent(day, k -> new long[3]);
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
        while (DAILY.size() > MAX_DAYS) {
            DAILY.remove(DAILY.keySet().iterator().next());
        }
        saveAsync();
    }

    private static void saveAsync() {
        java.util.concurrent.CompletableFuture.runAsync(StatsManager::saveNow);
    }

    private static synchronized void saveNow() {
        try {
            java.nio.file.Files.createDirectories(FILE.getParent());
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
            java.nio.file.Files.writeString(FILE, GSON.toJson(root));
        } catch (Exception e) {
            AiChatGameSolverClient.LOGGER.error("Failed to save solve stats", e);
        }
    }

    /** Snapshot (newest first). Any thread. */
    public static synchronized List<SolveRecord> recentNewestFirst() {
        List<SolveRecord> out = new ArrayList<>(RECENT);
        Collections.reverse(out);
        return out;
    }

    /** {solved, rounds, errors} lifetime totals. Any thread. */
    public static synchronized long[] totals() {
        return new long[]{totalSolved, totalRounds, totalErrors};
    }

    /** Per-day snapshot oldest first; the value arrays are shared, not copied. Any thread. */
    public static synchronized LinkedHashMap<String, long[]> dailySnapshot() {
        return new LinkedHashMap<>(DAILY);
    }

    /** Wipes all records and totals and saves the empty state. Any thread. */
    public static synchronized void clearAll() {
        RECENT.clear();
        DAILY.clear();
        totalSolved = totalRounds = totalErrors = 0;
        saveAsync();
    }

    private static String truncate(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
