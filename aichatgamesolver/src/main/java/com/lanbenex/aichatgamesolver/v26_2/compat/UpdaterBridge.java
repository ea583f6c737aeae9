package com.lanbenex.aichatgamesolver.v26_2.compat;

import java.util.Queue;

/**
 * Reflective bridge to the optional updater class. When the class or a member is absent, every call falls back to a
 * neutral result.
 *
 * <p>Status is one pipe-joined string — {@code <KIND>|<latestVersion>|<notice>}. POPUPS is a queue of
 * {version, notice} pairs.</p>
 */
public final class UpdaterBridge {
    private static final String CLASS = "com.lanbenex.aichatgamesolver.BbbUpdater";
    /**
     * Cached after the first successful lookup; a failed lookup leaves it null, so it is retried
     * on the next call.
     */
    private static Queue<?> popups;

    private UpdaterBridge() {
    }

    /** Calls a no-arg boolean getter on the updater class; false when unavailable. */
    public static boolean get(String getter) {
        try {
            // A null result fails unboxing, and a non-Boolean fails the cast; both are caught and
            // give false.
            return (Boolean) Class.forName(CLASS).getMethod(getter).invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** Calls a boolean setter on the updater class. */
    public static void set(String setter, boolean value) {
        try {
            // Failures are silently ignored; the caller cannot tell if the setter ran.
            Class.forName(CLASS).getMethod(setter, boolean.class).invoke(null, value);
        } catch (ReflectiveOperationException | RuntimeException e) {
        }
    }

    /** Calls a no-arg method on the updater class. */
    public static void call(String method) {
        try {
            // Failures are silently ignored.
            Class.forName(CLASS).getMethod(method).invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
        }
    }

    /** {KIND, latestVersion, notice}; {"NONE", "", ""} when unavailable or malformed. */
    public static String[] status() {
        try {
            String s = (String) Class.forName(CLASS).getMethod("status").invoke(null);
            // Limit 3 lets the notice contain pipes: "NEW|X|a|b" splits into {"NEW", "X", "a|b"}.
            // A null status throws and falls back.
            String[] parts = s.split("\\|", 3);
            return parts.length == 3 ? parts : new String[] {"NONE", "", ""};
        } catch (ReflectiveOperationException | RuntimeException e) {
            return new String[] {"NONE", "", ""};
        }
    }

    /** Next pending popup as {version, noticeText}, or null. */
    public static String[] pollPopup() {
        try {
            if (popups == null) {
                popups = (Queue<?>) Class.forName(CLASS).getField("POPUPS").get(null);
            }
            Object o = popups.poll();
            // Entries that are not two-element String arrays are still removed from the queue, and
            // null is returned for them.
            return o instanceof String[] a && a.length == 2 ? a : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
