package com.lanbenex.aichatgamesolver.v26_2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbenex.aichatgamesolver.v26_2.ai.AiCallLimiter;
import com.lanbenex.aichatgamesolver.v26_2.ai.ClassificationResult;
import com.lanbenex.aichatgamesolver.v26_2.chat.SafeText;
import com.lanbenex.aichatgamesolver.v26_2.config.ConfigManager;
import com.lanbenex.aichatgamesolver.v26_2.config.ModConfig;
import com.lanbenex.aichatgamesolver.v26_2.pipeline.LocalSolver;
import com.lanbenex.aichatgamesolver.v26_2.pipeline.QuickDetect;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the mod rests on: config migration, answer checks, detection, parsing and limits. */
class RulesTest {
    @TempDir
    Path dir;

    private ModConfig load(String json) throws IOException {
        FabricLoader.setup(dir);
        Files.createDirectories(ConfigManager.configPath().getParent());
        Files.writeString(ConfigManager.configPath(), json);
        return ConfigManager.load();
    }

    @Test
    void olderConfigVersionsAreMigratedStepByStepAndSaved() throws IOException {
        ModConfig cfg = load("{\"configVersion\":3,\"debounceMs\":900,\"provider\":\"ANTHROPIC\","
                + "\"model\":\"claude-3-5-haiku-latest\",\"keywords\":[\"Reward\",\"Word Scramble\"],\"ignorePhrases\":[]}");
        assertEquals(900, cfg.debounceMs);
        assertEquals("claude-haiku-5-5", cfg.model);
        assertEquals(List.of("Word Scramble", "solve the equation", "answer the question"), cfg.keywords);
        assertEquals(new ModConfig().ignorePhrases, cfg.ignorePhrases);
        JsonObject saved = JsonParser.parseString(Files.readString(ConfigManager.configPath())).getAsJsonObject();
        assertEquals(7, saved.get("configVersion").getAsInt());
        assertEquals("claude-haiku-5-5", saved.get("model").getAsString());
        // Below version 3 the timings are reset before the later steps run.
        assertEquals(new ModConfig().debounceMs, load("{\"configVersion\":2,\"debounceMs\":900}").debounceMs);
    }

    @Test
    void aFileWithoutAVersionAdoptsTheTimingDefaultsOnce() throws IOException {
        ModConfig cfg = load("{\"debounceMs\":900,\"responseDelayMaxMs\":5000,\"stalenessLimitMs\":4000,"
                + "\"keywords\":[\"reward\"]}");
        assertEquals(new ModConfig().debounceMs, cfg.debounceMs);
        assertEquals(new ModConfig().responseDelayMaxMs, cfg.responseDelayMaxMs);
        assertEquals(4000, cfg.stalenessLimitMs);
        // The later migrations run too: the bare "reward" keyword goes, the new ones come.
        assertEquals(List.of("solve the equation", "answer the question", "word scramble"), cfg.keywords);
        // Saved with its version, so the user's next tuning is kept.
        assertEquals(7, JsonParser.parseString(Files.readString(ConfigManager.configPath())).getAsJsonObject()
                .get("configVersion").getAsInt());
    }

    @Test
    void explicitNullsGetDefaultsAndAnUnreadableFileIsLeftAlone() throws IOException {
        ModConfig cfg = load("{\"configVersion\":7,\"keywords\":null,\"serverBlockList\":null,\"provider\":\" \"}");
        assertEquals(new ModConfig().keywords, cfg.keywords);
        assertTrue(cfg.serverBlockList.isEmpty());
        assertEquals(ModConfig.PROVIDER_OPENAI, cfg.provider);
        assertEquals(new ModConfig().debounceMs, load("[1, 2]").debounceMs);
        assertEquals("[1, 2]", Files.readString(ConfigManager.configPath()));
    }

