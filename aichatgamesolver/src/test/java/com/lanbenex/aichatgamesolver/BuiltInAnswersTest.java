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

/** Rounds the built-in solvers know are answered without any AI call. */
class BuiltInAnswersTest {
    @TempDir
    Path dir;

    @Test
    void builtInSolversAnswerEachKnownRound() throws Exception {
        HostRun host = new HostRun(dir).settings("{\"customAnswers\":[\"server name => Skyblock\"]}");
        List<String> out = host.run("join play.example.net Steve",
                "server [Chat Game] Quick maths: 12 + 30 = ?", "wait 500",
                "server [Chat Game] Quick maths: 12 * 30 = ?", "wait 500",
                "server [Games] Unscramble the word: dmaiond pxakcie", "wait 500",
                "server [Games] Reverse this word: enotsdeR", "wait 500",
                // A round too short to key, then a reveal: nothing is learned and the game runs on.
                "server [Games] Reverse this word: tac", "wait 500", "server The answer was cat", "wait 300",
                "server [Chat Game] Fill in the blanks: B_aze R_d", "wait 500",
                "server [Trivia] Which mob drops a blaze rod?", "wait 500",
                "server [Trivia] What is the server name?", "wait 500",
                // No built-in answer and no AI key: the round fails; the reveal is learned.
                "server [Trivia] Who built the spawn castle?", "wait 500",
                "server The answer was Notch", "wait 300",
                "server [Trivia] Who built the spawn castle?", "wait 500",
                "server [Trivia] Who planted the oak maze?", "wait 500",
                "server The answer was: 'Alex'", "wait 300",
                "server [Trivia] Who planted the oak maze?", "wait 500");
        assertEquals(List.of("42", "360", "diamond pickaxe", "Redstone", "cat", "Blaze Rod", "Blaze", "Skyblock", "Notch", "Alex"),
                tagged(out, "[sent] "), String.join("\n", out));
        assertTrue(has(out, "AI unavailable: no API key configured"));
        assertTrue(tagged(out, "[model] POST").isEmpty());
        String learned = Files.readString(dir.resolve("config/aichatgamesolver_answers.json"));
        assertTrue(learned.contains("Notch"));
        // A new round's prompt ("the word: X") is not learned as the previous round's answer.
        assertFalse(learned.contains("dmaiond"), learned);
    }
}
