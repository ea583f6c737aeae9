package com.lanbenex.aichatgamesolver.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbenex.aichatgamesolver.AiChatGameSolverClient;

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
 * Thread-safe recorder + accessor for solve history, persisted as a readable JSON file at
 * {@code config/aichatgamesolver_stats.json}. Keeps a rolling window of recent rounds
 * plus a per-day rollup and lifetime totals.
 */
public final class StatsManager {
	private StatsManager() {
	}

	/** One solve round as stored on disk. Also serves as the Gson target for loading. */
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
	/** Most recent rounds kept (oldest dropped beyond this). */
	private static final int MAX_RECENT = 400;
	/** How many days of per-day rollup to retain (oldest dropped beyond this). */
	private static final int MAX_DAYS = 800;
	private static final Path FILE =
			FabricLoader.getInstance().getConfigDir().resolve("aichatgamesolver_stats.json");
	/** Ascending (oldest first); reversed for display. */
	private static final ArrayDeque<SolveRecord> RECENT = new ArrayDeque<>();
	/** isoDate -> {answered, rounds, errors}. Insertion-ordered (oldest day first). */
	private static final LinkedHashMap<String, long[]> DAILY = new LinkedHashMap<>();
	private static long totalSolved;
	private static long totalRounds;
	private static long totalErrors;

	/** Loads the persisted history. Tolerates a missing or corrupt file. */
	public static synchronized void load() {
		try {
			if (!java.nio.file.Files.exists(FILE)) {
				return;
			}
			final JsonObject root = JsonParser.parseString(java.nio.file.Files.readString(FILE))
					.getAsJsonObject();
			if (root.has("recent") && root.get("recent").isJsonArray()) {
				for (final JsonElement el : root.getAsJsonArray("recent")) {
					final SolveRecord r = GSON.fromJson(el, SolveRecord.class);
					if (r != null) {
						RECENT.addLast(r);
					}
				}
			}
			if (root.has("daily") && root.get("daily").isJsonObject()) {
				// insertion order = file order = oldest day first, preserving time order
				for (final Map.Entry<String, JsonElement> e : root.getAsJsonObject("daily").entrySet()) {
					if (e.getValue().isJsonArray() && e.getValue().getAsJsonArray().size() == 3) {
						DAILY.put(e.getKey(), GSON.fromJson(e.getValue(), long[].class));
					}
				}
			}
			if (root.has("totals") && root.get("totals").isJsonArray()) {
				final long[] t = GSON.fromJson(root.get("totals"), long[].class);
				if (t != null && t.length == 3) {
					totalSolved = t[0];
					totalRounds = t[1];
					totalErrors = t[2];
				}
			}
		} catch (final Exception e) {
			AiChatGameSolverClient.LOGGER.error("Failed to load solve stats", e);
		}
	}

	/** Records a finished round and persists asynchronously. */
	public static void record(final RunRecorder rec) {
		final SolveRecord r = new SolveRecord();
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

	private static synchronized void store(final SolveRecord r) {
		RECENT.addLast(r);
		while (RECENT.size() > MAX_RECENT) {
			RECENT.removeFirst();
		}

		// [ANSWERED, rounds, ERRORS]
		final long[] d = DAILY.computeIfAbsent(LocalDate.now().toString(), k -> new long[3]);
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
		// Bound the per-day rollup so the file stays small indefinitely.
		while (DAILY.size() > MAX_DAYS) {
			final String oldest = DAILY.keySet().iterator().next();
			DAILY.remove(oldest);
		}
		saveAsync();
	}

	private static void saveAsync() {
		// Serialize and write under the lock on a background thread.
		CompletableFuture.runAsync(StatsManager::saveNow);
	}

	private static synchronized void saveNow() {
		try {
			Files.createDirectories(FILE.getParent());
			final JsonObject root = new JsonObject();
			final JsonArray recent = new JsonArray();
			for (final SolveRecord r : RECENT) {
				recent.add(GSON.toJsonTree(r));
			}
			root.add("recent", recent);
			final JsonObject daily = new JsonObject();
			for (final Map.Entry<String, long[]> e : DAILY.entrySet()) {
				daily.add(e.getKey(), GSON.toJsonTree(e.getValue()));
			}
			root.add("daily", daily);
			root.add("totals", GSON.toJsonTree(new long[] { totalSolved, totalRounds, totalErrors }));
			java.nio.file.Files.writeString(FILE, GSON.toJson(root));
		} catch (final Exception e) {
			AiChatGameSolverClient.LOGGER.error("Failed to save solve stats", e);
		}
	}

	/** Newest-first snapshot of recent rounds. */
	public static synchronized List<SolveRecord> recentNewestFirst() {
		final List<SolveRecord> out = new ArrayList<>(RECENT);
		Collections.reverse(out);
		return out;
	}

	/** {solved, rounds, errors} lifetime totals. */
	public static synchronized long[] totals() {
		return new long[] { totalSolved, totalRounds, totalErrors };
	}

	/** Copy of the per-day rollup (oldest first). */
	public static synchronized LinkedHashMap<String, long[]> dailySnapshot() {
		return new LinkedHashMap<>(DAILY);
	}

	/** Wipes all history and persists the empty state. */
	public static synchronized void clearAll() {
		RECENT.clear();
		DAILY.clear();
		totalSolved = 0;
		totalRounds = 0;
		totalErrors = 0;
		saveAsync();
	}

	private static String truncate(final String s, final int max) {
		if (s == null) {
			return "";
		}
		return s.length() <= max ? s : s.substring(0, max) + "…";
	}
}
