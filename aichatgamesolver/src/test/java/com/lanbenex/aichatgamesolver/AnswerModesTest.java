package com.lanbenex.aichatgamesolver;

import static com.lanbenex.aichatgamesolver.HostRun.has;
import static com.lanbenex.aichatgamesolver.HostRun.tagged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How an answer is delivered, and when it is dropped instead. */
class AnswerModesTest {
    private static final String ROUND = "server [Chat Game] Quick maths: 12 + 30 = ?";

    @TempDir
    Path dir;

    private List<String> run(String settings, String... commands) throws Exception {
        return new HostRun(dir).settings(settings).run(commands);
    }

    @Test
    void showOnlyPrintsAndCopiesTheAnswer() throws Exception {
        List<String> out = run("{\"showOnly\":true}", "join play.example.net", ROUND, "wait 500");
        assertTrue(tagged(out, "[sent] ").isEmpty());
        assertTrue(tagged(out, "[system] ").contains("[ACGS] Answer: 42  (copied)"), String.join("\n", out));
        assertEquals(List.of("42"), tagged(out, "[clipboard] "));
    }

    @Test
    void fillChatOpensTheChatBoxAndEnterSendsIt() throws Exception {
        List<String> out = run("{\"autoSend\":false}", "join play.example.net", ROUND, "wait 500",
                "key ENTER");
        assertEquals(List.of("42"), tagged(out, "[chatbox] "), String.join("\n", out));
        assertEquals(List.of("42"), tagged(out, "[sent] "));
    }

    @Test
    void staleAnswersAreDropped() throws Exception {
        List<String> out = run("{\"stalenessLimitMs\":100,\"responseDelayMinMs\":400,\"responseDelayMaxMs\":400}",
                "join play.example.net", ROUND, "wait 900");
        assertTrue(tagged(out, "[sent] ").isEmpty());
        assertTrue(has(out, "Discarded stale answer"));
    }

    @Test
    void answersForAServerYouLeftAreDropped() throws Exception {
        List<String> out = run("{\"responseDelayMinMs\":600,\"responseDelayMaxMs\":600}",
                "join play.example.net", ROUND, "wait 200", "leave", "join other.net", "wait 800");
        assertTrue(tagged(out, "[sent] ").isEmpty());
        assertTrue(has(out, "Discarded answer: server/world changed since capture"), String.join("\n", out));
    }

    @Test
    void commandShapedAnswersAreNeverSent() throws Exception {
        List<String> out = run("{\"customAnswers\":[\"home base => @home\", \"staff => /op Steve\"]}",
                "join play.example.net",
                "server [Trivia] Where is your home base?", "wait 500",
                "server [Trivia] Who is staff?", "wait 500");
        assertTrue(tagged(out, "[sent] ").isEmpty(), String.join("\n", out));
        assertTrue(has(out, "Blocked unsafe answer (command or bad text): \"@home\""));
        assertTrue(has(out, "Blocked answer that looks like a command: \"/op Steve\""));
    }

    @Test
    void allowAndBlockListsChooseTheServers() throws Exception {
        List<String> out = run("{\"serverAllowList\":[\"example\"],\"serverBlockList\":[\"minigames.example\"]}",
                "join minigames.example.net", ROUND, "wait 500",
                "join other.net", ROUND, "wait 500",
                "join play.example.net", ROUND, "wait 500");
        assertEquals(List.of("42"), tagged(out, "[sent] "), String.join("\n", out));
    }

    @Test
    void playerChatIsNeverAnswered() throws Exception {
        List<String> out = run("{}", "join play.example.net Steve", "players Steve Alex",
                "chat Alex Quick maths: 12 + 30 = ?", "wait 400",
                "server <Alex> Quick maths: 12 + 30 = ?", "wait 400",
                "server Alex: quick maths 12 + 30 = ?", "wait 400");
        assertTrue(tagged(out, "[sent] ").isEmpty(), String.join("\n", out));
    }
}
