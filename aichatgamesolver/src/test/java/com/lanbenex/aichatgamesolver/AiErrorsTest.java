package com.lanbenex.aichatgamesolver;

import static com.lanbenex.aichatgamesolver.HostRun.AI_SETUP;
import static com.lanbenex.aichatgamesolver.HostRun.concat;
import static com.lanbenex.aichatgamesolver.HostRun.has;
import static com.lanbenex.aichatgamesolver.HostRun.tagged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A rate limit is flagged on the HUD, a toast and the AI screen; other failures are logged. */
class AiErrorsTest {
    @TempDir
    Path dir;

    @Test
    void aRateLimitIsFlaggedOnHudToastAndAiScreen() throws Exception {
        List<String> out = new HostRun(dir).settings("{\"networkRetries\":0}").run(concat(AI_SETUP,
                "join play.example.net", "model 429", "server [Event] Scramble! What animal says moo?", "wait 800",
                "shot " + dir.resolve("hud.png"), "key U", "click 5", "screen"));
        assertTrue(tagged(out, "[toast] ").contains("AI rate limit reached | Wait a minute, or press U > AI provider > Next model."),
                String.join("\n", out));
        assertTrue(tagged(out, "[shot] ").get(0).contains("AI error, see Activity log | AI rate limit reached for | gpt-4o-mini."));
        assertTrue(has(out, "  | This model hit its rate limit (too much use per minute)."));
        assertTrue(has(out, "[4] FlatButton Next model ›"));
    }

    @Test
    void otherFailuresGoToTheActivityLog() throws Exception {
        List<String> out = new HostRun(dir).settings("{\"networkRetries\":1,\"retryBackoffMs\":100}").run(concat(AI_SETUP,
                "join play.example.net", "server [Event] Scramble! What animal says moo?", "wait 1000",
                "key U", "click 13", "screen"));
        // The failed request is retried once, then reported.
        assertEquals(2, tagged(out, "[model] POST ").size(), String.join("\n", out));
        assertTrue(tagged(out, "[toast] ").isEmpty());
        assertTrue(has(out, "  | AI failed: HTTP 503: the stand-in model server has no reply"), String.join("\n", out));
    }
}
