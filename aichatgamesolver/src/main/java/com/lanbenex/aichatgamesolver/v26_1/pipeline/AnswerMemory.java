package com.lanbenex.aichatgamesolver.v26_1.pipeline;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanbenex.aichatgamesolver.v26_1.AiChatGameSolverClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Cross-session learning. Answers are remembered, keyed by what was asked, and persisted to disk,
 * so when the same scramble/question comes up later (in any session) the answer can be looked up.
 *
 * Bounded so the file (and the in-memory map) can't grow without limit.
 */
public final class AnswerMemory {

    private AnswerMemory() {}

    private static final int MAX_ENTRIES = 5000;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once at class load, inside Fabric's config directory.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("aichatgamesolver_answers.json");

    /** key -> answer, insertion-ordered; remember() re-inserts, so the oldest are evicted first. */
    private static final LinkedHashMap<String, String> answers = new LinkedHashMap<>();
    /** Tail of the save chain; each write starts only after the previous one has finished. */
    private static CompletableFuture<Void> pendingSave = CompletableFuture.completedFuture(null);

    /** Reads the saved answers from disk. */
    public static synchronized void load() {
        // The map is cleared first, so a reload replaces the contents rather than merging; a
        // missing or unreadable file leaves it empty.
        answers.clear();
        try {
            if (!Files.exists(FILE)) return;
            Map<String, String> read = GSON.fromJson(Files.readString(FILE),
                    new TypeToken<LinkedHashMap<String, String>>() {}.getType());
            // Gson returns null for an empty file. The 5000 cap is not applied here, only in
            // remember().
            if (read != null) answers.putAll(read);
        } catch (Exception e) {
            AiChatGameSolverClient.LOGGER.error("Failed to read learned answers", e);
        }
    }

    /** The remembered answer for this question, or null if we've never solved it. */
    public static synchronized String lookup(String key) {
        return key == null ? null : answers.get(key);
    }

    /** Remembers an answer for this question, and persists it. */
    public static synchronized void remember(String key, String answer) {
        // Blank answers are ignored, so an empty reply never overwrites a stored one.
        if (key == null || answer == null || answer.isBlank()) return;
        answers.remove(key);               // re-insert so it counts as most-recent
        answers.put(key, answer.strip());
        Iterator<String> it = answers.keySet().iterator();
        // Each put grows the map by at most one, so this normally evicts a single oldest key.
        while (answers.size() > MAX_ENTRIES && it.hasNext()) {   // evict oldest
            it.next();
            it.remove();
        }
        saveAsync();
    }

    public static synchronized int size() {
        return answers.size();
    }

    public static synchronized void clear() {
        answers.clear();
        saveAsync();
    }

    /**
     * Serialising under the class lock (reentrant when called from the synchronized methods) gives
     * a consistent snapshot; the file write runs later on the common pool.
     */
    private static void saveAsync() {
        final String json;
        synchronized (AnswerMemory.class) {
            json = GSON.toJson(answers);
        }
        pendingSave = pendingSave.thenRunAsync(() -> {
            try {
                Files.createDirectories(FILE.getParent());
                Files.writeString(FILE, json);
            } catch (Exception e) {
                // A failed write is only logged; the in-memory map keeps the new state.
                AiChatGameSolverClient.LOGGER.error("Failed to save learned answers", e);
            }
        });
    }
}
