package com.lanbenex.aichatgamesolver.v1_21_11.pipeline;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanbenex.aichatgamesolver.v1_21_11.AiChatGameSolverClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Persistent answer memory: round-key -> accepted answer, cached to disk so the mod
 * answers instantly next time an identical round appears.
 */
public final class AnswerMemory {
    private AnswerMemory() {}

    /**
     * Caps the file size; the oldest learned answer is evicted first.
     */
    private static final int MAX_ENTRIES = 5000;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE =
            FabricLoader.getInstance().getConfigDir().resolve("aichatgamesolver_answers.json");

    /** Insertion-ordered; re-learning moves a key to the end, so eviction drops the oldest learned answer. */
    private static final LinkedHashMap<String, String> answers = new LinkedHashMap<>();
    /** Tail of the save chain; each write starts only after the previous one has finished. */
    private static CompletableFuture<Void> pendingSave = CompletableFuture.completedFuture(null);

    /**
     * Clears first, so a missing or unreadable file leaves memory empty rather than stale.
     */
    public static synchronized void load() {
        answers.clear();
        try {
            if (!Files.exists(FILE)) return;
            // The TypeToken keeps the generic map type for Gson; a plain class literal would lose
            // it.
            Map<String, String> read = GSON.fromJson(Files.readString(FILE),
                    new TypeToken<LinkedHashMap<String, String>>() {}.getType());
            if (read != null) answers.putAll(read);
        } catch (Exception e) {
            AiChatGameSolverClient.LOGGER.error("Failed to read learned answers", e);
        }
    }

    /** Returns the remembered answer for this round, or null. */
    public static synchronized String lookup(String key) {
        return key == null ? null : answers.get(key);
    }

    public static synchronized void remember(String key, String answer) {
        if (key == null || answer == null || answer.isBlank()) return;
        answers.remove(key); // refresh insertion order on re-learn
        answers.put(key, answer.strip());
        // Eviction takes keys from the iterator's front, which holds the oldest insertions.
        Iterator<String> it = answers.keySet().iterator();
        while (answers.size() > MAX_ENTRIES && it.hasNext()) {
            it.next();
            it.remove();
        }
        // Every change rewrites the whole map to disk.
        saveAsync();
    }

    public static synchronized int size() { return answers.size(); }

    public static synchronized void clear() {
        answers.clear();
        saveAsync();
    }

    /**
     * Callers already hold the class lock, and re-entering it is allowed. The JSON snapshot is
     * taken under the lock; only the file write runs off-thread.
     */
    private static void saveAsync() {
        String json;
        synchronized (AnswerMemory.class) { json = GSON.toJson(answers); }
        pendingSave = pendingSave.thenRunAsync(() -> {
            try {
                Files.createDirectories(FILE.getParent());
                Files.writeString(FILE, json);
            } catch (Exception e) {
                AiChatGameSolverClient.LOGGER.error("Failed to save learned answers", e);
            }
        });
    }
}
