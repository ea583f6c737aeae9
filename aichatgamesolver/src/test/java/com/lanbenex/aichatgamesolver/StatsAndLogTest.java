package com.lanbenex.aichatgamesolver;

import static com.lanbenex.aichatgamesolver.HostRun.has;
import static com.lanbenex.aichatgamesolver.HostRun.tagged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stats, history and the activity log, saved and shown on their screens. */
class StatsAndLogTest {
    @TempDir
    Path dir;

    @Test
    void roundsAreRecordedSavedAndShownAfterARestart() throws Exception {
        HostRun host = new HostRun(dir).settings("{}");
        host.run("join play.example.net", "server [Chat Game] Quick maths: 12 + 30 = ?", "wait 500",
                "server [Trivia] Who built the spawn castle?", "wait 400", "server The answer was Notch");
        assertTrue(Files.readString(dir.resolve("config/aichatgamesolver_stats.json")).contains("\"ANSWERED\""));
        List<String> out = host.run("join play.example.net", "server [Trivia] Who built the spawn castle?", "wait 500",
                "key U", "click 14", "screen", "scroll -20", "clickat 300 349", "screen", "clickat 300 349", "screen",
                "click 1", "screen");
        // The learned answer was read back, and both runs' rounds are on the stats screen.
        assertEquals(List.of("Notch"), tagged(out, "[sent] "), String.join("\n", out));
        int solves = out.indexOf("  | Solves");
        assertEquals("  | 2", out.get(solves + 1));
        assertEquals("  | Rounds", out.get(solves + 2));
        assertEquals("  | 3", out.get(solves + 3));
        assertTrue(has(out, "  | play.example.net  ·  math"));
        // A click on the oldest round's row opens its details; a second click closes them.
        int opened = out.indexOf("> clickat 300 349");
        List<String> details = out.subList(opened, out.lastIndexOf("> clickat 300 349"));
        int question = details.indexOf("  | Question");
        assertTrue(question > 0 && details.get(question + 1).endsWith("Quick maths: 12 + 30 = ?"), String.join("\n", details));
        assertEquals("  | 42", details.get(details.indexOf("  | Answer") + 1));
        assertFalse(out.subList(out.lastIndexOf("> clickat 300 349"), out.size()).contains("  | Question"));
        // Clear all stats empties the screen.
        assertEquals("  | 0", out.get(out.lastIndexOf("  | Solves") + 1));
    }

    @Test
    void theLogScreenShowsInfoAndErrorsAndClears() throws Exception {
        List<String> out = new HostRun(dir).settings("{\"debugLogging\":false}").run("join play.example.net",
                "server [Event] Scramble! What animal says moo?", "wait 400",
                "key U", "click 13", "screen", "click 1", "screen");
        int first = out.indexOf("[screen] Activity log");
        List<String> shown = out.subList(first, out.lastIndexOf("[screen] Activity log"));
        assertTrue(shown.contains("  | AI unavailable: no API key configured"), String.join("\n", out));
        assertTrue(shown.contains("  | Stage A flagged: [Event] Scramble! What animal says moo?"));
        assertTrue(has(out, "  | Nothing logged yet. If an AI request fails, the reason appears here."));
        assertFalse(has(out.subList(out.lastIndexOf("[screen] Activity log"), out.size()), "Stage A flagged"));
    }
}
