package com.lanbenex.aichatgamesolver;

import static com.lanbenex.aichatgamesolver.HostRun.tagged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guesses are sent and narrowed by the server's higher/lower replies. */
class NumberGuessingTest {
    @TempDir
    Path dir;

    @Test
    void guessesFollowTheHigherAndLowerHints() throws Exception {
        List<String> out = new HostRun(dir).settings("{\"guessIntervalMs\":2000}").run("join play.example.net Steve",
                "server [Games] Guess the number between 1 and 100!", "wait 300",
                "server Higher!", "wait 2400",
                "server Lower!", "wait 2500",
                "server Alex guessed the number! The number was 42", "wait 2500");
        List<Integer> guesses = tagged(out, "[sent] ").stream().map(Integer::parseInt).toList();
        assertEquals(3, guesses.size(), String.join("\n", out));
        assertTrue(guesses.get(1) > guesses.get(0), guesses.toString());
        assertTrue(guesses.get(2) < guesses.get(1) && guesses.get(2) > guesses.get(0), guesses.toString());
    }
}
