package com.lanbenex.aichatgamesolver;

import static com.lanbenex.aichatgamesolver.HostRun.has;
import static com.lanbenex.aichatgamesolver.HostRun.tagged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the runner loads fabric.mod.json, the bootstrap starts the v26_2 client. */
class StartTest {
    @TempDir
    Path dir;

    @Test
    void runnerStartsTheV26_2ClientWithConfigTickAndChatListeners() throws Exception {
        HostRun host = new HostRun(dir);
        List<String> out = host.run("wait 300", "key U", "screen", "esc",
                "join play.example.net", "server [Chat Game] Quick maths: 6 * 7 = ?", "wait 1800");
        assertTrue(has(out, "Minecraft 26.2 -> using v26_2 build"), String.join("\n", out));
        assertTrue(has(out, "No update checker in this build."));
        // Config written with defaults on first start.
        assertTrue(Files.exists(host.config()));
        assertEquals(7, host.savedConfig().get("configVersion").getAsInt());
        // The open key is polled by the tick listener; the screen lists its widgets.
        assertTrue(has(out, "[1] FlatButton Solver | On"));
        assertTrue(has(out, "[16] FlatButton Done"));
        // The chat listener feeds the pipeline.
        assertEquals(List.of("42"), tagged(out, "[sent] "));
    }

    @Test
    void modMenuEntryOpensTheSettingsScreen() throws Exception {
        List<String> out = new HostRun(dir).run("modmenu", "screen");
        assertTrue(tagged(out, "[screen] ").contains("AI ChatGame Solver"));
        assertTrue(has(out, "[5] FlatButton AI provider"));
    }
}
