package com.lanbenex.aichatgamesolver;

import static com.lanbenex.aichatgamesolver.HostRun.has;
import static com.lanbenex.aichatgamesolver.HostRun.tagged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The runner loads fabric.mod.json, the bootstrap starts the v26_2 client. */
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
    void theDeclaredMinecraftRangeIsTheOneTheBootstrapMapsToV26_2() throws Exception {
        String[] range = JsonParser.parseReader(new InputStreamReader(getClass().getResourceAsStream("/fabric.mod.json")))
                .getAsJsonObject().getAsJsonObject("depends").get("minecraft").getAsString().split(" ");
        Method pick = AiChatGameSolverBootstrap.class.getDeclaredMethod("pick", Version.class);
        pick.setAccessible(true);
        assertTrue(range[0].startsWith(">=") && range[1].startsWith("<"), String.join(" ", range));
        assertEquals("v26_2", pick.invoke(null, SemanticVersion.parse(range[0].substring(2))));
        assertEquals("v26_3", pick.invoke(null, SemanticVersion.parse(range[1].substring(1))));
    }

    @Test
    void modMenuEntryOpensTheSettingsScreen() throws Exception {
        List<String> out = new HostRun(dir).run("modmenu", "screen");
        assertTrue(tagged(out, "[screen] ").contains("AI ChatGame Solver"));
        assertTrue(has(out, "[5] FlatButton AI provider"));
    }
}
