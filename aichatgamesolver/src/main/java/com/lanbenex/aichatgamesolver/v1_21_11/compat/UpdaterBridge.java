package com.lanbenex.aichatgamesolver.v1_21_11.compat;

import java.util.Queue;

/**
 * Reflective bridge to the shared updater class, so this module has no compile-time dependency
 * on it. Every call swallows failures and returns a neutral value.
 */
public final class UpdaterBridge {

    /**
     * The class is looked up by name on every call. If it is absent, each method returns its
     * neutral value.
     */
    private static final String CLASS = "com.lanbenex.aichatgamesolver.BbbUpdater";
    private static Queue<?> popups;

    private UpdaterBridge() {
    }

    /** Invokes a static boolean getter on the updater; {@code false} on any failure. */
    public static boolean get(String getter) {
        try {
            // A null result fails when unboxed, and that RuntimeException is caught, so it also
            // yields false. Exceptions thrown inside the getter arrive wrapped as reflective
            // exceptions and are caught as well.
            return (Boolean) Class.forName(CLASS).getMethod(getter).invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** Invokes a static boolean setter on the updater. */
    public static void set(String setter, boolean value) {
        try {
            // Boolean.TYPE makes the lookup match a primitive boolean parameter, not Boolean.
            Class.forName(CLASS).getMethod(setter, Boolean.TYPE).invoke(null, value);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /** Invokes a static no-arg method on the updater. */
    public static void call(String method) {
        try {
            Class.forName(CLASS).getMethod(method).invoke(null);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Updater status split into its three {@code |}-separated parts, or
     * {@code {"NONE", "", ""}} when unavailable or malformed. Never throws.
     */
    public static String[] status() {
        try {
            String s = (String) Class.forName(CLASS).getMethod("status").invoke(null);
            // With a limit of 3, the last part keeps any further '|': "A|b|c|d" becomes {"A", "b",
            // "c|d"}. A null status fails here and falls back to the default.
            String[] parts = s.split("\\|", 3);
            return parts.length == 3 ? parts : new String[]{"NONE", "", ""};
        } catch (ReflectiveOperationException | RuntimeException e) {
            return new String[]{"NONE", "", ""};
        }
    }

    /**
     * Poll one queued popup as {@code {title, text}}, or {@code null} when none is pending or the
     * polled entry is not a two-element {@code String[]}. Never throws.
     */
    public static String[] pollPopup() {
        try {
            // The queue is cached only after a successful lookup; a failed lookup is retried on
            // the next call.
            if (popups == null) {
                popups = (Queue<?>) Class.forName(CLASS).getField("POPUPS").get(null);
            }
            Object o = popups.poll();
            // Entries that are not a two-element String[] are still removed from the queue and
            // discarded.
            return o instanceof String[] a && a.length == 2 ? a : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
