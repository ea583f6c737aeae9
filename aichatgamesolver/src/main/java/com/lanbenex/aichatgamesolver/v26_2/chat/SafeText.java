package com.lanbenex.aichatgamesolver.v26_2.chat;

import java.util.regex.Pattern;

/**
 * Safety heuristics for generated answers and incoming lines: command shapes and private-message syntax.
 */
public final class SafeText {
    private SafeText() {
    }

    /** A slash directly followed by a letter, at the start or after a non-alphanumeric character. */
    private static final Pattern COMMAND = Pattern.compile("(?:^|[^a-zA-Z0-9])/[a-zA-Z]");

    /**
     * Private-message syntax: arrows to or from "me"/"you", "whisper*"/"messaged you"/"private message"/"sent you",
     * a leading "[From name]"/"To name:" echo, bracketed badges ({@code [MSG], [PM], [DM], [WHISPER], [TELL],
     * [MAIL]}), "MSG »"-style prefixes, or a {@code /r} reply.
     */
    private static final Pattern PRIVATE_MESSAGE = Pattern.compile("(?i)"
        + "(?:->|→|⇒|➜|»|>>)\\s*(?:me|you)\\b"
        + "|\\b(?:me|you)\\s*(?:->|→|⇒|➜|»|>>)"
        + "|\\bwhisper(?:s|ed)?\\b"
        + "|\\bmessaged\\s+you\\b"
        + "|\\bprivate\\s+message\\b"
        + "|\\bsent\\s+you\\b"
        + "|^\\s*\\[?\\s*(?:from|to)\\s+[A-Za-z0-9_]{3,16}\\s*[\\]:»>]"
        + "|\\[\\s*(?:msg|pm|dm|whisper|tell|mail)\\s*]"
        + "|\\b(?:msg|pm|dm)\\s*[»>:|]"
        + "|(?:^|\\s)/r\\b");

    /** True when the answer must be discarded: null, empty, multiline, starting with a command character, or containing a command. */
    public static boolean unsafeAnswer(String answer) {
        if (answer == null) return true;
        String a = answer.strip();
        // Any line break, even inside the answer, makes it unsafe; only single-line answers pass.
        if (a.isEmpty() || a.indexOf('\n') >= 0 || a.indexOf('\r') >= 0) return true;
        char first = a.charAt(0);
        if (first == '/' || first == '\\' || first == '.' || first == '!' || first == '#' || first == '$'
            || first == '@') return true;
        // A command is caught anywhere after a non-alphanumeric character, as in "ok /kill" or
        // "(/tp", but not in "a/b" or "1/2".
        return COMMAND.matcher(a).find();
    }

    /** True when the text contains a command token. */
    public static boolean hasCommand(String text) {
        // Null gives false here, whereas unsafeAnswer treats null as unsafe.
        return text != null && COMMAND.matcher(text).find();
    }

    /** True when the line matches private-message syntax (see {@link #PRIVATE_MESSAGE}). */
    public static boolean isPrivateMessage(String line) {
        // Null gives false.
        return line != null && PRIVATE_MESSAGE.matcher(line).find();
    }
}
