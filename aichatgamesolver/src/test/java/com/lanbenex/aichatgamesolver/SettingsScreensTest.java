package com.lanbenex.aichatgamesolver;

import static com.lanbenex.aichatgamesolver.HostRun.has;
import static com.lanbenex.aichatgamesolver.HostRun.tagged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every settings screen opens, its edits reach the config file and are read back. */
class SettingsScreensTest {
    @TempDir
    Path dir;

    @Test
    void mainScreenTogglesAndNavigationAreSavedAndReadBack() throws Exception {
        HostRun host = new HostRun(dir);
        List<String> commands = new ArrayList<>(List.of("key U", "click 1", "click 2", "click 3", "click 4"));
        for (int n = 5; n <= 14; n++) commands.addAll(List.of("click " + n, "esc"));
        commands.add("click 16");
        List<String> out = host.run(commands.toArray(String[]::new));
        assertEquals(List.of("AI ChatGame Solver", "AI provider", "AI ChatGame Solver", "Answers & typing",
                "AI ChatGame Solver", "Chat filter", "AI ChatGame Solver", "Server context", "AI ChatGame Solver",
                "Speed & retries", "AI ChatGame Solver", "Built-in answers", "AI ChatGame Solver", "Allow list",
                "AI ChatGame Solver", "Block list", "AI ChatGame Solver", "Activity log", "AI ChatGame Solver",
                "Stats & history", "AI ChatGame Solver", "closed"), tagged(out, "[screen] "));
        JsonObject cfg = host.savedConfig();
        assertFalse(cfg.get("masterEnabled").getAsBoolean());
        assertFalse(cfg.get("fastMode").getAsBoolean());
        assertFalse(cfg.get("hudEnabled").getAsBoolean());
        assertTrue(cfg.get("debugLogging").getAsBoolean());
        out = host.run("key U", "screen", "hover 1", "screen");
        assertTrue(out.containsAll(List.of("  [1] FlatButton Solver | Off", "  [2] FlatButton Fast mode | Off",
                "  [3] FlatButton Status overlay | Off", "  [4] FlatButton Debug messages | On")), String.join("\n", out));
        // The hovered setting's tooltip is drawn.
        assertTrue(has(out.subList(out.indexOf("> hover 1"), out.size()), "  | Master switch."));
    }

    @Test
    void aiProviderScreenEditsPastesAndTestsTheConnection() throws Exception {
        HostRun host = new HostRun(dir);
        List<String> out = host.run("key U", "click 5", "click 1", "click 2", "key CTRL+A", "type $MODEL",
                "clipboard  sk-ant-pasted ", "click 6", "model OK", "click 7", "wait 2000", "screen",
                "model 429", "click 7", "wait 2000", "screen", "esc");
        assertTrue(has(out, "[model] POST /v1/messages model=claude-haiku-5-5"), String.join("\n", out));
        assertTrue(out.containsAll(List.of("  | Connected", "  | ANTHROPIC replied: OK")));
        assertTrue(out.contains("  | Connection failed"));
        assertTrue(has(out, "  | This model hit its rate limit: your AI plan only allows so"));
        assertTrue(has(out, "FlatButton Use claude-sonnet-5-5 and retest"));
        JsonObject cfg = host.savedConfig();
        assertEquals("ANTHROPIC", cfg.get("provider").getAsString());
        assertTrue(cfg.get("anthropicBaseUrl").getAsString().startsWith("http://127.0.0.1:"));
        assertEquals("sk-ant-pasted", cfg.get("apiKey").getAsString());
        // The model field and Next model edit the model.
        host.run("key U", "click 5", "click 4", "esc");
        assertEquals("claude-sonnet-5-5", host.savedConfig().get("model").getAsString());
        out = host.run("key U", "click 5", "screen");
        assertTrue(out.contains("  [3] EditBox claude-sonnet-5-5 value=\"claude-sonnet-5-5\""), String.join("\n", out));
    }