    @Test
    void serverListsAndContextsMatchByAddressParts() {
        ModConfig cfg = new ModConfig();
        cfg.serverAllowList = List.of(" ");
        assertTrue(cfg.isServerAllowed("play.example.net"), "blank allow entries are ignored");
        cfg.serverAllowList = List.of("EXAMPLE");
        cfg.serverBlockList = List.of("play.example");
        assertFalse(cfg.isServerAllowed("Play.Example.net"), "the block list wins");
        assertTrue(cfg.isServerAllowed("hub.example.net"));
        ModConfig.ServerContext sc = new ModConfig.ServerContext();
        sc.note = " Skyblock ";
        sc.memories = List.of("coins", " ");
        cfg.serverContexts.put(" Example ", sc);
        assertEquals("SERVER CONTEXT (the player's own notes about this server):\nSkyblock\n- coins",
                cfg.serverContextText("play.example.net"));
        assertEquals("", cfg.serverContextText("other.net"));
    }

    @Test
    void commandAndPrivateMessageShapesAreUnsafe() {
        for (String a : List.of("/op me", "#tp", "@home", "ok /kill", "two\nlines", " ")) {
            assertTrue(SafeText.unsafeAnswer(a), a);
        }
        for (String a : List.of("1/2", "and/or", "Diamond Pickaxe")) {
            assertFalse(SafeText.unsafeAnswer(a), a);
        }
        assertTrue(SafeText.isPrivateMessage("[MSG] Bob -> me: unscramble dirt"));
        assertTrue(SafeText.isPrivateMessage("Bob whispers to you: quick maths 1+1"));
        assertFalse(SafeText.isPrivateMessage("[Games] Unscramble the word: tird"));
    }

    @Test
    void mathIsEvaluatedWithPrecedenceAndRefusesWhatItCannotCompute() {
        assertEquals("14", LocalSolver.math("Quick maths: 2 + 3 * 4 = ?"));
        assertEquals("512", LocalSolver.math("Solve: 2^3^2"));
        assertEquals("-6", LocalSolver.math("What is 3 x (1 - 3)?"));
        assertEquals("0.33", LocalSolver.math("Calculate 1 / 3"));
        assertEquals("1001", LocalSolver.math("Quick maths: 1,000 + 1"));
        assertNull(LocalSolver.math("Quick maths: 5 / 0"));
        assertNull(LocalSolver.math("Quick maths: what is 42?"));
    }

    @Test
    void resultsAndExplainersAreNotRounds() {
        assertTrue(QuickDetect.isGameOver("Time's up! The answer was dirt"));
        assertNull(QuickDetect.detect("Steve answered correctly: unscramble round over"));
        assertTrue(QuickDetect.isInfoAnnouncement("Every few minutes a Chat Game pops up. Be the first to answer and win!"));
        assertFalse(QuickDetect.isInfoAnnouncement("Be the first to answer and win: what is 12 + 7?"));
        assertEquals("unscramble", QuickDetect.detect("First to type wins! Unscramble: tird"));
        assertEquals("reverse", QuickDetect.detect("Reverse this word: tird"));
        assertEquals("reverse", QuickDetect.detect("Flip this word the right way round: drit"));
    }

    @Test
    void modelRepliesAreParsedFromSurroundingText() throws IOException {
        ClassificationResult r = ClassificationResult.parse("Sure!\n```json\n{\"is_chat_game\":true,\"confidence\":1.7,"
                + "\"answer\":\"NULL\",\"scrambled\":\" \",\"game_type\":\"trivia\"}\n```");
        assertTrue(r.isChatGame());
        assertEquals(1.0, r.confidence());
        assertNull(r.answer());
        assertNull(r.scrambled());
        assertEquals("trivia", r.gameType());
        assertThrows(IOException.class, () -> ClassificationResult.parse("I cannot help with that"));
        assertThrows(IOException.class, () -> ClassificationResult.parse(" "));
    }

    @Test
    void theHourlyLimitCountsEveryReservedCall() {
        assertTrue(AiCallLimiter.tryAcquire(0));
        int used = AiCallLimiter.usedLastHour();
        assertTrue(AiCallLimiter.tryAcquire(used + 2));
        assertTrue(AiCallLimiter.tryAcquire(used + 2));
        assertFalse(AiCallLimiter.tryAcquire(used + 2));
        assertEquals(used + 2, AiCallLimiter.usedLastHour());
    }
}
