package com.lanbenex.aichatgamesolver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the host runner with the built mod in its own process, as the README's start command
 * does, feeds it a command script on standard input and returns what it printed.
 */
final class HostRun {
    /** Points the AI provider at the stand-in model server through the AI screen, with a key. */
    static final String[] AI_SETUP = {"key U", "click 5", "click 2", "key CTRL+A", "type $MODEL", "click 5",
            "type sk-test", "esc", "esc"};

    final Path gameDir;

    HostRun(Path gameDir) {
        this.gameDir = gameDir;
    }

    Path config() {
        return gameDir.resolve("config/aichatgamesolver.json");
    }

    /** Writes settings as a user editing the file would; answers come fast unless overridden. */
    HostRun settings(String json) throws IOException {
        JsonObject cfg = JsonParser.parseString("{\"configVersion\":7,\"responseDelayMinMs\":0,"
                + "\"responseDelayMaxMs\":30,\"debounceMs\":100,\"debugLogging\":true}").getAsJsonObject();
        JsonParser.parseString(json).getAsJsonObject().entrySet().forEach(e -> cfg.add(e.getKey(), e.getValue()));
        Files.createDirectories(config().getParent());
        Files.writeString(config(), cfg.toString());
        return this;
    }

    JsonObject savedConfig() throws IOException {
        return JsonParser.parseString(Files.readString(config())).getAsJsonObject();
    }

    /** Runs the commands (then quit) and returns every line printed, standard error included. */
    List<String> run(String... commands) throws Exception {
        Path output = Files.createDirectories(gameDir).resolve("host-" + System.nanoTime() + ".out");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "net.minecraft.client.main.Main", "--gameDir", gameDir.toString())
                .redirectErrorStream(true).redirectOutput(output.toFile()).start();
        p.getOutputStream().write((String.join("\n", commands) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        if (!p.waitFor(90, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
        return List.of(Files.readString(output).split("\n"));
    }

    static String[] concat(String[] a, String... b) {
        String[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** The lines with the given tag, such as "[sent] ", without the tag. */
    static List<String> tagged(List<String> out, String tag) {
        List<String> found = new ArrayList<>();
        for (String line : out) {
            if (line.startsWith(tag)) found.add(line.substring(tag.length()));
        }
        return found;
    }

    static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }
}