    @Test
    void slidersAndTogglesChangeTheirSettings() throws Exception {
        HostRun host = new HostRun(dir);
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/aichatgamesolver_answers.json"), "{\"q:who built spawn\":\"Notch\"}");
        List<String> out = host.run("key U",
                "click 6", "click 1", "click 3 0.0", "click 9 1.0", "esc",
                "click 7", "click 1", "click 9 1.0", "esc",
                "click 9", "click 1 0.0", "click 6", "esc",
                "click 10", "click 1", "click 4 1.0", "click 6", "click 6", "screen", "esc");
        assertTrue(has(out, "[6] FlatButton Clear 0 saved"), String.join("\n", out));
        assertEquals("{}", Files.readString(dir.resolve("config/aichatgamesolver_answers.json")).strip());
        JsonObject cfg = host.savedConfig();
        assertFalse(cfg.get("autoSend").getAsBoolean());
        assertEquals(0.0, cfg.get("minConfidence").getAsDouble());
        assertEquals(300, cfg.get("maxAiCallsPerHour").getAsInt());
        assertFalse(cfg.get("keywordOnlyMode").getAsBoolean());
        assertEquals(5, cfg.get("contextLines").getAsInt());
        assertEquals(0, cfg.get("answerRetries").getAsInt());
        assertFalse(cfg.get("quickDetect").getAsBoolean());
        assertFalse(cfg.get("localMath").getAsBoolean());
        assertEquals(50, cfg.get("maxGuesses").getAsInt());
    }

    @Test
    void listEditorsAddEditRemoveAndScroll() throws Exception {
        HostRun host = new HostRun(dir);
        List<String> out = host.run("key U", "click 11", "type example", "key ENTER", "type Example", "click 4", "esc",
                "click 7", "click 2", "click 1", "key END", "type s", "key ENTER", "click 4",
                "type event time", "key ENTER", "scroll 100", "screen", "scroll -100", "screen", "esc", "esc", "esc");
        JsonObject cfg = host.savedConfig();
        // Duplicates (ignoring case) are not added.
        assertEquals("[\"example\"]", cfg.get("serverAllowList").toString());
        List<String> keywords = new ArrayList<>();
        cfg.getAsJsonArray("keywords").forEach(k -> keywords.add(k.getAsString()));
        assertEquals("chat games", keywords.get(0));
        assertEquals("chat-game", keywords.get(1), "the second entry was removed");
        assertEquals("event time", keywords.get(keywords.size() - 1));
        assertEquals(20, keywords.size());
        // Scrolled up the first entries are on screen, scrolled down the last ones.
        int last = out.lastIndexOf("[screen] Keywords");
        List<String> top = out.subList(out.subList(0, last).lastIndexOf("[screen] Keywords"), last);
        assertTrue(top.contains("  | chat games") && !top.contains("  | event time"), String.join("\n", out));
        assertTrue(out.subList(last, out.size()).contains("  | event time"));
        assertFalse(out.subList(last, out.size()).contains("  | chat games"));
    }

    @Test
    void serverContextEntriesAreAddedNotedAndForgotten() throws Exception {
        HostRun host = new HostRun(dir);
        host.run("key U", "click 8", "click 1", "type Play.Example.NET", "key ENTER",
                "click 2", "type Skyblock server", "click 3", "type coins are the reward", "key ENTER", "esc",
                "click 5", "type lobby", "click 6", "esc");
        JsonObject contexts = host.savedConfig().getAsJsonObject("serverContexts");
        assertEquals("Skyblock server", contexts.getAsJsonObject("play.example.net").get("note").getAsString());
        assertEquals("[\"coins are the reward\"]", contexts.getAsJsonObject("play.example.net").get("memories").toString());
        assertTrue(contexts.has("lobby"));
        List<String> out = host.run("key U", "click 8", "screen", "click 1", "click 5", "esc");
        assertTrue(out.contains("  [1] FlatButton play.example.net | Skyblock server"), String.join("\n", out));
        assertFalse(host.savedConfig().getAsJsonObject("serverContexts").has("play.example.net"));
    }
}
