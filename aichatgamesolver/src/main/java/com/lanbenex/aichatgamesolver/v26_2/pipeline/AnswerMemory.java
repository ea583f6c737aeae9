package com.lanbenex.aichatgamesolver.v26_2.pipeline;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanbenex.aichatgamesolver.v26_2.AiChatGameSolverClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Persistent question to answer cache, so reused game trivia gets answered
 * instantly with no API call, including after a restart. Stored in the
 * config dir.
 *
 * All access is synchronized; file saves run async from a snapshot.
 */
public final class AnswerMemory {
    private AnswerMemory() {
    }

    private static final int MAX_ENTRIES = 5000;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved when the class loads, so Fabric's loader must already be available by then.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("aichatgamesolver_answers.json");
    private static final LinkedHashMap<String, String> answers = new LinkedHashMap<>();
    /** Tail of the save chain; each write starts only after the previous one has finished. */
    private static CompletableFuture<Void> pendingSave = CompletableFuture.completedFuture(null);

    /**
     * Cleared first, so a missing or unreadable file leaves an empty cache rather than stale
     * entries.
     */
    public static synchronized void load() {
        answers.clear();
        try {
            if (!Files.exists(FILE)) return;
            Map<String, String> read = GSON.fromJson(Files.readString(FILE),
                    new TypeToken<LinkedHashMap<String, String>>() {
                    }.getType());
            // Gson returns null for an empty file, which is treated the same as having no entries.
            if (read != null) answers.putAll(read);
        } catch (Exception e) {
            AiChatGameSolverClient.LOGGER.error("Failed to read learned answers", e);
        }
    }

    public static synchronized String lookup(String key) {
        return key == null ? null : answers.get(key);
    }

    public static synchronized void remember(String key, String answer) {
        // Blank answers are never stored; keys are used exactly as given.
        if (key == null || answer == null || answer.isBlank()) return;
        // Re-insert so updates refresh recency; keep the map bounded (LRU-ish)
        // by dropping the oldest entries past the cap.
        answers.remove(key);
        answers.put(key, answer.strip());
        // Insertion order puts the oldest write first; lookups do not move keys, so eviction drops
        // the least recently written entry, not the least read.
        Iterator<String> it = answers.keySet().iterator();
        // A loop rather than a single removal, because load() does not trim and a file over the
        // cap is only cut down on the next remember().
        while (answers.size() > MAX_ENTRIES && it.hasNext()) {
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
     * Serialized under the lock so that the background write sees a consistent snapshot; the lock
     * is reentrant when called from remember() or clear().
     */
    private static void saveAsync() {
        String json;
        synchronized (AnswerMemory.class) {
            json = GSON.toJson(answers);
        }
        // The write runs on the common fork-join pool, off the calling thread, after any earlier write.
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
