package com.lanbenex.aichatgamesolver.v1_21_11.chat;

import java.util.regex.Pattern;

/**
 * Safety checks on text:
 * - {@link #unsafeAnswer} blocks answers that are empty, multi-line or look like a command.
 * - {@link #isPrivateMessage} flags direct/whispered messages.
 */
public final class SafeText {

    private SafeText() {
    }

    /**
     * A slash followed by a letter, either at the start or after a non-alphanumeric character.
     * "say /kill" matches; "and/or" and "1/2" do not.
     */
    private static final Pattern COMMAND = Pattern.compile("(?:^|[^a-zA-Z0-9])/[a-zA-Z]");
    /**
     * The whole pattern is case-insensitive and used with find(), so any single alternative
     * anywhere in the line flags it.
     */
    private static final Pattern PRIVATE_MESSAGE = Pattern.compile(
            "(?i)(?:->|→|⇒|➜|»|>>)\\s*(?:me|you)\\b"
                    + "|\\b(?:me|you)\\s*(?:->|→|⇒|➜|»|>>)"
                    + "|\\bwhisper(?:s|ed)?\\b"
                    + "|\\bmessaged\\s+you\\b"
                    + "|\\bprivate\\s+message\\b"
                    + "|\\bsent\\s+you\\b"
                    + "|^\\s*\\[?\\s*(?:from|to)\\s+[A-Za-z0-9_]{3,16}\\s*[\\]:»>]"
                    + "|\\[\\s*(?:msg|pm|dm|whisper|tell|mail)\\s*]"
                    + "|\\b(?:msg|pm|dm)\\s*[»>:|]"
                    + "|(?:^|\\s)/r\\b");

    /**
     * True if the answer is null, empty, multi-line, starts with a command-like prefix or
     * contains a command, so it must never be auto-pasted.
     */
    public static boolean unsafeAnswer(String answer) {
        if (answer == null) {
            return true;
        }
        String a = answer.strip();
        // These checks run after strip(), so a trailing newline on its own does not count as
        // multi-line.
        if (a.isEmpty() || a.indexOf('\n') >= 0 || a.indexOf('\r') >= 0) {
            return true; // empty or multi-line: never auto-paste
        }
        char c = a.charAt(0);
        // Only the first character is checked here. The COMMAND check below still catches
        // something like "ok /spawn".
        if (c == '/' || c == '\\' || c == '.' || c == '!' || c == '#' || c == '$' || c == '@') {
            return true; // command-like prefix
        }
        return COMMAND.matcher(a).find();
    }

    /** True if {@code text} contains a command. */
    public static boolean hasCommand(String text) {
        return text != null && COMMAND.matcher(text).find();
    }

    /** True if a line is a private/whispered message (vs. a normal public message). */
    public static boolean isPrivateMessage(String line) {
        return line != null && PRIVATE_MESSAGE.matcher(line).find();
    }
}
