package com.lanbenex.aichatgamesolver;

import static com.lanbenex.aichatgamesolver.HostRun.tagged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The status HUD, the toggle key and the open keys. */
class HudAndKeysTest {
    @TempDir
    Path dir;

    @Test
    void theStatusHudIsDrawnWhileEnabled() throws Exception {
        HostRun host = new HostRun(dir).settings("{\"responseDelayMinMs\":3000,\"responseDelayMaxMs\":3000}");
        List<String> out = host.run("join play.example.net", "server [Chat Game] Quick maths: 1 + 1 = ?",
                "shot " + dir.resolve("a.png"), "wait 300", "shot " + dir.resolve("b.png"));
        List<String> shots = tagged(out, "[shot] ");
        assertTrue(shots.get(0).endsWith("Chat game detected | Possible chat game — | watching for more lines…"), shots.toString());
        assertTrue(shots.get(1).endsWith("Answering… | Answering: \"2\""), shots.toString());
        assertTrue(Files.size(dir.resolve("b.png")) > 0);
        host.settings("{\"hudEnabled\":false}");
        out = host.run("join play.example.net", "server [Chat Game] Quick maths: 1 + 1 = ?", "shot " + dir.resolve("c.png"));
        assertEquals(List.of(dir.resolve("c.png").toString()), tagged(out, "[shot] "));
    }

    @Test
    void theToggleKeySwitchesTheSolverOffAndOn() throws Exception {
        HostRun host = new HostRun(dir).settings("{}");
        List<String> out = host.run("join play.example.net", "bind key.aichatgamesolver.toggle T", "key T",
                "server [Chat Game] Quick maths: 1 + 1 = ?", "wait 400", "key T",
                "server [Chat Game] Quick maths: 2 + 2 = ?", "wait 400");
        assertEquals(List.of("AI ChatGame Solver: off", "AI ChatGame Solver: on"), tagged(out, "[actionbar] "));
        assertEquals(List.of("4"), tagged(out, "[sent] "), String.join("\n", out));
        assertTrue(host.savedConfig().get("masterEnabled").getAsBoolean());
    }

    @Test
    void aCapturedMenuKeyIsSavedAndOpensTheScreenWhenHeld() throws Exception {
        HostRun host = new HostRun(dir).settings("{}");
        host.run("key U", "click 15", "key K", "esc");
        assertEquals(75, host.savedConfig().get("customOpenKeyCode").getAsInt());
        List<String> out = host.run("key U", "hold K", "release K");
        // With a custom key set, U no longer opens the menu; holding K does.
        assertEquals(List.of("AI ChatGame Solver"), tagged(out, "[screen] "), String.join("\n", out));
        assertTrue(out.indexOf("> hold K") < out.indexOf("[screen] AI ChatGame Solver"));
    }
}
