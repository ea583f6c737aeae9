package com.lanbenex.aichatgamesolver.v26_1.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbenex.aichatgamesolver.v26_1.AiChatGameSolverClient;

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

public final class StatsManager {

    private StatsManager() {
    }

    public static final class SolveRecord {
        public long at;
        public String server = "";
        public String gameType = "";
        public String question = "";
        public String answer;
        public String outcome = "";
        public long totalMs;
        public Map<String, Long> steps = new LinkedHashMap<>();
        public String prompt = "";
        public String response = "";
        public String error;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int MAX_RECENT = 400;
    private static final int MAX_DAYS = 800;
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("aichatgamesolver_stats.json");

    private static final ArrayDeque<SolveRecord> RECENT = new ArrayDeque<>();
    // Per-day counters: [solved, rounds, errors]
    private static final LinkedHashMap<String, long[]> DAILY = new LinkedHashMap<>();
    private static long totalSolved;
    private static long totalRounds;
    private static long totalErrors;

    public static synchronized void load() {
        try {
            if (!Files.exists(FILE)) {
                return;
            }
            JsonObject root = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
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
        while (DAILY.size() > MAX_DAYS) {
            DAILY.remove(DAILY.keySet().iterator().next());
        }

        saveAsync();
    }

    private static void saveAsync() {
        CompletableFuture.runAsync(StatsManager::saveNow);
    }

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

            Files.writeString(FILE, GSON.toJson(root));
        } catch (Exception e) {
            AiChatGameSolverClient.LOGGER.error("Failed to save solve stats", e);
        }
    }

    public static synchronized List<SolveRecord> recentNewestFirst() {
        List<SolveRecord> out = new ArrayList<>(RECENT);
        Collections.reverse(out);
        return out;
    }

    public static synchronized long[] totals() {
        return new long[]{totalSolved, totalRounds, totalErrors};
    }

    public static synchronized LinkedHashMap<String, long[]> dailySnapshot() {
        return new LinkedHashMap<>(DAILY);
    }

    public static synchronized void clearAll() {
        RECENT.clear();
        DAILY.clear();
        totalSolved = 0;
        totalRounds = 0;
        totalErrors = 0;
        saveAsync();
    }

    private static String truncate(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() <= max ? s : s.substring(0, max) + "\u2026";
    }
}
