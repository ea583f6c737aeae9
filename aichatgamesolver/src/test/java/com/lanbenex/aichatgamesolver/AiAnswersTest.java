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

/** AI answers through the OpenAI-compatible and Anthropic providers. */
class AiAnswersTest {
    private static final String COW = "{\"is_chat_game\":true,\"confidence\":0.95,\"game_type\":\"trivia\",\"answer\":\"Cow\"}";

    @TempDir
    Path dir;

    private List<String> run(String settings, String... commands) throws Exception {
        return new HostRun(dir).settings(settings).run(concat(AI_SETUP, commands));
    }

    @Test
    void fastModeClassifiesAndSolvesInOneOpenAiCall() throws Exception {
        List<String> out = run("{}", "join play.example.net",
                "model " + COW, "server [Event] Scramble! What animal says moo?", "wait 800");
        List<String> calls = tagged(out, "[model] POST ");
        assertEquals(1, calls.size(), String.join("\n", out));
        assertTrue(calls.get(0).startsWith("/v1/chat/completions model=gpt-4o-mini"));
        assertTrue(calls.get(0).contains("What animal says moo?"));
        assertEquals(List.of("Cow"), tagged(out, "[sent] "));
    }

    @Test
    void withoutFastModeAClassificationCallPrecedesTheSolveCall() throws Exception {
        List<String> out = run("{\"fastMode\":false}", "join play.example.net",
                "model {\"is_chat_game\":true,\"confidence\":0.9,\"game_type\":\"trivia\"}",
                "model {\"answer\":\"Cow\"}",
                "server [Event] Scramble! What animal says moo?", "wait 1000");
        assertEquals(2, tagged(out, "[model] POST ").size(), String.join("\n", out));
        assertEquals(List.of("Cow"), tagged(out, "[sent] "));
    }

    @Test
    void aNotGameVerdictOrLowConfidenceSendsNothing() throws Exception {
        List<String> out = run("{}", "join play.example.net",
                "model {\"is_chat_game\":true,\"confidence\":0.5,\"answer\":\"Cow\"}",
                "server [Event] Scramble! What animal says moo?", "wait 800");
        assertTrue(tagged(out, "[sent] ").isEmpty());
        assertTrue(has(out, "Rejected by AI (confidence 0.5 < 0.8)"));
    }

    @Test
    void aWrongLetterAnswerIsRejectedAndAskedAgain() throws Exception {
        List<String> out = run("{}", "join play.example.net",
                "model {\"answer\":\"bananas\",\"scrambled\":\"ananab\"}",
                "model {\"answer\":\"banana\",\"scrambled\":\"ananab\"}",
                "server [Games] Unscramble the word: ananab", "wait 1000");
        List<String> calls = tagged(out, "[model] POST ");
        assertEquals(2, calls.size(), String.join("\n", out));
        assertTrue(calls.get(1).contains("REJECTED"));
        assertEquals(List.of("banana"), tagged(out, "[sent] "));
    }

    @Test
    void theGapsCheckReadsOnlyTheRoundsOwnLines() throws Exception {
        List<String> out = run("{}", "join play.example.net",
                "server [Chat Game] Fill in the blanks: G_ow_to_e", "wait 500",
                "model " + COW, "server [Trivia] Which animal gives milk?", "wait 800",
                "model " + COW, "model " + COW, "server [Chat Game] Fill in the blanks: Z_q_x", "wait 1500");
        assertEquals(List.of("Glowstone", "Cow"), tagged(out, "[sent] "), String.join("\n", out));
        assertTrue(has(out, "\"Cow\" does not fit the gaps pattern \"Z_q_x\""));
    }

    @Test
    void theHourlyCallLimitStopsFurtherRequests() throws Exception {
        List<String> out = run("{\"maxAiCallsPerHour\":1}", "join play.example.net",
                "model " + COW, "server [Event] Scramble! What animal says moo?", "wait 800",
                "model " + COW, "server [Event] Scramble! What animal says oink?", "wait 800");
        assertEquals(1, tagged(out, "[model] POST ").size(), String.join("\n", out));
        assertEquals(List.of("Cow"), tagged(out, "[sent] "));
        assertTrue(has(out, "Hourly AI request limit reached (1)"));
    }

    @Test
    void groqIsReachedThroughItsOwnBaseUrlWithItsDefaultModel() throws Exception {
        List<String> out = new HostRun(dir).settings("{}").run("key U", "click 5", "click 1", "click 1",
                "click 2", "key CTRL+A", "type $MODEL", "click 5", "type gsk-test", "esc", "esc",
                "join play.example.net", "model " + COW, "server [Event] Scramble! What animal says moo?", "wait 800");
        assertTrue(tagged(out, "[model] POST ").get(0).startsWith("/v1/chat/completions model=openai/gpt-oss-20b"),
                String.join("\n", out));
        assertEquals(List.of("Cow"), tagged(out, "[sent] "));
    }

    @Test
    void anthropicAnswersThroughTheMessagesApi() throws Exception {
        List<String> out = new HostRun(dir).settings("{}").run("key U", "click 5", "click 1",
                "click 2", "key CTRL+A", "type $MODEL", "click 5", "type sk-ant-test", "esc", "esc",
                "join play.example.net", "model " + COW, "server [Event] Scramble! What animal says moo?", "wait 800");
        List<String> calls = tagged(out, "[model] POST ");
        assertEquals(1, calls.size(), String.join("\n", out));
        assertTrue(calls.get(0).startsWith("/v1/messages model=claude-haiku-5-5"));
        assertEquals(List.of("Cow"), tagged(out, "[sent] "));
    }
}
