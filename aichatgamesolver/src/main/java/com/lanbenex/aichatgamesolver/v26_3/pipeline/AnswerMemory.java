/*
 * Persists answers learned for chat-game rounds as a key-to-answer JSON map in the config
 * directory. load fills the map from disk, lookup reads it, and remember and clear modify it and
 * then queue a save. Every change serializes the whole map under the class lock and appends a
 * write task to a single future chain, so writes reach the file in the order the changes happened.
 * The map is capped at 5000 entries, and the least recently remembered keys are dropped first.
 */
package com.lanbenex.aichatgamesolver.v26_3.pipeline;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanbenex.aichatgamesolver.v26_3.AiChatGameSolverClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;

public final class AnswerMemory {
    private static final int MAX_ENTRIES = 5000;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("aichatgamesolver_answers.json");
    /**
     * Insertion order doubles as recency: remember re-inserts a key at the end, so the first key
     * is always the oldest and is the first to be evicted.
     */
    private static final LinkedHashMap<String, String> answers = new LinkedHashMap<>();
    /** Tail of the save chain; each write starts only after the previous one has finished. */
    private static CompletableFuture<Void> pendingSave = CompletableFuture.completedFuture(null);

    private AnswerMemory() {
    }

    /**
     * This replaces everything held in memory. When the file is absent, or when reading or parsing
     * it fails, the map is left empty; a failure is only logged.
     */
    public static synchronized void load() {
        answers.clear();
        try {
            if (!Files.exists(FILE)) {
                return;
            }
            Map<String, String> read = (Map) GSON.fromJson(Files.readString(FILE), new TypeToken<LinkedHashMap<String, String>>() {
            }.getType());
            // An empty JSON file makes fromJson return null, which is why this check is needed.
            if (read != null) {
                answers.putAll(read);
            }
        } catch (Exception e) {
            AiChatGameSolverClient.LOGGER.error("Failed to read learned answers", e);
        }
    }

    public static synchronized String lookup(String key) {
        if (key == null) {
            return null;
        }
        return answers.get(key);
    }

    public static synchronized void remember(String key, String answer) {
        if (key == null || answer == null || answer.isBlank()) {
            return;
        }
        // Re-insert so the key moves to the newest position, then evict the oldest entries.
        answers.remove(key);
        answers.put(key, answer.strip());
        Iterator<String> it = answers.keySet().iterator();
        // For example, at 5000 entries a new key raises the size to 5001 and one pass removes the
        // oldest key; updating an existing key keeps the size the same, so nothing is removed.
        while (answers.size() > 5000 && it.hasNext()) {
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
     * This is only called from the synchronized remember and clear, so pendingSave is replaced
     * under the class lock. The JSON is built right away, so each write stores the map as it was
     * at that call.
     */
    private static void saveAsync() {
        String json;
        synchronized (AnswerMemory.class) {
            json = GSON.toJson(answers);
        }
        // thenRunAsync without an executor runs on the common ForkJoin pool. Chaining keeps an
        // older snapshot from landing after a newer one, and because failures are caught inside
        // the task, the chain still completes normally and later saves still run.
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
